/*
 * Stores and queries CellPosition rows, each keyed by cell id, panel id and orientation name,
 * through one shared instance. Lookups that take an orientation match all three keys, and when
 * several rows match they keep the last one in the list. checkCellsPositions fills gaps: it finds
 * the highest Y already used on a panel, then asks PanelService to save a default position for
 * each cell that lacks one. CellService passes a newly saved cell's positions to save.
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
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.CellPositionDao;
import pl.com.fenvovex.fhome.db.dao.Panel;

public class CellPositionService extends AbstractDaoService<CellPosition, Long> {
    private static final String TAG = "CellPositionService";
    /**
     * Eager singleton. The constructor is private, so instance() is the only way to reach it.
     */
    private static final CellPositionService INSTANCE = new CellPositionService();

    private CellPositionService() {
    }

    public static CellPositionService instance() {
        return INSTANCE;
    }


    public void save(Collection<CellPosition> cellPositions) {
        // Null or empty input only logs a warning, and nothing is written.
        if (CollectionUtils.isEmpty(cellPositions)) {
            Log.w(TAG, "save: entities are null or empty");
            return;
        }

        Log.d(TAG, String.format("saving cells positions [%s]", TextUtils.join(",", cellPositions)));
        // saveInTx writes every position in one transaction, inserting rows without a key and
        // updating the rest.
        getDao().saveInTx(cellPositions);
    }

    /**
     * Matches cell and panel in any orientation, so the list can hold one row per orientation.
     */
    public List<CellPosition> get(long cellId,long panelId) {
        return getDao().queryBuilder().where(
                CellPositionDao.Properties.CellId.eq(cellId),
                CellPositionDao.Properties.PanelId.eq(panelId)).list();
    }

    public List<CellPosition> getPositionsForPanel(long panelId, Orientation orientation) {
        return getDao().queryBuilder().where(CellPositionDao.Properties.PanelId.eq(panelId),
                CellPositionDao.Properties.Orientation.eq(orientation.name())
        ).list();
    }

    public void deletePositionsForPanel(long panelId, Orientation orientation) {
        getDao().queryBuilder().where(
                CellPositionDao.Properties.PanelId.eq(panelId),
                CellPositionDao.Properties.Orientation.eq(orientation.name())
        ).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
    }

    public CellPosition getCellPositionForCellAndPanel(long cellId, long panelId, Orientation orientation) {
        List<CellPosition> cellPositions = getDao().queryBuilder().where(CellPositionDao.Properties.CellId.eq(cellId),
                CellPositionDao.Properties.PanelId.eq(panelId),
                CellPositionDao.Properties.Orientation.eq(orientation.name())
        ).list();

        // When several rows match, the last in list order is returned; no match gives null.
        return cellPositions != null && cellPositions.size() > 0 ? cellPositions.get(cellPositions.size() - 1) : null;
    }

    public void deleteCellPositionForCellAndPanel(long cellId, long panelId, Orientation orientation) {
        getDao().queryBuilder().where(CellPositionDao.Properties.CellId.eq(cellId), CellPositionDao.Properties.PanelId.eq(panelId),
                CellPositionDao.Properties.Orientation.eq(orientation.name())
        ).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void deleteCellPositionForCell(long cellId) {
        getDao().queryBuilder().where(CellPositionDao.Properties.CellId.eq(cellId)).
                buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public int getPositionLinear(long cellId, long panelId, int columnCount, Orientation orientation) {
        Log.d(TAG, String.format("getPositionLinear(): cellId=%d, column=%d, orientation=%s", cellId, columnCount, orientation));

        List<CellPosition> cellPositions = getDao().queryBuilder().where(CellPositionDao.Properties.CellId.eq(cellId),
                CellPositionDao.Properties.PanelId.eq(panelId),
                CellPositionDao.Properties.Orientation.eq(orientation.name())
        ).list();
        // Same selection as getCellPositionForCellAndPanel: the last matching row, or null.
        CellPosition cellPosition = cellPositions != null && cellPositions.size() > 0 ? cellPositions.get(cellPositions.size() - 1) : null;

        int position = 0;
        if (cellPosition != null) {
            // Row-major index. For example, columnCount 4, y 2 and x 1 give 4*2 + 1 = 9. A missing
            // position yields 0, the same as a cell at x 0, y 0.
            position = (columnCount * cellPosition.getY() + cellPosition.getX());
        }

        return position;
    }

    @Override
    public AbstractDao<CellPosition, Long> getDao() {
        // Looked up from the application's DAO session on each call rather than held in a field.
        return DbApplication.daoSession().getCellPositionDao();
    }

    @Override
    public void updateDao() {
        // empty
    }

    // validate if every cell associated with panel has its position saved
    public void checkCellsPositions(Panel panel, int defaultY, Orientation orientation) {
        //find max value for position y in cell's position for current panel
        int maxy = defaultY;
        // maxy starts at defaultY, so it is never below defaultY even when the panel has no stored
        // positions.
        List<CellPosition> panelCellPositions = instance().getPositionsForPanel(panel.getId(), orientation);
        if (CollectionUtils.isNotEmpty(panelCellPositions)) {
            for (CellPosition cp : panelCellPositions) {
                if (cp.getY() > maxy) {
                    maxy = cp.getY();
                }
            }
        }
        // find cells without positions and add their default ones
        for (int r = 0; r < panel.getCells().size(); r++) {
            Cell cell = panel.getCells().get(r);
            // One query per cell, each keeping the last matching row for this panel and
            // orientation.
            CellPosition cellPosition = instance().getCellPositionForCellAndPanel(cell.getId(), panel.getId(), orientation);
            if (cellPosition == null) {
                // The cell at list index r gets row maxy + r; for example, maxy 3 and r 2 give Y
                // 5. Cells that already have a position are skipped but still use up their index.
                PanelService.instance().saveCellPosition(cell, panel, maxy + r, orientation);
            }
        }
    }
}
