/*
 * Applies a JSON configuration in the exported shape to an existing network connection on a
 * background thread. importData starts an ImportThread, which parses the text with Gson and
 * UuidTypeAdapter into Data and copies the server alias and description onto the connection. It
 * saves every listed panel as a new database object and maps each panel UUID to the id returned by
 * the save. Cells are matched to existing database cells by object id, updated, and placed on the
 * saved panels through that map. The listener gets onImportedData(true) on success,
 * onImportedData(false) for empty input or input that parses to null, and onImportedError for any
 * exception.
 */
package pl.com.fenvovex.fhome.configurationsync;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pl.com.fenvovex.fhome.configurationsync.models.Cell;
import pl.com.fenvovex.fhome.configurationsync.models.Data;
import pl.com.fenvovex.fhome.configurationsync.models.Panel;
import pl.com.fenvovex.fhome.configurationsync.models.Position;
import pl.com.fenvovex.fhome.configurationsync.models.Server;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.CellPositionService;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.PanelService;

public class ImportData {

    private static final String TAG = "ImportData";

    public interface ImportListener{
        void onImportedData(boolean finish);
        void onImportedError(Exception e);
    }

    /**
     * The listener is held weakly, so a listener that has been collected gets no callback;
     * callbacks run on this worker thread.
     */
    private static class ImportThread extends Thread{

        private NetworkConnection networkConnection;
        private WeakReference<ImportListener> importListenerWeakReference;
        private String json;

        public ImportThread(NetworkConnection networkConnection, String json, ImportListener listener) {
            this.networkConnection = networkConnection;
            this.importListenerWeakReference = new WeakReference<>(listener);
            this.json = json;
        }

        @Override
        public void run() {
            super.run();
            Log.d(TAG, "run() start");
            // TextUtils.isEmpty treats both null and "" as empty, so either one ends with
            // onImportedData(false) before any parsing.
            if (TextUtils.isEmpty(json)) {
                Log.d(TAG, "run() finish empty json");
                ImportListener listener = importListenerWeakReference.get();
                if(listener != null){
                    listener.onImportedData(false);
                }
                return;
            }
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(UUID.class, new UuidTypeAdapter());
                Data data = gsonBuilder.create().fromJson(json, Data.class);

                // Gson returns null for input holding only the JSON null literal; that case is
                // reported like empty input.
                if (data == null) {
                    ImportListener listener = importListenerWeakReference.get();
                    if(listener != null){
                        listener.onImportedData(false);
                    }
                    return;
                }
                Log.d(TAG,"run() after parse to objects");
                // Only the alias and description come from the server block; its project version
                // is not read here.
                if (data.getServer() != null) {
                    Server server = data.getServer();
                    networkConnection.setAlias(server.getAlias());
                    networkConnection.setDescription(server.getDesc());
                }
                // Cells are handled only inside this block, because their positions can be
                // resolved only through panels saved here.
                if (data.getPanels() != null) {
                    List<Panel> panelList = data.getPanels();
                    List<Cell> cellList = data.getCells();

                    Map<UUID, Long> panelIdDbMap = new HashMap<>();
                    // Each panel is saved as a fresh object with no id set, and the id returned by
                    // save is recorded against the panel's exported UUID.
                    for(Panel panel : panelList) {
                        pl.com.fenvovex.fhome.db.dao.Panel panelDb = new pl.com.fenvovex.fhome.db.dao.Panel();
                        panelDb.setColumnCountLandscape(panel.getColumnCountLandscape());
                        panelDb.setColumnCountPortrait(panel.getColumnCountPortrait());
                        panelDb.setIcon(panel.getIcon());
                        panelDb.setGridX(panel.getX());
                        panelDb.setGridY(panel.getY());
                        panelDb.setName(panel.getName());
                        panelDb.setNetworkConnectionId(networkConnection.getId());
                        long id = PanelService.instance().save(panelDb);
                        panelDb.setId(id);
                        panelIdDbMap.put(panel.getId(), id);
                    }
                    if (data.getCells() != null) {
                        for(Cell cell : cellList) {
                            // Cells are looked up by object id within this connection, never
                            // created. For example, objectId 17 with no matching row contributes
                            // nothing.
                            pl.com.fenvovex.fhome.db.dao.Cell cellDb = CellService.instance().getByObjectIdAndNetworkConnectionId(cell.getObjectId(), networkConnection.getId());
                            if (cellDb == null) {
                                continue;
                            }
                            cellDb.setName(cell.getName());
                            cellDb.setIcon(cell.getIcon());
                            // The exported alias goes back into displayName, mirroring Cell(dao),
                            // which reads displayName into alias.
                            cellDb.setDisplayName(cell.getAlias());
                            cellDb.update();
                            for (Position cp : cell.getPositionInPanel()) {
                                // A position whose UUID is not in this JSON's panel list is
                                // skipped.
                                Long idPanel = panelIdDbMap.get(cp.getPanelId());
                                if (idPanel == null) {
                                    continue;
                                }
                                // Called once per position, so a cell with both a portrait and a
                                // landscape position on one panel is added twice, once for each
                                // orientation.
                                PanelService.instance().addCell(idPanel, cellDb, cp.getOrientationObj());

                                // An existing position for the same cell, panel and orientation is
                                // reused and overwritten rather than added again.
                                CellPosition cellPosition = CellPositionService.instance().getCellPositionForCellAndPanel(cellDb.getId(), idPanel, cp.getOrientationObj());
                                if (cellPosition == null) {
                                    cellPosition = new CellPosition();
                                }
                                cellPosition.setCellId(cellDb.getId());
                                cellPosition.setPosition(cp.getX(), cp.getY(), cp.getOrientationObj());
                                cellPosition.setPanelId(idPanel);
                                CellPositionService.instance().save(cellPosition);
                            }
                        }
                    }
                }
                Log.d(TAG, "run() finish");
                ImportListener listener = importListenerWeakReference.get();
                if(listener != null){
                    listener.onImportedData(true);
                }
            } catch (Exception e) {
                ImportListener listener = importListenerWeakReference.get();
                if(listener != null){
                    listener.onImportedError(e);
                }
            }
        }

    }

    /**
     * Returns at once; s is the JSON text, and the outcome arrives through the listener.
     */
    public static void importData(NetworkConnection networkConnection, String s, ImportListener listener){
        ImportThread importThread = new ImportThread(networkConnection, s, listener);
        importThread.start();
    }

}
