/*
 * Shows an IP camera feed in a WebView that a Builder configures and places into a container view.
 * startStream loads the camera's motion path once when one is configured; otherwise it loads the
 * still-image path, and a RefreshThread reloads the page every 500 ms. CustomWebViewClient answers
 * HTTP auth challenges with the stored credentials and restarts the stream on a 404. After
 * repeated HTTP errors, or on any load error, it stops loading and reports the code to the
 * StateListener. Views should come from Builder.get(), which applies the WebView settings before
 * first use.
 */
package pl.fenvovex.radio.camerastreaming.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.util.ThreadUtils;
import pl.com.fenvovex.fhome.rest.model.camera.CameraConfiguration;

public class IpCameraView extends WebView {

  private static final String TAG = "IpCameraView";

  /**
   * Receives the HTTP status or WebView error code after loading has been stopped and the refresh
   * loop cancelled.
   */
  public interface StateListener {
    public void onHttpError(int code);
  }

  public enum Mode {LAN, PROXY};
  private static final int JPEG_REFRESH_TIME_MS = 500;
  /**
   * Number of HTTP error events, counted across all status codes, before the view gives up and
   * notifies the listener.
   */
  private static final int MAX_INVALID_CREDENTIALS_EVENTS = 10;

  private String mLogin;
  private String mPassword;
  private Mode mMode;
  private NetworkConnection mNetworkConnection;
  private CustomWebViewClient mWebViewClient;
  private ViewGroup mContainer;
  private RefreshThread mRefreshThread;
  private Context mContext;
  private StateListener mHttpStatusListener;
  private CameraConfiguration mCameraConfiguration;
  /**
   * Lives on the outer view, not on the client, so the count survives init() replacing the
   * WebViewClient.
   */
  private int invalidCredentilsEventCount;

  /**
   * @see IpCameraView#init()
   */
  public IpCameraView(Context context) {
    super(context);
    mContext = context;
  }

