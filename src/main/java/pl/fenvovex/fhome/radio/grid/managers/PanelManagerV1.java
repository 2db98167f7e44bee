/*
 * Downloads the panel list and per-panel cell configs for the current network connection, then
 * keeps cell statuses fresh. loadPanels either reuses panel ids already stored on the connection
 * or fetches all panels. allPanelsResult saves those ids joined by ";" and calls panelConfig.
 * panelConfig requests one config per id, and the config callback counts responses until every id
 * is in, then marks the connection as downloaded, posts PanelLoadedEvent and resumes. updateCells
 * refreshes one panel or, on a background thread, all of them. The id set, counters and busy flags
 * are shared between the request callbacks and that thread, and pause clears the flags.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.fenvovex.fhomeradio.common.CommonApplication;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.util.OperationFinishedListener;
import pl.com.fenvovex.fhome.db.util.ThreadUtils;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.panel.PanelStatus;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.MobileDisplayProperties;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedEvent;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedFailedEvent;
import pl.fenvovex.fhome.radio.grid.utils.AppVersionManager;

/**
 * Default Implementation (version 1)
 *
 */
class PanelManagerV1 extends PanelManager {

    private static final String TAG = PanelManagerV1.class.getSimpleName();
    /**
     * Gap between status requests in the all-panels loop, so requests go out one by one rather
     * than in a burst.
     */
    private static final int DOWNLOAD_LOOP_SLEEP_TIME_MILLIS = 500;
    /**
     * Config responses received in the current panelConfig round; compared with the size of
     * mServerPanelIds to decide when loading is done.
     */
    private int mCountConfigDownloaded = 0;
    /**
     * Copy-on-write, so the refresh thread can iterate it while callbacks or clearCache change it
     * without a ConcurrentModificationException.
     */
    private final Set<String> mServerPanelIds = new CopyOnWriteArraySet<String>();
    /**
     * Status responses counted during a full refresh; reset to zero when the refresh finishes or
     * is restarted.
     */
    private int mPanelStatusDownloadedCount = 0;
    private boolean mUpdatingAllPanels = false;
    private boolean mUpdatingOnePanel = false;
    /**
     * Start time of the last full refresh, used with TIME_WAIT_CANCEL_ALL to decide whether a busy
     * refresh should be left alone or cancelled.
     */
    private long mLastTimeStartAllPanels = -1;
    /**
     * Milliseconds a running refresh is allowed before a new updateAllPanels call cancels it and
     * starts over.
     */
    private final long TIME_WAIT_CANCEL_ALL = 10000;

    PanelManagerV1() {
    }

    @Override
    public void pause() {
        super.pause();
        mUpdatingAllPanels = false;
        mUpdatingOnePanel = false;
        mPanelsDownloading = false;
    }

    @Override
    protected void panelConfig() {

        if (mNetworkConnectionManager.getCurrentConnection().isConfigDownloaded())
            // jezeli jest juz ustawiony panel config
        {

            // Configs are already saved for this connection, so no requests are made.
            EventBus.getDefault().post(new PanelLoadedEvent());
            resume();
        } else if (CollectionUtils.isNotEmpty(mServerPanelIds)) {
            // Reset before sending, because each config response compares this counter with the
            // number of ids.
            mCountConfigDownloaded = 0;
            Log.d(TAG, "panelConfig() mCountConfigDownloaded = 0");
            for (String panelId : mServerPanelIds) {
                CommonApplication
                        .getRestResourceManager()
                        .panelResource()
                        .config(panelId,
                                panelConfigHttpCallbackListener,
                                HttpRequestAdditionalParameters.Builder.empty());
            }
        } else if (CollectionUtils.isEmpty(mServerPanelIds)) {
            mCountConfigDownloaded = 0;
            Log.w(TAG, "panelConfig() mServerPanelIds is empty");
            // With no ids there is nothing to fetch, so the connection is marked as downloaded and
            // later loadPanels calls take the stored path.
            mNetworkConnectionManager.getCurrentConnection().setConfigDownloaded(true);
            mNetworkConnectionManager.update(mNetworkConnectionManager
                    .getCurrentConnection());
            mPanelsDownloading = false;
            EventBus.getDefault().post(new PanelLoadedEvent());
            resume();
        }
    }

