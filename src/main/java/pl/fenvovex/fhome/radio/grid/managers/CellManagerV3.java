/*
 * Refreshes the stored cells of a network connection from the "touches" data supplied by the panel
 * manager, on a worker thread it starts itself. When the data arrives, the old update listener is
 * removed, the connection's stored cells are read into a map keyed by object id, and the data is
 * converted to a Config through a JSON round trip. The received cell configs are compared with the
 * stored cells; a change clears the panel manager's caches once and resets the current
 * connection's cells. Cells missing from the new data are then deleted, and the listener hears
 * onSuccess, or onError if fetching the touches fails.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.util.Log;

import com.fenvovex.fhomeradio.common.utils.SimpleStatusListener;
import com.google.gson.Gson;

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
import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.minebex.websocketcloudclient.data.Touches;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.grid.EditorApplication;

public class CellManagerV3 extends CellManager {

    /**
     * The tag is taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    public void refresh(final NetworkConnection networkConnection, final SimpleStatusListener listener) {
        // The whole refresh runs on a new thread, so refresh returns immediately and the listener
        // is not called on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();

                Log.d(TAG, "start import touches()");
                ((PanelManagerV3) EditorApplication.getPanelManager()).getTouches(new OperationResultListener<Touches>() {
                    @Override
                    public void success(Touches response) {
                        // remove old updater
                        Log.d(TAG, "start import touches() get response");
                        ((PanelManagerV3) EditorApplication.getPanelManager()).clearListner();
                        // The previous cells are read only after the response arrives, so they
                        // reflect the database at that moment.
                        List<Cell> previousCells = CellService.instance().getByNetworkConnectionId(networkConnection.getId());

                        final Map<Long, Cell> previousCellsMaps = new HashMap<>();
                        final Set<Long> previousObjectIds = new HashSet<>();
                        for (Cell cell : previousCells) {
                            previousObjectIds.add(cell.getObjectId());
                            previousCellsMaps.put(cell.getObjectId(), cell);
                        }

                        Gson gson = new Gson();
                        // Touches is serialized to JSON and parsed back as Config, so fields carry
                        // over only where their JSON names match Config's; any others are dropped.
                        Config response1 = gson.fromJson(gson.toJson(response), Config.class);

                        if (response1 != null) {
                            // Missing display properties or an empty config list count as success,
                            // with no reset and no deletion.
                            if (response1.getMobileDisplayProperties() == null || CollectionUtils.isEmpty(response1
                                    .getMobileDisplayProperties().getCellConfigs())) {
                                Log.w(TAG, "cell configs list is empty");
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                                return;
                            }
                            Set<Long> newObjectIds = new HashSet<>();
                            // The flag makes the caches clear at most once per refresh, however
                            // many cells changed.
                            boolean isChanged = false;
                            List<Cell> cellsToSave = new ArrayList<>();

                            Log.d(TAG, "refresh(), old count: " + previousCells.size() + " new list count: " + response1.getMobileDisplayProperties()
                                    .getCellConfigs()
                                    .size());
                            for (int i = 0; i < response1.getMobileDisplayProperties()
                                    .getCellConfigs()
                                    .size(); i++) {
                                CellConfig cellConfig = response1.getMobileDisplayProperties()
                                        .getCellConfigs()
                                        .get(i);
                                newObjectIds.add(cellConfig.getObjectId());

                                Cell cell = getCell(networkConnection, null, cellConfig);
                                Cell previousCell = previousCellsMaps.get(cellConfig.getObjectId());

                                // Only changed cells are collected here, unlike a save-everything
                                // approach; an unchanged refresh collects nothing.
                                if (checkCellIsChanged(cell, previousCell)) {
                                    isChanged = true;
                                    cellsToSave.add(cell);
                                }

                            }
                            if (isChanged) {
                                Log.d(TAG, "refresh(), changed");
                                EditorApplication.getPanelManager()
                                        .clearCache();
                                EditorApplication.getPanelManager()
                                        .clearProvidersAfterRefresh();
                            }

                            // The collected cells are not passed to CellService in this method.
                            // The list only decides whether the current connection's cells are
                            // reset.
                            if (CollectionUtils.isNotEmpty(cellsToSave)) {
                                Log.d(TAG, "refresh(), reset cells");
                                NetworkConnectionManager.instance()
                                        .getCurrentConnection()
                                        .resetCells();

                            }

                            // Removal compares the stored ids with the received ids and is skipped
                            // when nothing was stored before.
                            if (CollectionUtils.isNotEmpty(previousCells) && CollectionUtils.isNotEmpty(newObjectIds)) {
                                deleteCellsDeletedOnServerSide(previousObjectIds, newObjectIds, NetworkConnectionManager.instance()
                                        .getCurrentConnection());
                            }
                            long end = System.currentTimeMillis() - start;
                            // The division is integer division, so the log shows whole seconds
                            // truncated, for example 2999 ms logs 2.
                            Log.d(TAG, "end time: " + end / 1000);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            return;

                        } else {

                            // A null conversion result is handled like an empty list: success
                            // without any changes.
                            Log.w(TAG, "cell configs list is empty");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            return;
                        }
                    }

                    @Override
                    public void failure(Throwable error) {
                        // Any failure while fetching touches is only logged and reported as
                        // onError, with nothing in the database touched.
                        Log.d(TAG, "updateTouches error", error);
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                });

            }
        }).start();

    }

}
