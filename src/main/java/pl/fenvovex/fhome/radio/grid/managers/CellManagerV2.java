/*
 * Refreshes the locally stored cells of a network connection from the server's cell configuration,
 * fetched over REST. Before the request is sent, the cells already stored for the connection are
 * read into a snapshot keyed by object id. When the response arrives, each received config becomes
 * a Cell that is compared with its snapshot entry, and any change clears the panel manager's
 * caches. All received cells are then saved, the current connection's cells are reset, and cells
 * whose ids the server no longer sends are deleted, after which the listener reports success.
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
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.fenvovex.fhome.radio.grid.EditorApplication;

/**
 * Relies on the inherited helpers getCell, checkCellIsChanged and deleteCellsDeletedOnServerSide
 * for building, comparing and removing cells.
 */
class CellManagerV2 extends CellManager {

    private static final String TAG = "CellManagerV2";

    @Override
    public void refresh(final NetworkConnection networkConnection, final SimpleStatusListener listener) {
        // The listener is built before the request is issued, so the snapshot of previous cells
        // reflects the database as it was before the call, not when the response arrives.
        HttpCallbackListener<Config> configCallbackListener = getConfigHttpCallbackListener(networkConnection, listener);
        CommonApplication.getRestResourceManager().cellResource().allConfigs(configCallbackListener, HttpRequestAdditionalParameters.Builder.empty());
    }

    private HttpCallbackListener<Config> getConfigHttpCallbackListener(final NetworkConnection networkConnection, final SimpleStatusListener listener) {
        List<Cell> previousCells = CellService.instance().getByNetworkConnectionId(networkConnection.getId());
        final Map<Long, Cell> previousCellsMaps = new HashMap<>();
        final Set<Long> previousObjectIds = new HashSet<>();
        // The map and the set are both keyed by object id, so if two stored cells share an id the
        // later one wins in the map and the set holds that id once.
        for (Cell cell : previousCells) {
            previousObjectIds.add(cell.getObjectId());
            previousCellsMaps.put(cell.getObjectId(), cell);
        }

        final List<Cell> finalPreviousCells = previousCells;
        return new HttpCallbackListener<Config>() {

            @Override
            public Class<Config> getResponseClass() {
                return Config.class;
            }

            @Override
            public void onResponseError(String error, Throwable throwable, HttpStatus httpStatus) {
                // The response-error and request-error paths behave identically: both log the same
                // text and report onError, so the caller cannot tell them apart.
                Log.e(TAG, String.format("cells config (GetTouches) requestError: %s", error));
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onResponseSuccess(final Config response, HttpStatus httpStatus, Map<String, Object> metaData) {
                Set<Long> newObjectIds = new HashSet<>();
                List<Cell> cellsToSave = new ArrayList<>();

                // A null response, missing display properties or an empty config list counts as
                // success. Nothing is saved and nothing is deleted, so the stored cells are left
                // as they are.
                if (response == null || response.getMobileDisplayProperties() == null || CollectionUtils.isEmpty(response.getMobileDisplayProperties()
                        .getCellConfigs())) {
                    Log.w(TAG, "cell configs list is empty");
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    return;
                }

                for (int i = 0; i < response.getMobileDisplayProperties().getCellConfigs().size(); i++) {
                    CellConfig cellConfig = response.getMobileDisplayProperties().getCellConfigs().get(i);
                    newObjectIds.add(cellConfig.getObjectId());

                    // The fresh cell is compared with the snapshot entry for the same object id,
                    // which is null when the cell is new on the server.
                    Cell cell = getCell(networkConnection, null, cellConfig);
                    Cell previousCell = previousCellsMaps.get(cellConfig.getObjectId());

                    // The caches are cleared once for each changed cell, so a response with
                    // several changed cells clears them several times.
                    if (checkCellIsChanged(cell, previousCell)) {
                        EditorApplication.getPanelManager()
                                         .clearCache();
                        EditorApplication.getPanelManager()
                                         .clearProvidersAfterRefresh();
                    }

                    // Every received cell is queued for saving, whether or not it changed.
                    cellsToSave.add(cell);

                }

                if (CollectionUtils.isNotEmpty(cellsToSave)) {
                    CellService.instance()
                               .save(cellsToSave);

                    // The reset is applied to the connection manager's current connection, not to
                    // the networkConnection argument.
                    NetworkConnectionManager.instance()
                                            .getCurrentConnection()
                                            .resetCells();

                }

                // Deletion is skipped when there were no previous cells. Otherwise the ids from
                // the snapshot are compared with the ids in this response, again against the
                // current connection.
                if (CollectionUtils.isNotEmpty(finalPreviousCells) && CollectionUtils.isNotEmpty(newObjectIds)) {
                    deleteCellsDeletedOnServerSide(previousObjectIds, newObjectIds, NetworkConnectionManager.instance()
                                                                                                            .getCurrentConnection());
                }

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onRequestError(String error, Throwable throwable) {
                Log.e(TAG, String.format("cells config (GetTouches) requestError: %s", error));
                if (listener != null) {
                    listener.onError();
                }
            }

        };
    }

}
