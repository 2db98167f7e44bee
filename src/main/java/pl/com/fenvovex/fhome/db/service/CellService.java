/*
 * Manages Cell rows through one shared instance and adds rules on top of the generic DAO
 * operations. A new cell (null id) is rejected when a cell with the same objectId and network
 * connection id already exists. Otherwise it is saved, and any positions given receive its new id
 * and the device's current orientation before CellPositionService stores them. Deleting a cell
 * first deletes its related panels through PanelService, and deleting by objectId clears the
 * cell's positions before removing the row.
 */
package pl.com.fenvovex.fhome.db.service;

import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.greendao.AbstractDao;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellDao;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.util.ConfigurationUtils;

public class CellService extends AbstractDaoService<Cell, Long> {
    private static final String TAG = "CellService";
    private static final CellService INSTANCE = new CellService();

    public static CellService instance() {
        return INSTANCE;
    }

    /**
     * Saves a cell entity into database. Validation: if the cell is new and a cell with the same objectId
     * and network connection already exists, the save is aborted and null is returned
     *
     * @param cell entity to save to database
     * @return entity's id
     */
    @Override
    public Long save(Cell cell) {
        // Passes no positions, so the positions branch only logs a warning.
        return save(cell, null);
    }

    /**
     * Saves a cell entity into database. Validation: if the cell is new and a cell with the same objectId
     * and network connection already exists, the save is aborted and null is returned
     *
     * @param cell entity to save to database
     * @return entity's id
     */
    public Long save(Cell cell, Collection<CellPosition> cellPositions) {

        // Only new entities are checked. A cell that already has an id skips the duplicate check
        // and is inserted or replaced by that id.
        if (cell.getId() == null) {
            Cell savedEntity = getByObjectIdAndNetworkConnectionId(cell.getObjectId(), cell.getNetworkConnectionId());
            if (savedEntity != null) {
                Log.w(TAG, String.format("cell with objectId %d already exists. Save aborted", cell.getObjectId()));
                // Callers get null instead of an id and must handle that return.
                return null;

            }
        }

        Log.d(TAG, String.format("saving cell [%s]", cell));
        // The returned row id is then written into every position below.
        long id = super.save(cell);

        // save all cell poistions into database
        if (CollectionUtils.isNotEmpty(cellPositions)) {
            // set current orientation
            for (CellPosition cellPosition : cellPositions) {
                cellPosition.setCellId(id);
                // The orientation comes from the current device configuration and overwrites any
                // value already set on the positions.
                cellPosition.setOrientation(getCurrentOrientation());
            }

            CellPositionService.instance().save(cellPositions);
        } else {
            Log.w(TAG, String.format("CellPositions for cell (id=%d) are empty", id));
        }

        return id;
    }

    private Orientation getCurrentOrientation() {
        return ConfigurationUtils.getCurrentOrientation(DbApplication.context());
    }

    public void save(List<Cell> cells) {
        Log.d(TAG, String.format("saving cells [%s]", TextUtils.join(",", cells)));

        for (Cell cell : cells) {
            // Each cell goes through the single-cell save, so new duplicates are skipped one by
            // one and the returned ids are dropped.
            save(cell);
        }
    }

    public Cell updateIcon(Long cell_id, String imageFileName) {
        Cell cell = get(cell_id);
        // An unknown id logs an error and returns null without writing anything.
        if (cell == null) {
            Log.e(TAG, String.format("updateIcon: cell with id=%d not found",cell_id));
            return null;
        }

        Log.d(TAG,String.format("setting icon %s for cell with id=%d",imageFileName,cell_id));
        cell.setIcon(imageFileName);
        // load returns an entity attached to the session, which lets update() write the new icon
        // directly.
        cell.update();
        return cell;
     }


    @Override
    public void delete(Cell cell) {
        // reset cached panels relation and delete the cell's panels
        if (CollectionUtils.isNotEmpty(cell.getPanels())) {
            // resetPanels drops the cached to-many list, so the getPanels call after it reloads
            // the panels from the database before they are deleted.
            cell.resetPanels();
            PanelService.instance().delete(cell.getPanels());
        }

        super.delete(cell);
    }

    public void deleteByObjectIdAndNetworkConnection(Long objectId, NetworkConnection networkConnection) {
        if (objectId != null && networkConnection != null) {
            Cell cellToDelete = getByObjectIdAndNetworkConnectionId(objectId,networkConnection.getId());
            if (cellToDelete != null) {
                // Positions are removed by the cell's row id before the cell rows themselves are
                // deleted.
                CellPositionService.instance().deleteCellPositionForCell(cellToDelete.getId());
            }

            // This delete runs even when no cell was found, and then it removes nothing.
            getDao().queryBuilder().where(CellDao.Properties.ObjectId.eq(objectId),
                    CellDao.Properties.NetworkConnectionId.eq(networkConnection.getId())).buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        }else{
            Log.d(TAG,"deleteByObjectIdAndNetworkConnection() objectId or networkConnection is null");
        }
    }

    public Cell getByObjectIdAndNetworkConnectionId(Long objectId, Long networkConnectionId) {
        if (objectId != null && networkConnectionId != null) {
            // unique() throws if more than one row matches; save keeps new duplicates from being
            // inserted.
            return getDao().queryBuilder().where(
                    CellDao.Properties.ObjectId.eq(objectId),
                    CellDao.Properties.NetworkConnectionId.eq(networkConnectionId)).unique();
        }

        return null;
    }

    public List<Cell> getByNetworkConnectionId(Long networkConnectionId) {
        if (networkConnectionId == null) {
            // A null id returns null rather than an empty list.
            return null;
        }

        return getDao().queryBuilder().where(CellDao.Properties.NetworkConnectionId.eq(networkConnectionId)).list();
    }


    public void delete(Collection<Cell> cells) {
        if (CollectionUtils.isEmpty(cells)) {
            return;
        }

        for(Cell c : cells){
            // Each cell goes through the overriding delete, so its panels are deleted too.
            delete(c);
        }
    }

    @Override
    public AbstractDao<Cell, Long> getDao() {
        return DbApplication.daoSession().getCellDao();
    }

    @Override
    public void updateDao() {
        // empty
    }

    /**
     * For each cell, drops its positions and cached panel list and reloads its fields, then saves
     * them all through save(List). Cells with ids bypass the duplicate check.
     */
    public void unbindFromPanel(List<Cell> cellsToDelete) {
        for (Cell cell: cellsToDelete ) {
            CellPositionService.instance().deleteCellPositionForCell(cell.getId());

            cell.resetPanels();
            // refresh reloads the entity's fields from the database, discarding any unsaved
            // changes made to it.
            cell.refresh();
        }

        save(cellsToDelete);
    }
}
