/*
 * Singleton mDNS browser for one service type that turns resolved services into NetworkConnection
 * objects and reports them to the current SearchListener. initWithContext and release manage a
 * Wi-Fi multicast lock separately from searching. Each searchForHomer creates a new JmDNS instance
 * and listener registration; stopSearching unregisters, closes that instance on a background
 * thread and drops the listener, so callers stop before searching again.
 */
package pl.fenvovex.radio.searchserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.RestApplication;

public enum MDNSClient implements ServiceListener {

    INSTANCE;
    private static final String serviceType = "_wiho._tcp.local.";
    private static final String propertyUUID = "UUID";
    private static final String propertyIP = "IP";
    private static final String propertyNAME = "friendlyName";
    private final String TAG = MDNSClient.class.getSimpleName();
    private JmDNS jmdns;
    private WifiManager.MulticastLock lock;
    private SearchListener listener;


    public void initWithContext(){
        WifiManager wifi = (WifiManager) RestApplication.context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("wihome_lock");
        // Reference counted, so each acquire needs its own release; release() releases once and
        // then drops the lock object.
        lock.setReferenceCounted(true);
        lock.acquire();
    }

    public void release(){
        if(lock!=null)
            lock.release();
        lock = null;
    }

    public void searchForHomer(SearchListener listener) {
        Log.i("MDNS", "Start");
        this.listener = listener;
        try {
            // Created on the wildcard address with a fixed host name; if creation fails, the error
            // is only printed and no events arrive for this search.
            jmdns = JmDNS.create(InetAddress.getByAddress("wihome-client", new byte[]{0, 0, 0, 0}));
            jmdns.addServiceListener(serviceType, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopSearching() {
        Log.i("MDNS", "Stop");
        if (jmdns != null){
            jmdns.removeServiceListener(serviceType, this);
            final JmDNS jmdnsToClose = jmdns;
            jmdns = null;
            // Closing runs on its own thread; jmdns is cleared here at once, so a new search keeps its browser.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        jmdnsToClose.close();
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        if (jmdns == jmdnsToClose)
                            jmdns = null;
                    }
                }
            }).start();
        }

        // Events that the closing instance still delivers find no listener and are dropped.
        listener = null;
    }

    private NetworkConnection connectionFromService(ServiceInfo info) {

        String ip = info.getPropertyString(propertyIP);
        String uuid = info.getPropertyString(propertyUUID);
        String name = info.getPropertyString(propertyNAME);

        // All three TXT properties must be present, or the service is ignored.
        if ((ip == null || name == null) || uuid == null)
            return null;

        int nameEnd = name.indexOf(']');
        // The name must contain ']' at index 8 or later; the device name is the text from index 8
        // up to the first ']', so a first ']' at index 15 yields characters 8 to 14.
        if (nameEnd < 8)
            return null;

        NetworkConnection conn = new NetworkConnection();
        conn.setName(name.substring(8, nameEnd));
        conn.setLanAddress(ip);
        conn.setDeviceUUID(uuid);
        // Marks the source so HomerSearcher can flag an already counted device as seen over mDNS.
        conn.setMdnsConnection(true);
        Log.i("MDNS", "Connection " + conn.getName() + " : " + conn.getLanAddress());
        return conn;
    }

    /**
     * Added events are ignored; devices are reported only once resolved.
     */
    @Override
    public void serviceAdded(ServiceEvent event) {
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        // A removal is reported only when the event info still carries all three properties.
        NetworkConnection conn = connectionFromService(event.getInfo());
        if (conn != null) {
            if (listener != null) {
                listener.onConnectionRemoved(conn);
            }
        }
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        NetworkConnection conn = connectionFromService(event.getInfo());
        if(conn==null){
            Log.d(TAG, "serviceResolved | connection is null");
        }else{
            Log.d(TAG, String.format("serviceResolved  | name=%s and lan address=%s foundedConnections", conn.getName(), conn.getLanAddress()));
        }
        if (conn != null) {
            if (listener != null) {
                listener.onConnectionFound(conn);
            }
        }
    }
}
