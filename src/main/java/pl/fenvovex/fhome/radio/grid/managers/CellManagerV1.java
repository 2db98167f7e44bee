/*
 * Refreshes the stored cells of a connection in two REST rounds. refresh downloads the list of all
 * panels, stores their object ids on the network connection and passes them to refreshCells.
 * refreshCells requests every panel's configuration through one shared callback, and each response
 * reconciles its cells with those stored for the connection. Once the count of successful
 * responses equals the number of panels, the connection is marked as downloaded, cells missing on
 * the server are deleted, and the listener gets onSuccess.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.util.Log;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.utils.SimpleStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.MobileDisplayProperties;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.fenvovex.fhome.radio.grid.EditorApplication;

class CellManagerV1 extends CellManager {
    private static final String TAG = "CellManagerV1";

    /**
     * Counts successful configuration responses within the current refresh. refreshCells resets
     * it, and the shared callback compares it with the number of requested panels to detect the
     * last response.
     */
    private int configDownloadedCount = 0;

    @Override
    public void refresh(final NetworkConnection networkConnection, final SimpleStatusListener listener) {
        Log.d(TAG, "refresh()");

        HttpCallbackListener<AllPanels> mAllPanels = new HttpCallbackListener<AllPanels>() {

            @Override
            public Class<AllPanels> getResponseClass() {
                return AllPanels.class;
            }

            @Override
            public void onResponseSuccess(AllPanels response, HttpStatus httpStatus, Map<String, Object> headers) {
                // A null response or an empty panel list finishes at once with onSuccess, without
                // touching any stored cells.
                if (response != null && CollectionUtils.isNotEmpty(response.getMobileDisplayProperties())) {
                    List<String> serverIds = new ArrayList<>();
                    // The same ids are also joined into a semicolon-terminated string that is
                    // saved on the connection; for example, panels 12 and 15 give "12;15;".
                    StringBuilder serverIds2 = new StringBuilder();
                    for (int i = 0; i < response.getMobileDisplayProperties().size(); i++) {
                        MobileDisplayProperties properties = response.getMobileDisplayProperties().get(i);
                        if (properties != null) {
                            // Null entries are skipped, so serverIds may be shorter than the list
                            // the server returned.
                            serverIds.add(String.valueOf(properties.getObjectId()));
                            serverIds2.append(String.valueOf(properties.getObjectId())).append(";");
                        }
                    }
                    if (networkConnection != null) {
                        networkConnection.setServerPanelIds(serverIds2.toString());
                        networkConnection.update();
                    }
                    refreshCells(networkConnection, serverIds, listener);
                } else if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onResponseError(String responseMessage, Throwable error, HttpStatus httpStatus) {
                Log.d(TAG, String.format("mAllPanels, responseError(), error: %s", responseMessage));
                if (listener != null) listener.onError();
            }

            @Override
            public void onRequestError(String responseMessage, Throwable error) {
                Log.d(TAG, String.format("mAllPanels, onRequestError(), error: %s", responseMessage));
                if (listener != null) listener.onError();
            }

        };
        // The request is sent with no additional parameters, and the callbacks above run when it
        // completes.
        CommonApplication.getRestResourceManager().panelResource().all(mAllPanels, HttpRequestAdditionalParameters.Builder.empty());
    }

    private void refreshCells(final NetworkConnection networkConnection, final List<String> serverIds, final SimpleStatusListener listener) {
        Log.d(TAG, "refreshCells()");
        configDownloadedCount = 0;

        // Snapshot of the stored cells, taken before any new config is saved. It is used both to
        // find each cell's previous version by object id and to detect deletions at the end.
        final List<Cell> previousCells = CellService.instance().getByNetworkConnectionId(networkConnection.getId());
        final Set<Long> previousObjectIds = new HashSet<>();
        final Map<Long, Cell> previousCellsMaps = new HashMap<>();
        for (Cell cell : previousCells) {
            previousObjectIds.add(cell.getObjectId());
            previousCellsMaps.put(cell.getObjectId(), cell);
        }
        // Filled by every configuration response and shared across all the requests, like the
        // counter.
        final Set<Long> currentObjectIds = new HashSet<>();

        // for each serverpanelid, create rest query to download panel specific config
        HttpCallbackListener<Config> mPanelConfig = new HttpCallbackListener<Config>() {

            @Override
            public Class<Config> getResponseClass() {
                return Config.class;
            }

            @Override
            public void onResponseSuccess(Config response, HttpStatus httpStatus, Map<String, Object> headers) {
                // The server panel id is read from the "id" response header. When headers are
                // missing, the cells get a null server panel id.
                String serverPanelId = (headers != null) ? (String) headers.get("id") : null;

                if (response != null && response.getMobileDisplayProperties() != null
                        && response.getMobileDisplayProperties().getCellConfigs() != null) {
                    List<Cell> cells = new ArrayList<>();
                    for (int i = 0; i < response.getMobileDisplayProperties().getCellConfigs().size(); i++) {
                        CellConfig cellConfig = response.getMobileDisplayProperties().getCellConfigs().get(i);
                        currentObjectIds.add(cellConfig.getObjectId());
                        Cell cell1 = getCell(networkConnection, serverPanelId, cellConfig);
                        Cell cell2 = previousCellsMaps.get(cellConfig.getObjectId());
                        // A new or changed cell clears the panel manager's cache and providers so
                        // they are rebuilt from the saved cells.
                        if (checkCellIsChanged(cell1, cell2)) {
                            EditorApplication.getPanelManager().clearCache();
                            EditorApplication.getPanelManager().clearProvidersAfterRefresh();
                        }
                        // Every cell is collected whether or not it changed, and the whole panel's
                        // list is saved in one batch below.
                        cells.add(cell1);
                    }
                    if (CollectionUtils.isNotEmpty(cells)) {
                        CellService.instance().save(cells);
                        networkConnection.resetCells();
                    }
                }

                // Any successful response is counted, even one without cell configs, so such a
                // panel still lets the refresh complete.
                ++configDownloadedCount;

                // Errors do not raise the counter, so the deletion step and onSuccess run only
                // when every panel's configuration arrived. For example, with three panels and one
                // error, the listener gets onError and never onSuccess in that refresh.
                if (configDownloadedCount == serverIds.size()) {
                    networkConnection.setConfigDownloaded(true);
                    NetworkConnectionManager.instance().update(networkConnection);

                    // Deletion is skipped when nothing was stored before or nothing came back, so
                    // an empty server answer never removes all cells.
                    if (CollectionUtils.isNotEmpty(previousCells) && CollectionUtils.isNotEmpty(currentObjectIds)) {
                        // Deletion targets the current connection from NetworkConnectionManager
                        // rather than the connection passed in.
                        deleteCellsDeletedOnServerSide(previousObjectIds, currentObjectIds, NetworkConnectionManager.instance().getCurrentConnection());
                    }

                    if (listener != null) listener.onSuccess();
                }
            }

            @Override
            public void onResponseError(String responseMessage, Throwable error, HttpStatus httpStatus) {
                Log.e(TAG, String.format("panelConfig, responseError(), error: %s", responseMessage));

                // Each failed request reports onError on its own, so one refresh may call the
                // listener several times.
                if (listener != null) listener.onError();
            }

            @Override
            public void onRequestError(String responseMessage, Throwable error) {
                Log.e(TAG, String.format("panelConfig, onRequestError(), error: %s", responseMessage));

                if (listener != null) listener.onError();
            }

        };

        // All panel requests are started at once and may complete in any order, which is why
        // completion is tracked by count rather than by order.
        for (String serverId : serverIds) {
            CommonApplication.getRestResourceManager().panelResource().config(serverId, mPanelConfig, HttpRequestAdditionalParameters.Builder.empty());
        }
    }

}