    @Override
    public void cellClicked(final Cell cell, final CellStatus cellStatus, boolean disable) {
        // Pending requests are cancelled first, so the clicked cell's panel status is fetched
        // without waiting behind them; the click is sent after that, so this cancelling can't drop it.
        RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {

            @Override
            public void onFinished() {
                PanelManagerV1.super.cellClicked(cell, cellStatus, disable);
                panelStatus(cell.getServerPanelId());

            }
        });

    }

    @Override
    protected void updateCells(String panelServerId, OperationFinishedListener listener) {
        Log.d(TAG, "updateCells, panelServerId="+panelServerId);
        if (CollectionUtils.isEmpty(mServerPanelIds)) {
            initServerPanelsIds();
        }

        if (mAllPanelsRefreshTriggered && !TextUtils.isEmpty(panelServerId)) {
            panelStatus(panelServerId, listener, false);
        } else {
            mAllPanelsRefreshTriggered = true;
            updateAllPanels(listener);
        }

    }

    /**
     * Synchronized so two callers cannot both pass the busy check and start two refresh threads.
     */
    private synchronized void updateAllPanels(final OperationFinishedListener statusListener) {

        Log.d(TAG, "updateAllPanels() mUpdatingAllPanels=" + mUpdatingAllPanels
                + " mUpdatingOnePanel=" + mUpdatingOnePanel);
        if (mUpdatingAllPanels || mUpdatingOnePanel) {
            Log.d(TAG,
                    "updateAllPanels() mUpdatingAllPanels==true || mUpdatingOnePanel==true.");
            // A refresh started under 10 s ago is left to finish; the caller's listener is told at
            // once that it is done.
            if (System.currentTimeMillis() - mLastTimeStartAllPanels < TIME_WAIT_CANCEL_ALL) {
                Log.d(TAG,
                        "updateAllPanels() mUpdatingAllPanels==true || mUpdatingOnePanel==true. returning");
                if (statusListener != null)
                    statusListener.onFinished();
                return;
            }
            Log.d(TAG,
                    "updateAllPanels() mUpdatingAllPanels==true || mUpdatingOnePanel==true. cancel all request, restart");
            // The busy refresh is older than the limit, so its requests are dropped and the
            // counters zeroed before a new one starts.
            RestApplication.getRestClient().cancelAllRequests();
            mUpdatingAllPanels = false;
            mUpdatingOnePanel = false;
            mCountConfigDownloaded = 0;
            mPanelStatusDownloadedCount = 0;
        }
        mLastTimeStartAllPanels = System.currentTimeMillis();

        // No ids means nothing to request, so the listener finishes at once and the busy flag
        // stays false.
        if (mServerPanelIds.isEmpty()) {
            if (statusListener != null)
                statusListener.onFinished();
            return;
        }

        mUpdatingAllPanels = true;
        // Requests run off the calling thread because of the sleep between panels; each request
        // passes updatingAll as true, so checkFinish counts it.
        new Thread(new Runnable() {

            @Override
            public void run() {

                for (String serverPanelId : mServerPanelIds) {
                    panelStatus(serverPanelId, statusListener, true);
                    ThreadUtils.sleep(DOWNLOAD_LOOP_SLEEP_TIME_MILLIS);
                    // Stops early if clearCache emptied the set during the loop.
                    if (mServerPanelIds.size() == 0)
                        break;
                }
            }
        }).start();

    }

    @Override
    public void loadPanels() {
        Log.d(TAG, "loadPanels");
        // A missing connection is handled like already-downloaded configs, so no download is
        // started without a connection.
        if (mNetworkConnectionManager.getCurrentConnection() == null
                || mNetworkConnectionManager.getCurrentConnection().isConfigDownloaded()) {
            Log.d(TAG, "loadPanels, notify onPanelLoaded");
            initServerPanelsIds();

            resume();
            EventBus.getDefault().post(new PanelLoadedEvent());
        } else {
            downloadAllPanels();
        }
    }

    /**
     * Fills mServerPanelIds from the connection's ";"-separated string. For example, "12;;34;"
     * splits to "12", "", "34"; the empty entry is skipped and the trailing empty string is
     * dropped by split.
     */
    private void initServerPanelsIds() {

        NetworkConnection networkConnection = mNetworkConnectionManager != null ? mNetworkConnectionManager.getCurrentConnection() : null;

        if (networkConnection == null)
            return;

        String panelsId = mNetworkConnectionManager.getCurrentConnection().getServerPanelIds();
        if (TextUtils.isEmpty(panelsId)) {
            Log.e(TAG, "panelsId is empty");
        } else {

            String[] panelsIdTab = panelsId.split(";");

            for (String panelId : panelsIdTab) {
                if (panelId == null)
                    continue;
                if (panelId.length() > 0)
                    mServerPanelIds.add(panelId);

            }
        }
    }

    @Override
    public void importServerPanelsIntoApp(Activity activity, ImportServerPanelIntoAppStatusListener statusListener) {

        // Importing is delegated to a new ImportPanelManagerV1 on every call.
        new ImportPanelManagerV1().execute(activity, statusListener);

    }

    private void downloadAllPanels() {
        Log.d(TAG, "loadPanels, download panels");
        // Set before the request, and cleared by each success or error path of
        // allPanelsHttpCallbackListener.
        mPanelsDownloading = true;
        CommonApplication
                .getRestResourceManager()
                .panelResource()
                .all(allPanelsHttpCallbackListener,
                        HttpRequestAdditionalParameters.Builder.empty());
    }

    private HttpCallbackListener<AllPanels> allPanelsHttpCallbackListener = new HttpCallbackListener<AllPanels>() {

        @Override
        public Class<AllPanels> getResponseClass() {
            return AllPanels.class;
        }

        @Override
        public void onResponseSuccess(AllPanels responseModel, HttpStatus status,
                                      Map<String, Object> additionalData) {
            // An empty panel list counts as a failure: the cache is cleared and
            // PanelLoadedFailedEvent is posted instead of loading configs.
            if (CollectionUtils.isNotEmpty(responseModel.getMobileDisplayProperties()))
                allPanelsResult(responseModel);
            else {
                mPanelsDownloading = false;
                clearCache();
                EventBus.getDefault().post(new PanelLoadedFailedEvent());
            }

        }

        @Override
        public void onResponseError(String message, Throwable e, HttpStatus status) {
            Log.e(TAG, String.format("mAllPanels, responseError(), error: %s",
                    message));
            mPanelsDownloading = false;
            EventBus.getDefault().post(new PanelLoadedFailedEvent());
        }

        @Override
        public void onRequestError(String message, Throwable e) {
            Log.e(TAG, String.format("mAllPanels, onRequestError(), error: %s",
                    message));
            mPanelsDownloading = false;
            EventBus.getDefault().post(new PanelLoadedFailedEvent());
        }
    };

    @Override
    protected void allPanelsResult(AllPanels responseModel) {
        // Old ids are cleared first, so the set holds only panels from this response.
        clearCache();
        AppVersionManager.instance().analyzeProjectVersion(responseModel);
        mPanelsDownloading = false;
        Log.d(TAG, "allPanelsResult()");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < responseModel.getMobileDisplayProperties().size(); i++) {
            MobileDisplayProperties panel = responseModel.getMobileDisplayProperties().get(i);
            mServerPanelIds.add(String.valueOf(panel.getObjectId()));
            sb.append(String.valueOf(panel.getObjectId()));
            sb.append(";");
        }
        // Ids are stored joined with ";", e.g. object ids 5 and 7 become "5;7;", the format
        // initServerPanelsIds splits back.
        mNetworkConnectionManager.getCurrentConnection().setServerPanelIds(sb.toString());
        mNetworkConnectionManager.update(mNetworkConnectionManager
                .getCurrentConnection());
        // The set is not empty here, so panelConfig requests a config per id unless the connection
        // is already marked downloaded.
        panelConfig();
    }

    @Override
    public void clearCache() {
        super.clearCache();
        mServerPanelIds.clear();
        mCountConfigDownloaded = 0;
    }

    private HttpCallbackListener<Config> panelConfigHttpCallbackListener = new HttpCallbackListener<Config>() {

        @Override
        public Class<Config> getResponseClass() {
            return Config.class;
        }

        @Override
        public void onResponseSuccess(Config responseModel, HttpStatus status,
                                      Map<String, Object> additionalData) {

            // The panel id is read from the response's additional data under "id"; without it,
            // cells are built with a null panel id.
            String serverPanelId = additionalData != null ? (String) additionalData.get("id") : null;
            panelConfigResult(responseModel, serverPanelId);

            mCountConfigDownloaded++;
            // With 3 ids, the third successful response brings the counter to 3 and finishes
            // loading; error responses post a failure event and are not counted.
            if (mCountConfigDownloaded >= mServerPanelIds.size()) {

                NetworkConnection currentConnection = mNetworkConnectionManager.getCurrentConnection();

                if (currentConnection != null) {
                    currentConnection.setConfigDownloaded(true);
                    mNetworkConnectionManager.update(currentConnection);
                }
                mPanelsDownloading = false;
                EventBus.getDefault().post(new PanelLoadedEvent());

                resume();

            }

        }

        @Override
        public void onResponseError(String message, Throwable e, HttpStatus status) {
            Log.e(TAG, String.format("panelConfig, responseError(), error: %s",
                    message));
            mPanelsDownloading = false;
            EventBus.getDefault().post(new PanelLoadedFailedEvent());
        }

        @Override
        public void onRequestError(String message, Throwable e) {
            Log.e(TAG, String.format("panelConfig, onRequestError(), error: %s",
                    message));
            mPanelsDownloading = false;
            EventBus.getDefault().post(new PanelLoadedFailedEvent());
        }
    };

    /**
     * Turns each cell config of one panel into a Cell, saves them all at once, then calls
     * resetCells on the current connection; nothing is saved when the response or its config list
     * is null.
     */
    private void panelConfigResult(Config responseModel, String serverPanelId) {
        if (responseModel != null && responseModel.getMobileDisplayProperties() != null
                && responseModel.getMobileDisplayProperties().getCellConfigs() != null) {
            List<Cell> cells = new ArrayList<Cell>();
            for (int i = 0; i < responseModel.getMobileDisplayProperties().getCellConfigs().size(); i++) {
                Cell cell = getCell(serverPanelId, (CellConfig) responseModel.getMobileDisplayProperties().getCellConfigs().get(i));
                cells.add(cell);
            }
            if (CollectionUtils.isNotEmpty(cells)) {
                CellService.instance().save(cells);
                if (mNetworkConnectionManager != null && mNetworkConnectionManager.getCurrentConnection() != null)
                    mNetworkConnectionManager.getCurrentConnection().resetCells();
            }
        }

    }

    /**
     * Single-panel refresh with no listener, used after a cell click.
     */
    private void panelStatus(String serverPanelId) {
        panelStatus(serverPanelId, null);
    }

    private void panelStatus(String serverPanelId, OperationFinishedListener statusListener) {
        panelStatus(serverPanelId, statusListener, false);
    }

    private void panelStatus(final String panelServerId,
                             final OperationFinishedListener statusListener,
                             final boolean updatingAll) {

        // Marks a request in flight, so updateAllPanels treats the manager as busy until
        // checkFinish clears it.
        mUpdatingOnePanel = true;
        Log.d(TAG, "panel status, panelServerId: " + panelServerId
                + " updatingAll: " + updatingAll);
        HttpCallbackListener<PanelStatus> httpListener = new HttpCallbackListener<PanelStatus>() {

            @Override
            public Class<PanelStatus> getResponseClass() {
                return PanelStatus.class;
            }

            @Override
            public void onResponseSuccess(PanelStatus responseModel, HttpStatus status,
                                          Map<String, Object> additionalData) {
                Log.d(TAG, "panel status onResponseSuccess");

                // checkFinish runs only after the statuses have been handled, so the listener
                // never fires before cells are updated.
                handleStatusResponse(responseModel.getCellStatuses(),
                        new OperationFinishedListener() {

                            @Override
                            public void onFinished() {
                                checkFinish();
                            }
                        });

            }

            @Override
            public void onResponseError(String message, Throwable e, HttpStatus status) {
                Log.e(TAG, String.format("panel status onResponseError: %s",
                        message));
                checkFinish();
            }

            @Override
            public void onRequestError(String message, Throwable e) {
                Log.e(TAG,
                        String.format("panel status onRequestError: %s", message));
                checkFinish();
            }

            private void checkFinish() {
                // Only a full refresh's responses are counted, so a single-panel response that
                // comes during a full refresh does not move the shared counter.
                if (updatingAll)
                    mPanelStatusDownloadedCount++;

                // Finish is false only when this is part of a full refresh and fewer responses
                // than ids have come in. With 3 ids, responses 1 and 2 of a full refresh are not a
                // finish, the 3rd is; a single-panel request always finishes.
                boolean finish = mPanelStatusDownloadedCount >= mServerPanelIds.size();

                if (updatingAll && !finish)
                    finish = false;
                else
                    finish = true;

                Log.d(TAG, "checkFinish(), "
                        + "panel status onFinished() panelServerId: "
                        + panelServerId + " updatingAll: " + updatingAll
                        + " mPanelStatusDownloadedCount="
                        + mPanelStatusDownloadedCount + " mServerPanelIds.size()="
                        + mServerPanelIds.size() + " finished="
                        + finish + " statusListener="
                        + statusListener);

                // In a full refresh the shared listener fires once, on the last counted response,
                // and not on each panel.
                if (finish) {
                    if (statusListener != null){
                        Log.d(TAG, "panel status statusListener.onFinished()");
                        statusListener.onFinished();
                    }
                }

                // A single-panel response leaves the counter and the busy flags to a full refresh
                // that is still running; that refresh resets them and goes on with autoRefresh.
                if (finish && (updatingAll || !mUpdatingAllPanels)) {
                    mPanelStatusDownloadedCount = 0;
                    mUpdatingOnePanel = false;
                    mUpdatingAllPanels = false;
                    autoRefresh();
                }
            }
        };
        // An exception while sending is routed to onRequestError, so checkFinish still runs and
        // the busy flags are not left set.
        try {
            CommonApplication
                    .getRestResourceManager()
                    .panelResource()
                    .status(panelServerId,
                            mNetworkConnectionManager.getCurrentConnection(), httpListener,
                            HttpRequestAdditionalParameters.Builder.empty());
        } catch (Exception e) {
            httpListener.onRequestError("error request", new Throwable("error"));
        }

    }

    /**
     * Returns null for every server address.
     */
    @Override
    public URI getLocalAddress(String serverAddress) {
        return null;
    }

    /**
     * Identifies this manager as the version 1 implementation.
     */
    @Override
    public String getVersion() {
        return "V1";
    }
}
