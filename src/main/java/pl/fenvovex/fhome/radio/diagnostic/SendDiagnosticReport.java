/*
 * Collects device, app and connection details into an email body, attaches a copy of the captured
 * logcat and opens a chooser so the user can send it. send only starts a new thread that runs the
 * whole build-and-launch sequence, so the log capture and file copy happen off the caller's
 * thread. The body draws on the shared NetworkConnectionManager and the application's panel
 * manager. The attachment passes from Logcat.capture through prepareAttachment into a temporary
 * file in the external cache.
 */
package pl.fenvovex.fhome.radio.diagnostic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.fenvovex.fhomeradio.common.logcat.Logcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;

public class SendDiagnosticReport {
  public static void send(final Activity activity) {
    new Thread(new Runnable() {
      public void run() {
        sendDiagnosticReport(activity);
      }
    }).start();
  }

  private static void sendDiagnosticReport(Activity activity) {
    StringBuilder body = new StringBuilder();
    //build version
    body.append("versionCode: ");
    body.append("459");
    body.append("\n");
    body.append("versionName: ");
    body.append("1.6.6");

    //sdk version
    body.append("\n");
    body.append("sdk: ");
    body.append(Build.VERSION.SDK_INT);
    //phone model
    body.append("\n");
    body.append("model: ");
    body.append(Build.MODEL);

    //wifi connection
    body.append("\n");
    body.append("wifi connected: ");
    body.append(NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context()));

    //connection
    body.append("\n");
    body.append("now Connection version: ");
    body.append(FHomeApplication.getPanelManager().getVersion());
    body.append("\n");
    body.append("now Connection is websocket: ");
    body.append(FHomeApplication.getPanelManager().isWebSocket());

    //network settings
    NetworkConnection networkConnection = NetworkConnectionManager.instance().getCurrentConnection();
    // The connection section is written only when a current connection exists, and the proxy
    // section only when that connection has proxy settings. Both use the objects' toString output.
    if (networkConnection != null) {
      body.append("\n");
      body.append("\n");
      body.append("\n");
      body.append("networkConnection: ");
      body.append(getConnectionInfo(networkConnection));
      if (networkConnection.getProxySettings() != null) {
        body.append("\n");
        body.append("\n");
        body.append("\n");
        body.append("proxySettings: ");
        body.append(getProxySettings(networkConnection.getProxySettings()));
      }
    }

    // The manager report is added only for a websocket connection whose manager is a
    // PanelManagerV3. The instanceof test is what lets the cast below succeed.
    if (FHomeApplication.getPanelManager().isWebSocket() && FHomeApplication.getPanelManager() instanceof PanelManagerV3) {
      body.append("\n");
      body.append("\n");
      body.append("\n");
      body.append("Manager Report");
      body.append("\n");
      body.append("\n");
      body.append("\n");
      body.append(((PanelManagerV3) FHomeApplication.getPanelManager()).getReport());
      body.append("\n");
      body.append("\n");
      body.append("\n");
    }

    body.append("\n");

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@company.example"});
    intent.putExtra(Intent.EXTRA_SUBJECT, "Report");
    intent.putExtra(Intent.EXTRA_TEXT, body.toString());
    // add attachment
    Logcat logCat = new Logcat(activity);
    File fileToAttach = logCat.capture();

    // A failed copy is only printed, and the chooser still opens with the text body but no
    // attachment.
    try {
      File temp = prepareAttachment(fileToAttach, activity);
      if (temp != null) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The message/rfc822 type limits the chooser to apps that handle email messages.
    intent.setType("message/rfc822");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    activity.startActivity(Intent.createChooser(intent, "Email"));
  }

  /**
   * Returns null, meaning no attachment, when the source is null, missing, not a readable regular
   * file or zero bytes long. Otherwise it returns a new file whose name starts with logcat and
   * ends in .txt, holding a byte-for-byte copy of the source.
   */
  private static File prepareAttachment(File source, Context context) throws IOException {
    if (source != null && source.exists() && source.isFile() && source.canRead()) {
      if (source.length() == 0) {
        // when source file is empty
        return null;
      }
      File temp = File.createTempFile("logcat", ".txt", context.getExternalCacheDir());
      try (
          InputStream in = new FileInputStream(source);
          OutputStream out = new FileOutputStream(temp)
      ) {
        byte[] buf = new byte[1024];
        int len;
        // Copies in chunks of up to 1024 bytes until read signals end of file with -1. For
        // example, a 2500-byte log takes three reads of 1024, 1024 and 452 bytes.
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      }
      return temp;
    }
    return null;
  }

  private static String getConnectionInfo(NetworkConnection networkConnection) {
    return networkConnection.toString();
  }

  private static String getProxySettings(ProxySettings proxySettings) {
    return proxySettings.toString();
  }
}
