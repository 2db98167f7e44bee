/*
 * Turns one network connection's panels, and the cells placed on them, into a JSON string on a
 * background thread and hands that string to a listener. export starts an ExportThread, which
 * builds a Server header and gives each database panel a fresh UUID. It then walks every cell and
 * attaches the cell's stored positions on those panels, keyed by that UUID. The resulting Data
 * object is written by Gson, with UuidTypeAdapter handling UUID fields, and the listener gets the
 * JSON back together with the Source it was given.
 */
package pl.com.fenvovex.fhome.configurationsync;

import android.util.LongSparseArray;

import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.com.fenvovex.fhome.configurationsync.models.Cell;
import pl.com.fenvovex.fhome.configurationsync.models.Data;
import pl.com.fenvovex.fhome.configurationsync.models.Panel;
import pl.com.fenvovex.fhome.configurationsync.models.Position;
import pl.com.fenvovex.fhome.configurationsync.models.Server;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.CellPositionService;

public class ExportData {

    public enum Source {
        FILE,
        SERVER
    }

    public interface ExportListener {
        void onExportFinished(String json, Source source);
    }

    /**
     * The listener is held only weakly, so a listener that is garbage collected before the export
     * ends gets no callback; when the callback does happen, it runs on this worker thread, not the
     * caller's.
     */
    private static class ExportThread extends Thread {

        private NetworkConnection networkConnection;
        private WeakReference<ExportListener> listenerWeakReference;
        private Source mSource = Source.SERVER;

        public ExportThread(NetworkConnection networkConnection, ExportListener listener, Source source) {
            this.networkConnection = networkConnection;
            this.listenerWeakReference = new WeakReference<>(listener);
            this.mSource = source;
        }

        @Override
        public void run() {
            super.run();

            // A null connection still reports back, with null JSON, so the caller learns that
            // nothing was produced.
            if(networkConnection == null){
                ExportListener listener = listenerWeakReference.get();
                if(listener != null){
                    listener.onExportFinished(null, mSource);
                }
                return;
            }

            Server server = new Server(networkConnection.getAlias(), networkConnection.getDescription(), networkConnection.getProjectVersion());
            List<Panel> panelList = new ArrayList<>();
            List<pl.com.fenvovex.fhome.db.dao.Panel> panelsForNetwork = networkConnection.getPanels();
            // database panel id -> exported panel UUID
            LongSparseArray<UUID> panelIdArray = new LongSparseArray<>();
            // Panel's constructor picks a random UUID, so the same database panel gets a different
            // id in each export. Positions below refer to panels only through this map.
            for(pl.com.fenvovex.fhome.db.dao.Panel p : panelsForNetwork){
                Panel panel = new Panel(p);
                panelList.add(panel);
                panelIdArray.append(p.getId(), panel.getId());
            }
            List<pl.com.fenvovex.fhome.db.dao.Cell> cellList = networkConnection.getCells();
            List<Cell> cells = new ArrayList<>();
            for(pl.com.fenvovex.fhome.db.dao.Cell c : cellList){
                Cell cell = new Cell(c);
                for(pl.com.fenvovex.fhome.db.dao.Panel p : c.getPanels()){
                    UUID panelUUID = panelIdArray.get(p.getId());
                    // A panel linked to the cell but not listed for this connection has no entry
                    // in the map, so the cell's positions on that panel are left out.
                    if(panelUUID != null){
                        List<CellPosition> cellPositions = CellPositionService.instance().get(c.getId(), p.getId());
                        for(CellPosition cellPosition : cellPositions){
                            Position position = new Position(cellPosition, panelUUID);
                            cell.addPosition(position);
                        }
                    }
                }
                // A cell with no exported position is dropped entirely, for example a cell linked
                // only to panels of other connections.
                if(cell.getPositionCount() > 0) {
                    cells.add(cell);
                }
            }
            Data data = new Data(server, panelList, cells);
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(UUID.class, new UuidTypeAdapter());
            String json = gsonBuilder.create().toJson(data);
            ExportListener listener = listenerWeakReference.get();
            if(listener != null){
                listener.onExportFinished(json, mSource);
            }
        }


    }

    /**
     * Returns at once; the result arrives later through listener.onExportFinished, with the source
     * passed back unchanged.
     */
    public static void export(NetworkConnection networkConnection, ExportListener listener, Source source){
        ExportThread exportThread = new ExportThread(networkConnection, listener, source);
        exportThread.start();
    }

}
