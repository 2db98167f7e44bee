package pl.fenvovex.fhome.radio;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the device's network, the app's content providers, time passing on the
 * main looper, and a connection the user saved before.
 */
public final class Host {

    private Host() {
    }

    /** The device is on the given Wi-Fi network, as a phone on the LAN. */
    public static void onWifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivityManager).setActiveNetworkInfo(wifi);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Runs the main looper for this many milliseconds of app time, with real time for I/O threads. */
    public static void idle(long millis) {
        for (long i = 0; i < millis; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most this many milliseconds. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        for (long i = 0; i < millis && !condition.getAsBoolean(); i += 100) {
            idle(100);
        }
    }

    /** A connection to the server at this address, saved and made current as the user would. */
    public static NetworkConnection saveConnection(String address, String password, String login, String uuid) {
        NetworkConnection connection = new NetworkConnection();
        connection.setName(address);
        connection.setLanAddress(address);
        connection.setPassword(password);
        connection.setLogin(login);
        connection.setDeviceUUID(uuid);
        NetworkConnectionManager.instance().addConnection(connection);
        NetworkConnectionManager.instance().setCurrentConnection(connection);
        return connection;
    }

    /**
     * Creates the content providers of the manifest, as Android does when the app's process starts
     * (Robolectric creates them only on first use of their authority).
     */
    public static void startProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }
}
