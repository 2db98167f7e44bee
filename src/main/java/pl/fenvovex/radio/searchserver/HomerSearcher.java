/*
 * Runs one timed discovery for devices over mDNS and UPnP together, sized by Wi-Fi signal
 * strength, and reports results to a HomerSearchListener. Both clients call back into
 * onConnectionFound, where each new device UUID is counted and then probed over ws, and over wss
 * if that fails, on port 56789 before it joins the result list. Three Handler runnables drive the
 * search: a final timeout, periodic mDNS restarts and 50 ms progress ticks, each gated by
 * isFinished. The finished callback fires once isFinished is set and every counted device has
 * finished its probe, whichever happens last.
 */
package pl.fenvovex.radio.searchserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.minebex.websocketcloudclient.data.SystemStatus;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.LocalClientToResourceSession;

public class HomerSearcher implements SearchListener {
    private final String TAG = HomerSearcher.class.getSimpleName();

    private final long UPDATE_PROGRESS = 50;

    private UPnPClient upnpClient;
    private MDNSClient mdnsClient;

    /**
     * Handlers created without a Looper argument bind to the constructing thread's Looper, so the
     * searcher must be built on a thread that has one; all scheduled runnables run there.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private Handler handlerRestart = new Handler();
    private Runnable runnableRestart;

    private Handler handlerProgress = new Handler();
    private Runnable runnableProgress;
    private HomerSearchListener searchListener;
    private ArrayList<NetworkConnection> allConnections = new ArrayList<NetworkConnection>();
    /**
     * Every connection counted in allConnectionToAddCount, probed or not yet, so that a device found
     * again while its probe runs (by mDNS after UPnP, or resolved twice) is not added twice.
     */
    private ArrayList<NetworkConnection> countedConnections = new ArrayList<NetworkConnection>();
    /**
     * Devices counted for probing; the result is complete when allConnections reaches this size.
     */
    private int allConnectionToAddCount = 0;
    /**
     * True when idle; each scheduled runnable checks it and does nothing once the search has
     * ended.
     */
    private boolean isFinished = true;
    private int mdnsCount = 0;
    private int repeats;
    private long startTime;
    private long searchTime;
    private WifiManager wifiManager;

    public HomerSearcher() {
        wifiManager = (WifiManager) RestApplication.context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mdnsClient = MDNSClient.INSTANCE;
        upnpClient = new UPnPClient();
    }

    /**
     * Each runnable is created once and reused, so removeCallbacks drops every pending post of it.
     */
    private void cancelHandlers() {
        if (handlerRestart != null && runnableRestart != null)
            handlerRestart.removeCallbacks(runnableRestart);
        if (handler != null && runnable != null)
            handler.removeCallbacks(runnable);
        if (handlerProgress != null && runnableProgress != null)
            handlerProgress.removeCallbacks(runnableProgress);
    }

    private void timeout() {
        Log.i(TAG, "Timeout");
        MDNSClient.INSTANCE.stopSearching();
        upnpClient.stopSearching();
        cancelHandlers();
        isFinished = true;
        if (searchListener != null) {
            // If probes are still running, the last one to finish sends onSearchFinished from
            // addConnectionToList, since isFinished is now true.
            if (allConnectionToAddCount == allConnections.size()) {
                searchListener.onSearchFinished(allConnections);
            }
        }
    }

    private void restartMDNS() {
        Log.d(TAG, "restartMDNS() actual: " + mdnsClient);
        mdnsCount++;
        // mDNS is restarted only while mdnsCount < repeats: with repeats 4, restarts run at about
        // 4.9, 9.8 and 14.7 s, and the tick at 19.6 s ends the chain.
        if (mdnsCount < repeats) {
            MDNSClient.INSTANCE.stopSearching();
            MDNSClient.INSTANCE.searchForHomer(this);

            restartHandler();
        }
    }

