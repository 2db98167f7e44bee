/*
 * Imports the current connection's server panels into the local database. It first refreshes the
 * connection's cells through the version-specific cell manager, then on a background thread
 * requests each server panel's config in turn, pausing between requests. Each successful response
 * is handled on its own thread: a fresh Panel replaces the previous one for that server id, cells
 * are linked to it and local-only cells are carried over. A shared counter identifies the response
 * that completes the batch. That response removes local panels no longer listed on the server,
 * re-sorts and repositions all panels, and reports success on the UI thread.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.utils.SimpleStatusListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.CellPositionService;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.PanelService;
import pl.com.fenvovex.fhome.db.util.ConfigurationUtils;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.config.MobileDisplayProperties;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;

class ImportPanelManagerV1 {

    private final String TAG = ImportPanelManagerV1.class.getSimpleName();

    /**
     * Counts successful panel-config responses in the current import; it is reset in importPanels
     * and incremented under a lock on this instance, because responses are handled on separate
     * threads.
     */
    private int mCountConfigDownloaded;

    /**
     * Panels are imported only after the cell refresh succeeds, so addCells can find the cells by
     * object id.
     */
    public void execute(final Activity activity, final PanelManager.ImportServerPanelIntoAppStatusListener statusListener) {
        NetworkConnection currentConnection = NetworkConnectionManager.instance().getCurrentConnection();

        // Without a current connection the import is reported as an error straight away.
        if (currentConnection == null) {
            Log.e(TAG, "execute() currentConnection us null");
            if (statusListener != null) {
                statusListener.onPanelImportError();
            }

            return;
        }

        CellManagerFactory.get(currentConnection.getHomerVersion())
                          .refresh(currentConnection, new SimpleStatusListener() {
                              @Override
                              public void onSuccess() {
                                  // The import runs on its own thread, because importPanels sleeps
                                  // between requests.
                                  new ImportAsyncTask(activity, statusListener).start();
                              }

                              @Override
                              public void onError() {
                                  // This error is delivered on the cell manager's callback thread,
                                  // not posted to the UI thread as the panel-request errors are.
                                  if (statusListener != null) {
                                      statusListener.onPanelImportError();
                                  }
                              }
                          });

    }

    /**
     * downloads and imports configs for list of panels taken from network connection
     */
    //region importPanels (downloads config from server and converts them into application data base)
    private void importPanels(final PanelManager.ImportServerPanelIntoAppStatusListener statusListener, final Activity activity) {
        // The counter restarts at zero so the batch-completion check in addPanel counts only this
        // import's responses.
        mCountConfigDownloaded = 0;

        final String serverIdsString = NetworkConnectionManager.instance()
                .getCurrentConnection()
                .getServerPanelIds();
        // A null or empty id string is reported as onServersNotFound rather than as an error.
        if (TextUtils.isEmpty(serverIdsString)) {
            Log.w(TAG, "importServerPanelsIntoApp(). no server panel ids for current connection");
            if (statusListener != null) {
                statusListener.onServersNotFound();
            }

            return;
        }

        // Server panel ids are stored as one string separated by semicolons, for example "a;b;c"
        // gives three requests.
        final String[] serverIds = serverIdsString.split(";");
        List<Panel> allServerPanels = PanelService.instance()
                .getAllServerPanels();
        final Map<String, Panel> serverPanelsMap;
        // The map keyed by server id holds the panels known before this import and later supplies
        // their old grid positions and deletion candidates. It stays null when there are none, and
        // a duplicate server id keeps the last panel.
        if (CollectionUtils.isNotEmpty(allServerPanels)) {
            serverPanelsMap = new HashMap<>();
            for (Panel panel : allServerPanels) {
                serverPanelsMap.put(panel.getServerId(), panel);
            }
        } else {
            serverPanelsMap = null;
        }

        // The cache entries for every id are removed before any new config is fetched.
        EditorApplication.getPanelManager()
                .removePanelFromCache(serverIds);

        for (final String serverId : serverIds) {

            HttpCallbackListener<Config> panelConfigListener = new HttpCallbackListener<Config>() {

                @Override
                public Class<Config> getResponseClass() {
                    return Config.class;
                }


                @Override
                public void onResponseSuccess(final Config response, HttpStatus httpStatus, Map<String, Object> metaData) {

                    // The server id is read back from the response metadata under "id", not taken
                    // from the loop variable.
                    final String finalId = metaData != null ? ((String) metaData.get("id")) : null;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int downloaded;
                            // Incrementing under the lock gives each response a distinct ordinal,
                            // for example 1, 2 and 3 for three ids. Failed requests never
                            // increment it, so the completion step in addPanel runs only when
                            // every request succeeds.
                            synchronized (ImportPanelManagerV1.this) {
                                downloaded = ++mCountConfigDownloaded;
                            }
                            addPanel(activity, response, finalId, serverIds.length, statusListener, downloaded, serverPanelsMap);
                        }
                    }).start();

                }

                @Override
                public void onResponseError(String error, Throwable throwable, HttpStatus httpStatus) {
                    Log.e(TAG, String.format("panelConfig, responseError(), error: %s", error));
                    // Each failed panel request reports onPanelImportError separately on the UI
                    // thread, so several failures produce several callbacks.
                    if (statusListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusListener.onPanelImportError();
                            }
                        });
                    }
                }

                @Override
                public void onRequestError(String error, Throwable throwable) {
                    Log.e(TAG, String.format("panelConfig, onRequestError(), error: %s", error));

                    if (statusListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusListener.onPanelImportError();
                            }
                        });
                    }
                }
            };

            CommonApplication.getRestResourceManager()
                             .panelResource()
                             .config(serverId, panelConfigListener, HttpRequestAdditionalParameters.Builder.empty());

            // The 300 ms pause spaces the requests, so importing ten panels spends about three
            // seconds just waiting.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException", e);
            }
        }
    }
    //endregion

    //region importCells

    private void addCells(Config response, final long internalPanelId) {

        // Each config cell is looked up among the cells already stored for the current connection
        // and linked to the new panel.
        if (!CollectionUtils.isEmpty(response.getMobileDisplayProperties()
                .getCellConfigs())) {

            NetworkConnection networkConnection = NetworkConnectionManager.instance()
                    .getCurrentConnection();

            if (networkConnection == null) {
                Log.w(TAG, "importPanelIntoApp() - currentConnection is null");
                return;
            }

            for (CellConfig cellConfig : response.getMobileDisplayProperties()
                    .getCellConfigs()) {

                // The panel is reloaded from the database on every iteration, so each link sees
                // the panel's latest stored state.
                Panel panel = PanelService.instance()
                        .get(internalPanelId);

                Cell cell;

                try {

                    cell = CellService.instance()
                            .getByObjectIdAndNetworkConnectionId(cellConfig.getObjectId(), networkConnection.getId());

                } catch (NumberFormatException ex) {
                    Log.e(TAG, String.format("Error when fetching cellConfig for getObjectId=%s", cellConfig.getObjectId()), ex);
                    continue;
                }

                addCellToPanel(cellConfig, cell, panel);
            }
        } else {
            Log.w(TAG, String.format("no cells found for internalPanelId=%s", internalPanelId));

        }
    }
    //endregion

    private void addPanel(final Activity activity, Config response, String serverId, final int countConfigToDownload, final PanelManager
            .ImportServerPanelIntoAppStatusListener statusListener, int downloaded, final Map<String, Panel> finalServerPanelsMap) {
        // A config without display properties adds no panel. It reports an error only when it is
        // the batch's last response.
        if (response.getMobileDisplayProperties() != null) {
            final long internalPanelId;

            Panel previousPanel = PanelService.instance()
                    .getByServerIdAndConnection(serverId, NetworkConnectionManager.instance()
                            .getCurrentConnection());
            // The count includes the previous panel for this server id, which is still stored at
            // this point.
            List<Panel> localPanels = NetworkConnectionManager.instance()
                    .getCurrentConnection()
                    .getPanels();
            final Panel panel;
            final int localPanelCount = CollectionUtils.isNotEmpty(localPanels) ? localPanels.size() : 0;

            panel = new Panel();
            final MobileDisplayProperties properties = response.getMobileDisplayProperties();

            panel.setName(getPanelName(activity, serverId, properties));
            panel.setColumnCount(properties.getColumnCount(), getCurrentOrientation());
            setGridPosition(serverId, finalServerPanelsMap, localPanelCount, panel);

            panel.setServerId(serverId);

            Log.d(TAG, "addPanel() panel position: name= " + panel.getName() + " x=" + panel.getGridX() + " y" + panel.getGridY());
            // The new panel is stored before the previous one is deleted, so the previous panel's
            // cells can still be read when they are carried over.
            internalPanelId = EditorApplication.getPanelManager()
                    .addPanel(panel);
            // This has to run before deleteByPk, because it reads the previous panel's cells.
            addLocalCellsToImportedPanel(internalPanelId, previousPanel, response);

            if (previousPanel != null) {
                Log.d(TAG, "addPanel() deleting existing panel, name=" + previousPanel.getName());
                PanelService.instance()
                        .deleteByPk(previousPanel.getId());

            }

            addCells(response, internalPanelId);

            // Only the response whose ordinal equals the total runs the cleanup and success steps.
            if (downloaded == countConfigToDownload) {
                deleteLocalPanelsDeletedInServer(finalServerPanelsMap);
            }

            if (downloaded == countConfigToDownload && statusListener != null) {
                // Sorting reassigns every panel's position, overriding the positions
                // setGridPosition gave on this import.
                sortPanelListAndUpdatePosition();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cache is cleared on the UI thread right before success is reported,
                        // so listeners see fresh panel data.
                        EditorApplication.getPanelManager()
                                .clearCache();
                        statusListener.onPanelsImportSuccess();
                    }
                });
            }
        } else {
            Log.w(TAG, "addPanel() config.getMobileDisplayProperties() == null");

            if (downloaded == countConfigToDownload && statusListener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusListener.onPanelImportError();
                    }
                });
            }

        }
    }

    /**
     * Cells that were on the previous panel but are absent from the new server config are kept by
     * attaching them to the new panel without a stored position. Nothing is carried over when the
     * new config has no cells.
     */
    private void addLocalCellsToImportedPanel(long newPanelId, Panel previousPanel, Config response) {
        if (CollectionUtils.isEmpty(response.getMobileDisplayProperties()
                .getCellConfigs())) {
            Log.w(TAG, String.format("no cells found for internalPanelId=%s", newPanelId));
        } else {
            if (previousPanel != null && !CollectionUtils.isEmpty(previousPanel.getCells())) {
                Set<Long> newPanelCellsIds = new HashSet<>();

                for (CellConfig cellConfig : response.getMobileDisplayProperties()
                        .getCellConfigs()) {
                    newPanelCellsIds.add(cellConfig.getObjectId());
                }

                for (Cell cell : previousPanel.getCells()) {
                    if (!newPanelCellsIds.contains(cell.getObjectId())) {
                        PanelService.instance()
                                .addCellWithoutCellPosition(newPanelId, cell, getCurrentOrientation());
                    }
                }
            }
        }
    }

    /**
     * Only panels known before this import can be deleted, and only when their server id is
     * missing from the connection's current id list and they belong to the current connection.
     */
    private void deleteLocalPanelsDeletedInServer(Map<String, Panel> finalServerPanelsMap) {
        if (MapUtils.isEmpty(finalServerPanelsMap)) {
            return;
        }

        NetworkConnection connection = NetworkConnectionManager.instance()
                .getCurrentConnection();

        // The id list is read again from the connection rather than reusing the array split in
        // importPanels.
        List<String> panelIdsInServer = Arrays.asList(connection.getServerPanelIds()
                .split(";"));

        for (Map.Entry<String, Panel> oldPanelsEntry : finalServerPanelsMap.entrySet()) {
            String oldPanelServerId = oldPanelsEntry.getKey();
            Panel oldPanelInApp = oldPanelsEntry.getValue();
            if (!panelIdsInServer.contains(oldPanelServerId)) {
                if (oldPanelInApp.getNetworkConnectionId()
                        .equals(connection.getId())) {
                    EditorApplication.getPanelManager()
                            .removeWithServerId(oldPanelServerId, connection);
                }
            }
        }
    }

    /**
     * reuses old panel position or sets new position
     */
    private void setGridPosition(String serverId, Map<String, Panel> finalServerPanelsMap, int localPanelCount, Panel panel) {
        // A panel whose server id was known before keeps its old grid coordinates. A new one is
        // placed by row-major order from the local panel count; with 4 columns and 6 local panels
        // it gets x=2, y=1.
        if (MapUtils.isNotEmpty(finalServerPanelsMap) && finalServerPanelsMap.containsKey(serverId)) {
            Panel oldPanel = finalServerPanelsMap.get(serverId);
            panel.setGridX(oldPanel.getGridX());
            panel.setGridY(oldPanel.getGridY());

        } else {
            int columnCount = EditorApplication.context()
                    .getResources()
                    .getInteger(R.integer.panel_grid_column_count);
            int y = localPanelCount / columnCount;
            int x = localPanelCount % columnCount;
            panel.setGridX(x);
            panel.setGridY(y);

        }
    }

    private Orientation getCurrentOrientation() {
        return ConfigurationUtils.getCurrentOrientation(EditorApplication.context());
    }

    //region getPanelName
    private String getPanelName(Activity activity, String serverId, MobileDisplayProperties properties) {
        // An empty description falls back to the localized new-panel name formatted with the
        // server id. The result goes through the common ellipsize helper with a limit of 50.
        String name = !TextUtils.isEmpty(properties.getDescriptionText()) ? properties.getDescriptionText() : String.format(activity.getString(R.string.editor_new_panel_name), serverId);
        return com.fenvovex.fhomeradio.common.utils.TextUtils.ellipsize(name, 50);
    }
    //endregion

    public void addCellToPanel(CellConfig cellConfig, Cell cell, Panel panel) {

        // The cell and the panel are reloaded by id so the membership check sees their current
        // stored relations.
        if (cell.getId() != null) {
            cell = CellService.instance()
                    .get(cell.getId());
        }
        if (panel.getId() != null) {
            panel = PanelService.instance()
                    .get(panel.getId());
        }

        // A cell already on this panel is skipped, so repeated imports do not link it twice or add
        // a second position.
        if (!cell.getPanels()
                .contains(panel)) {

            long panelId = panel.getId();

            PanelService.instance()
                    .addCellWithoutCellPosition(panelId, cell, getCurrentOrientation());

            CellPosition cp = new CellPosition();
            cp.setCellId(cell.getId());
            cp.setPanelId(panelId);
            // The position stored is the config's column and row for the current orientation only.
            cp.setPosition(cellConfig.getCellColumn(), cellConfig.getCellRow(), getCurrentOrientation());

            CellPositionService.instance()
                    .save(cp);

            cell.update();

        }

    }

    private void sortPanelListAndUpdatePosition() {

        List<Panel> panels = NetworkConnectionManager.instance()
                .getCurrentConnection()
                .getPanels();
        // The sort works on the list returned by getPanels and orders panels by name, ignoring
        // case; null panels compare as equal.
        Collections.sort(panels, new Comparator<Panel>() {

            @Override
            public int compare(Panel first, Panel second) {
                if (first == null || second == null) {
                    return 0;
                } else {
                    return first.getName()
                            .compareToIgnoreCase(second.getName());
                }
            }

        });

        // Numbering starts at 2, so grid slots 0 and 1 are never assigned here. With 3 columns the
        // first panel gets x=2, y=0 and the second x=0, y=1.
        int index = 2;

        for (Panel panel : panels) {

            int columnCount = EditorApplication.context()
                    .getResources()
                    .getInteger(R.integer.panel_grid_column_count);
            int y = index / columnCount;
            int x = index % columnCount;
            Log.d(TAG, "sortPanelListAndUpdatePosition(), x: " + x + ", y: " + y);
            panel.setGridX(x);
            panel.setGridY(y);
            panel.update();
            PanelService.instance()
                    .save(panel);

            index++;
        }
    }

    /**
     * A plain Thread that runs importPanels with the activity and listener captured at
     * construction.
     */
    private class ImportAsyncTask extends Thread {
        private final Activity activity;
        private final PanelManager.ImportServerPanelIntoAppStatusListener statusListener;

        private ImportAsyncTask(Activity activity, PanelManager.ImportServerPanelIntoAppStatusListener statusListener) {
            this.activity = activity;
            this.statusListener = statusListener;
        }

        @Override
        public void run() {
            super.run();
            doInBackground();
        }

        private void doInBackground() {
            importPanels(statusListener, activity);
        }
    }


}