  /**
   * Constructors only store the context; settings and the WebView client are applied by init(),
   * which is reached through Builder.get() or a configuration change.
   */
  public IpCameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
  }

  public IpCameraView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
  }

  private void init() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    } else {
      getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }
    // Wide viewport, overview mode and the smallest initial scale make the page load zoomed out to
    // fit the view width.
    getSettings().setUseWideViewPort(true);
    getSettings().setLoadWithOverviewMode(true);
    getSettings().setJavaScriptEnabled(true);
    getSettings().setDomStorageEnabled(true);
    mWebViewClient = new CustomWebViewClient();
    setWebViewClient(mWebViewClient);
    setInitialScale(1);
    setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    setScrollbarFadingEnabled(false);
    setBackgroundColor(Color.BLACK);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Log.d(TAG, "onConfigurationChanged");
    // Re-applies the settings and installs a fresh client after rotation or other configuration
    // changes.
    init();
  }

  /**
   * Shared failure path: stops the load, ends the refresh loop and then notifies the listener, if
   * one is set.
   */
  private void stopLoading(WebView view, int code) {
    view.stopLoading();
    if (mRefreshThread != null) {
      mRefreshThread.cancel();
    }
    if (mHttpStatusListener != null) {
      mHttpStatusListener.onHttpError(code);
    }
  }

  public Mode getMode() {
    return mMode;
  }

  /**
   * Cancels any running refresh loop first, so repeated calls never leave two threads reloading
   * the page.
   */
  public void startStream() {
    if (mRefreshThread != null) {
      mRefreshThread.cancel();
    }
    if (Mode.LAN.equals(mMode)) {
      startLanStream();
    } else if (Mode.PROXY.equals(mMode)) {
      Log.e(TAG, "Mode.PROXY not supported yet");
    }
  }

  private void startLanStream() {
    // A non-empty motion path is loaded once with no refresh thread; otherwise the still path is
    // polled by RefreshThread.
    boolean isMotionLoad = !TextUtils.isEmpty(mCameraConfiguration.getPathToMotionImg());
    String urlString = isMotionLoad ? mCameraConfiguration.getPathToMotionImg() : mCameraConfiguration.getPathToStillImg();
    if (!isMotionLoad) {
      mRefreshThread = new RefreshThread();
      mRefreshThread.start();
    }
    String urlLoad = mCameraConfiguration.getIp() + urlString;
    Log.d(TAG, "startLanStream() loading url=" + urlLoad);
    loadUrl(urlLoad);
    // Replaces whatever the container held with this view; mContainer and mCameraConfiguration
    // must be set through the Builder before startStream.
    mContainer.removeAllViews();
    mContainer.addView(this);
  }

  public void setCredentials(String login, String password) {
    this.mLogin = login;
    this.mPassword = password;
  }

  /**
   * Stops without calling the listener, unlike the error path.
   */
  public void stop() {
    stopLoading();
    if (mRefreshThread != null) {
      mRefreshThread.cancel();
    }
  }

  /**
   * Writes straight into one view instance, so each Builder yields one view.
   */
  public static class Builder {

    private final IpCameraView instance;

    public Builder(Context context) {
      instance = new IpCameraView(context);
    }

    public Builder login(String login) {
      instance.mLogin = login;
      return this;
    }

    public Builder password(String password) {
      instance.mPassword = password;
      return this;
    }

    public Builder mode(Mode mode) {
      instance.mMode = mode;
      return this;
    }

    public Builder httpStatusListener(StateListener listener) {
      instance.mHttpStatusListener = listener;
      return this;
    }

    public Builder networkConnection(NetworkConnection connection) {
      instance.mNetworkConnection = connection;
      return this;
    }

    public Builder cameraProperty(CameraConfiguration conf) {
      instance.mCameraConfiguration = conf;
      return this;
    }

    public Builder container(ViewGroup grup) {
      instance.mContainer = grup;
      return this;
    }

    public IpCameraView get() {
      instance.init();
      return instance;
    }
  }

  private class CustomWebViewClient extends WebViewClient {

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
        String host, String realm) {
      if (TextUtils.isEmpty(mLogin) || TextUtils.isEmpty(mPassword)) {
        // An empty login or password is treated as a setup error, and the challenge is cancelled.
        Log.e(TAG, "view not initialized. Login or password is empty. Use Factory class");
        handler.cancel();
      } else {
        // Credentials are read at challenge time, so setCredentials affects the next challenge.
        handler.proceed(mLogin, mPassword);
      }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      Log.e(TAG, "onReceivedHttpError " + errorResponse.getStatusCode());
      // Incremented for every HTTP error, including 404s, so restarts also move the count toward
      // the limit.
      invalidCredentilsEventCount++;
      // A 404 restarts the stream; startStream cancels the old refresh thread and starts a new one
      // when the still path is in use.
      if (errorResponse.getStatusCode() == 404) {
        view.stopLoading();
        startStream();
      } else {
        // With the limit of 10, nine earlier errors plus this one reach 10: the count resets to 0
        // and loading stops with this status.
        if (invalidCredentilsEventCount >= MAX_INVALID_CREDENTIALS_EVENTS) {
          invalidCredentilsEventCount = 0;
          stopLoading(view, errorResponse.getStatusCode());
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
      super.onReceivedError(view, request, errorResponse);
      // Blanks the page before stopping, so a browser error page is not left on screen.
      view.loadUrl("about:blank");
      Log.e(TAG, "onReceivedError " + errorResponse.getErrorCode());
      stopLoading(view, errorResponse.getErrorCode());
    }
  }

  private class RefreshThread extends Thread {

    private volatile boolean mIsRunning = true;

    @Override
    public void run() {
      // The flag is volatile so that cancel(), called on the UI thread, is seen here; the loop
      // ends after the current sleep at the latest.
      while (mIsRunning) {
        Log.d(TAG, "reload");
        // WebView methods must be called on the UI thread, so each reload goes through
        // executeInMainThread.
        ThreadUtils.executeInMainThread(new Runnable() {
          @Override
          public void run() {
            loadUrl("javascript:window.location.reload( true )");
          }
        });
        try {
          Thread.sleep(JPEG_REFRESH_TIME_MS);
        } catch (InterruptedException e) {
          Log.e(TAG, "InterruptedException", e);
        }
      }
    }

    public void cancel() {
      mIsRunning = false;
    }
  }
}