    private void restartHandler() {
        if (runnableRestart == null) {
            runnableRestart = new Runnable() {
                @Override
                public void run() {
                    if (!isFinished) {
                        Log.d(TAG, "handler restart");
                        restartMDNS();
                    }
                }
            };
        }
        handlerRestart.postDelayed(runnableRestart, 3100 + 1800);
    }

    private void timeoutHandler(long delay) {
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!isFinished) {
                        Log.d(TAG, "handler timeout");
                        timeout();
                    }
                }
            };
        }
        handler.postDelayed(runnable, delay);
    }

    private void progressHandler() {
        if (runnableProgress == null) {
            runnableProgress = new Runnable() {
                @Override
                public void run() {
                    if (!isFinished) {
                        Log.d(TAG, "handler progress");
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        // Example: 5000 ms elapsed of a 20000 ms search gives 25.
                        int progress = (int) ((elapsedTime / (float) searchTime)*100f);

                        Log.d(TAG, "handler progress elapsed: " + elapsedTime + ", searchTime: " + searchTime + ", progress: " + progress);
                        if (searchListener != null) {
                            searchListener.onUpdateProgress(progress);
                        }
                        progressHandler();
                    }
                }
            };
        }
        handlerProgress.postDelayed(runnableProgress, UPDATE_PROGRESS);
    }

    /**
     * Maps signal strength to a repeat count from 2 to 7. Example: RSSI -85 gives loss 85, minus
     * 50 is 35, so max is 35 and repeats (15/5)+1 = 4; RSSI -60 gives 10, raised to 20, repeats 1,
     * bumped to 2; any RSSI at or below -100 caps max at 50, giving repeats 7.
     */
    private void calculateSearchTime() {
        int rssi = wifiManager.getConnectionInfo().getRssi();

        int signalLoss = -rssi;

        signalLoss = signalLoss - 50;

        if (signalLoss < 20)
            signalLoss = 20;

        int max = 50;

        if (signalLoss <= 50)
            max = signalLoss;

        repeats = ((max - 20) / 5) + 1;

        if (repeats <= 1)
            repeats = 2;
        Log.i(TAG, "rep " + repeats);
        startTime = System.currentTimeMillis();
    }

    public void searchForHomer(HomerSearchListener listener) {
        Log.d(TAG, "searchForHomer(), isFinished: " + isFinished);
        // A call while a search runs is ignored, and the earlier listener stays in place.
        if(!isFinished)
            return;

        if (listener != null)
            listener.onUpdateProgress(0);
        isFinished = false;
        allConnectionToAddCount = 0;

        calculateSearchTime();

        this.searchListener = listener;
        // Fresh lists on each run, so a list passed to onSearchFinished earlier is not cleared by
        // a new search.
        allConnections = new ArrayList<NetworkConnection>();
        countedConnections = new ArrayList<NetworkConnection>();
        mdnsClient.searchForHomer(this);
        upnpClient.searchForHomer(this, repeats);

        // Five seconds per repeat: 4 repeats give a 20000 ms timeout.
        searchTime = repeats * 5 * 1000;

        Log.i(TAG, "searchTIme  " + searchTime);

        timeoutHandler(searchTime);
        mdnsCount = 0;
        restartHandler();
        progressHandler();
    }

    /**
     * Stops both clients and all timers without calling onSearchFinished; probes already running
     * may still reach it through addConnectionToList once the counts match.
     */
    public void cancelSearch() {
        Log.d(TAG, "cancelSearch()");
        isFinished = true;
        if (mdnsClient != null)
            mdnsClient.stopSearching();
        upnpClient.stopSearching();
        cancelHandlers();
    }

    @Override
    public void onConnectionFound(final NetworkConnection connection) {
        Log.d(TAG, String.format("onConnectionFound | name=%s and lan address=%s foundedConnections", connection.getName(), connection.getLanAddress()));
        // Devices without a UUID are dropped, since the UUID is the key for de-duplication and
        // removal.
        if (connection.getDeviceUUID().length() > 0) {
            addConnection(connection);
        }
    }

    @Override
    public void onConnectionRemoved(NetworkConnection connection) {
        if (connection.getDeviceUUID().length() > 0) {
            removeConnection(connection);
        }
    }

    /**
     * A UUID already counted is not probed again; a repeat sighting over mDNS only sets the mDNS
     * flag on the stored object.
     */
    private synchronized void addConnection(final NetworkConnection connection) {
        for (NetworkConnection conn : countedConnections) {
            if (conn.getDeviceUUID().equals(connection.getDeviceUUID())) {
                if(connection.getMdnsConnection()){
                    conn.setMdnsConnection(true);
                }
                return;
            }
        }
        countedConnections.add(connection);
        // Counted before the probe starts, so timeout() and addConnectionToList can tell whether
        // probes are outstanding.
        allConnectionToAddCount++;
        connection.setLastAddressType(AddressType.LAN);
        Log.d(TAG, String.format("adding connection with name=%s and lan address=%s foundedConnections", connection.getName(), connection.getLanAddress()));
        // A plain ws status request comes first; the version it returns is stored on the
        // connection.
        final LocalClientToResourceSession localClient = new LocalClientToResourceSession(URI.create("ws://" + connection.getLanAddress() + ":56789"));
        localClient.systemStatus(new OperationResultListener<SystemStatus>() {
            @Override
            public void success(SystemStatus result) {
                Log.d(TAG, "addConnection(), success ws");
                connection.setHomerVersion(result.getHgVersion());
                addConnectionToList(connection);
                localClient.disconnect();
            }

            @Override
            public void failure(Throwable connectionFailure) {
                Log.d(TAG, "addConnection(), failure ws", connectionFailure);
                localClient.disconnect();
                checkHomerVersionWss(connection);
            }
        });


    }

    private void checkHomerVersionWss(final NetworkConnection connection) {
        Log.d(TAG, String.format("adding connection with name=%s and lan address=%s foundedConnections", connection.getName(), connection.getLanAddress()));
        final LocalClientToResourceSession localClient = new LocalClientToResourceSession(URI.create("wss://" + connection.getLanAddress() + ":56789"));
        localClient.systemStatus(new OperationResultListener<SystemStatus>() {
            @Override
            public void success(SystemStatus result) {
                Log.d(TAG, "addConnection(), success wss");
                connection.setHomerVersion(result.getHgVersion());
                addConnectionToList(connection);
                localClient.disconnect();
            }

            @Override
            public void failure(Throwable connectionFailure) {
                Log.d(TAG, "addConnection(), failure wss");
                // A device that answers neither protocol is still listed, just without a version,
                // so each probe that reports back, by success or failure, adds its device and the
                // completeness count can be met.
                addConnectionToList(connection);
                localClient.disconnect();
            }
        });
    }

    /**
     * Runs from probe callbacks; it reports the device, then finishes the search only if
     * isFinished is already set and no counted device is still probing.
     */
    private void addConnectionToList(NetworkConnection connection) {
        allConnections.add(connection);
        if (searchListener != null) {
            searchListener.onFindConnection(connection);
        }
        if (allConnectionToAddCount == allConnections.size()) {
            if (isFinished) {
                if (searchListener != null)
                    searchListener.onSearchFinished(allConnections);
            }
        }
    }

    /**
     * Only devices already in allConnections are removed, together with their counted entry and
     * count; a device still being probed stays counted. The index is stepped back after each
     * removal so the shifted element is not skipped.
     */
    private synchronized void removeConnection(NetworkConnection connection) {
        for (int i = 0; i < allConnections.size(); i++) {
            NetworkConnection connectionOnList = allConnections.get(i);
            if (connectionOnList.getDeviceUUID().equals(connection.getDeviceUUID())) {
                allConnections.remove(i);
                countedConnections.remove(connectionOnList);
                allConnectionToAddCount--;
                i--;
            }
        }
    }
}
