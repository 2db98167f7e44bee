/*
 * Finds devices over UPnP by running a fresh ControlPoint for each search, sending root-device
 * searches and resending one every second from a Handler until a try budget runs out or
 * stopSearching is called. Every search response triggers a scan of the whole known device list;
 * matching devices are reduced to IP, bracketed name and serial number and passed to the
 * SearchListener at most once per IP per search.
 */
package pl.fenvovex.radio.searchserver;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;

public class UPnPClient implements SearchResponseListener {
    private static final String TAG = UPnPClient.class.getSimpleName();

    private ControlPoint controlPoint;
    private SearchListener listener;
    private Boolean homerSearchFinished = false;
    private TimeoutHandler timeoutHandler;
    private int timeoutCounter;
    /**
     * Only the initial try budget; searchForHomer replaces it from the repeat count.
     */
    private static final int MAX_TRY_COUNT = 30;

    private int tryCount = MAX_TRY_COUNT;

    /**
     * IPs already reported in this search, cleared at each start.
     */
    private ArrayList<String> addressesFound = new ArrayList<String>();

    public UPnPClient() {
    }


    public void searchForHomer(SearchListener listener, int repeats) {
        this.listener = listener;
        addressesFound.clear();
        homerSearchFinished = false;

        controlPoint = new ControlPoint();
        controlPoint.addSearchResponseListener(this);
        // The Handler binds to the calling thread's Looper, so timeout() ticks run on that thread.
        timeoutHandler = new TimeoutHandler();
        timeoutHandler.sleep(1000);
        // Example: 4 repeats give tryCount 19; ticks at about 1 to 20 s each resend, and the tick
        // near 21 s, with timeoutCounter 20, stops the control point.
        tryCount = 5 * repeats - 1;
        timeoutCounter = 0;

        startSearch();
    }

    private void startSearch() {
        // Starting and the first two searches run off the calling thread; a failure in one send is
        // logged and the other still goes out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    controlPoint.start();
                    for (int i = 0; i < 2; i++) {
                        try {
                            controlPoint.search("upnp:rootdevice");
                        } catch (Exception sendException) {
                            Log.w(TAG, "upnp search error", sendException);
                        }
                    }
                } catch (Exception startException) {
                    Log.e(TAG, "startSearch crash", startException);
                }
            }
        }).start();
    }

    private void timeout() {
        // Once finished, ticks stop rescheduling, so the loop ends.
        if (homerSearchFinished == false && timeoutCounter > tryCount) {
            controlPoint.stop();
            homerSearchFinished = true;
        } else if (homerSearchFinished == false) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        controlPoint.search("upnp:rootdevice");
                    } catch (Exception sendException) {
                        Log.w(TAG, "upnp search error", sendException);
                    }
                }
            }).start();
            timeoutCounter++;
            timeoutHandler.sleep(1000);
        }
    }

    @Override
    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
        if(homerSearchFinished)
            return;
        
        DeviceList deviceList = controlPoint.getDeviceList();
        int devsCnt = deviceList.size();
        for (int n = 0; n < devsCnt; n++) {
            Device dev = deviceList.getDevice(n);
            String udn = dev.getUDN();
            Log.d(TAG, "deviceSearchResponseReceived(), udn: " + udn);
            if (udn.contains("Upnp-WiHome") || udn.contains("FHome-RADIO")) {
                String url = dev.getLocation();
                // With the scheme removed, the host is the text before the first ':'; locations
                // without a port are skipped.
                url = url.replace("http://", "").replace("https://", "");
                int endIndex = url.indexOf(":");
                if (endIndex < 0)
                    continue;
                String ip = url.substring(0, endIndex);

                // The IP is recorded before the name is checked, so a device with an unusable name
                // is skipped for the rest of the search.
                if (!addressesFound.contains(ip)) {
                    addressesFound.add(ip);
                    final NetworkConnection connection = new NetworkConnection();
                   
                    final String[] name = new String[1];
                    name[0] = dev.getFriendlyName();
                    Log.d(TAG, "deviceSearchResponseReceived(), name: " + name[0]);
                    // The name runs from after the first '[' (from index 0 if there is none) and
                    // drops the last character; for example, a 10-character name with '[' at index
                    // 3 yields characters 4 to 8.
                    int nameStart = name[0].indexOf("[") + 1;
                    int nameEnd = name[0].length() - 1;
                    if (nameEnd < nameStart)
                        continue;
                    name[0] = name[0].substring(nameStart, nameEnd);

                    connection.setName(name[0]);
                    connection.setLanAddress(ip);
                    connection.setDeviceUUID(dev.getSerialNumber());

                    if (listener != null) {
                        listener.onConnectionFound(connection);
                    }
                }
            }
        }
    }

    public void stopSearching() {
        if (controlPoint != null) {
            controlPoint.stop();
        }
        // Also makes later responses and pending ticks do nothing.
        homerSearchFinished = true;
    }

    class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            timeout();
        }

        public void sleep(long delay) {
            // Clears any queued tick first, so at most one tick from this handler is pending.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }
}
