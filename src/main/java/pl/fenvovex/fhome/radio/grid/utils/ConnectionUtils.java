package pl.fenvovex.fhome.radio.grid.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;

public class ConnectionUtils {

    /**
     * This method is used to check if application is in remote mode by checking for proxy password
     *
     * @param connection that is currently used for comunication
     * @return is remote mode enabled
     */
    public static boolean isEnabledRemoteMode(NetworkConnection connection) {
        // Remote mode depends only on the proxy password. A null connection, null proxy settings,
        // or a null or empty password all give false.
        return connection != null &&
                connection.getProxySettings() != null &&
                !TextUtils.isEmpty(connection.getProxySettings().getProxyPassword());
    }

    /**
     * Method used to get current network connection name, retrying while the SSID is not available
     * @param context context used to get the wifi service
     * @param retry number of retries
     * @param timeToReason delay between retries in milliseconds
     * @param WIFI_SERVICE name of the wifi system service
     * @return wifi SSID without surrounding quotes
     */
    public static String getNetworkSSID(Context context, int retry, long timeToReason, String WIFI_SERVICE)
    {
        String wifiSSID = null;
        WifiManager mWifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        wifiSSID = mWifiManager.getConnectionInfo().getSSID();
        // This retries only while the SSID is null, and blocks the calling thread for at most
        // retry × timeToReason ms. An interrupt stops the retries and leaves the thread's
        // interrupt status set.
        while(wifiSSID == null && retry>0)
        {
            retry--;
            try {
                Thread.sleep(timeToReason);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
            wifiSSID = mWifiManager.getConnectionInfo().getSSID();
        }

        if (wifiSSID != null && wifiSSID.length() > 1) {
            // Runs only when the first character is a quote, and then drops the last character as
            // well. For example, "\"home\"" becomes "home".
            if( wifiSSID.charAt(0) == '"')   wifiSSID = wifiSSID.substring(1, wifiSSID.length() - 1);
        }
        return wifiSSID;
    }

}
