/*
 * Keeps panels and their cells in step across four stores: the panel's cell list, each cell's
 * panel list, PanelCell join rows, and CellPosition grid slots kept per orientation. addCell
 * places a new cell in the next free grid slot after the last positioned cell, reading row by row.
 * copyCells clears stale target positions and then relies on addCells. moveCells runs copyCells
 * and then deleteCells on the source. A single shared instance is reached through instance(), and
 * both DAOs come from the application's DaoSession on each call.
 */
package pl.com.fenvovex.fhome.db.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.PredicateUtils;
import org.greenrobot.greendao.AbstractDao;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.dao.PanelCell;
import pl.com.fenvovex.fhome.db.dao.PanelCellDao;
import pl.com.fenvovex.fhome.db.dao.PanelDao;

/**
 *          Panels service
 *
 */

public class PanelService extends AbstractDaoService<Panel, Long> {

    private static final String TAG = PanelService.class.getSimpleName();

    /**
     * Eagerly built singleton; the private constructor means instance() is the only way to get a
     * PanelService.
     */
    private static final PanelService INSTANCE = new PanelService();

    private CellService cellService = CellService.instance();
    private CellPositionService mCellPositionService = CellPositionService.instance();

    private PanelService() {
    }

    public static PanelService instance() {
        return INSTANCE;
    }

    /**
     * Calls addCell once per cell. A cell is left out of the result when its panel is missing or
     * it is already linked to that panel, since addCell then returns null. The result list rejects
     * nulls, so the null check below is what keeps add from throwing.
     */
    public List<Cell> addCells(Long panelId, List<Cell> cells, Orientation orientation) {
        List<Cell> result = ListUtils.predicatedList(new ArrayList<Cell>(), PredicateUtils.notNullPredicate());

        for (Cell cell : cells) {
            Cell addedCell = addCell(panelId, cell, orientation);
            if (addedCell != null) {
                result.add(addedCell);
            }
        }
        return result;
    }

    /**
     * adds cell to panel WITHOUT CELLPOSITION
     */
    public void addCellWithoutCellPosition(Long panelId, Cell cell, Orientation orientation) {
        Panel panel = get(panelId);
        if (panel == null) {
            Log.e(TAG, String.format("Panel with id=%d not found", panelId));
            return;
        }
        // When the panel has no cells yet, the cell is saved first and the empty or null list is
        // replaced with a fresh one before the cell is appended.
        List<Cell> cells = panel.getCells();
        if (CollectionUtils.isEmpty(cells)) {
            cellService.save(cell);
            cells = new ArrayList<>();
        }
        cells.add(cell);
        panel.setCells(cells);
        Log.d(TAG, String.format("updating cells for panel with id=%d", panel.getId()));
        save(panel);

        List<Panel> panels = cell.getPanels();
        if (CollectionUtils.isEmpty(panels)) {
            panels = new ArrayList<>();
        }
        panels.add(panel);
        cell.setPanels(panels);

        cellService.save(cell);

        // Reloads the cell from the database before its id is copied into the PanelCell join row.
        cell.refresh();
        PanelCell panelCell = new PanelCell();
        panelCell.setPanelId(panelId);
        panelCell.setCellId(cell.getId());
        getPanelCellDao().save(panelCell);
    }

    public Cell addCell(final Long panelId, Cell cell, final Orientation orientation) {
        Panel panel = get(panelId);
        if (panel == null) {
            Log.e(TAG, String.format("Panel with id=%d not found", panelId));
            return null;
        }
        // Guards against linking the same cell to the same panel twice; the check relies on Panel
        // equality within the cell's panel list.
        if (cell.getPanels() != null && cell.getPanels().contains(panel)) {
            Log.e(TAG, String.format("cell contain panel with id=%d", panelId));
            return null;
        }

        List<Cell> cells;
        cells = panel.getCells();
        // Saving here gives a new cell its id before cell.getId() is used for the position lookup
        // below; the save only happens when the panel's list is empty.
        if (CollectionUtils.isEmpty(cells)) {
            cellService.save(cell);
            cells = new ArrayList<>();
        }
        CellPosition cellPosition = mCellPositionService.getCellPositionForCellAndPanel(cell.getId(), panelId, orientation);
        if (cellPosition == null) {
            cellPosition = new CellPosition();
        }
        cellPosition.setCellId(cell.getId());
        cellPosition.setPanelId(panelId);
        cellPosition.setOrientation(orientation);

        // Sorts the existing cells by row (y) and then by column (x) in this orientation, and
        // cells with no position sort last. Each comparison runs two position lookups, so sorting
        // costs about 2·n·log n lookups.
        Collections.sort(cells, new Comparator<Cell>() {
            @Override
            public int compare(Cell cell, Cell compareCell) {
                CellPosition cellPosition1 = CellPositionService.instance().getCellPositionForCellAndPanel(cell.getId(), panelId, orientation);
                CellPosition cellPosition2 = CellPositionService.instance().getCellPositionForCellAndPanel(compareCell.getId(), panelId, orientation);

                if (cell == null || cellPosition1 == null) {
                    return (compareCell == null || cellPosition2 == null) ? 0 : 1;
                } else if (compareCell == null || cellPosition2 == null) {
                    return -1;
                } else {
                    int compare = Double.compare(cellPosition1.getY(), cellPosition2.getY());
                    if (compare == 0) {
                        return Double.compare(cellPosition1.getX(), cellPosition2.getX());
                    } else {
                        return compare;
                    }
                }
            }
        });

        // The new slot comes right after the last sorted cell. Example with 4 columns: if the last
        // cell is at x=3, y=1, then x becomes 4, which is at least 4, so the slot wraps to x=0,
        // y=2. With no cells, a zero or null column count, or no position on the last cell, the
        // slot is (0,0).
        int x = 0;
        int y = 0;
        final int columnCount = panel.getColumnCount(orientation) != null ? panel.getColumnCount(orientation) : 0;
        if (cells.size() > 0 && columnCount > 0) {
            CellPosition cellPosition1 = mCellPositionService.getCellPositionForCellAndPanel(cells.get(cells.size() - 1).getId(), panelId, orientation);
            if (cellPosition1 != null) {
                x = cellPosition1.getX() + 1;
                y = cellPosition1.getY();
            }
            if (x >= columnCount) {
                x = 0;
                y++;
            }
        }
        Log.d(TAG, "add cell position: x: " + x + ", y: " + y);
        cellPosition.setPosition(x, y, orientation);

        mCellPositionService.save(cellPosition);

        // The cell is appended after the sort and the slot search, so it never affects its own
        // placement.
        cells.add(cell);
        panel.setCells(cells);
        Log.d(TAG, String.format("updating cells for panel with id=%d", panel.getId()));
        save(panel);

        List<Panel> panels = cell.getPanels();
        if (CollectionUtils.isEmpty(panels)) {
            panels = new ArrayList<>();
        }
        panels.add(panel);
        cell.setPanels(panels);

        cellService.save(cell);

        // The join row is written in addition to the in-memory lists on both entities.
        PanelCell panelCell = new PanelCell();
        panelCell.setPanelId(panelId);
        panelCell.setCellId(cell.getId());
        getPanelCellDao().save(panelCell);
        return cell;
    }

    /**
     * Positions in both orientations are dropped so re-added cells get fresh slots on the target;
     * a cell already on the target keeps its place there. Returns true even when addCells skips
     * cells already on the target.
     */
    public boolean copyCells(Long targetPanelId, List<Cell> cells, Orientation orientation) {
        Panel targetPanel = get(targetPanelId);
        if (targetPanel == null) {
            Log.e(TAG, "copyCells: target panel is null");
            return false;
        }
        CellPositionService instance = CellPositionService.instance();
        for (Cell cell : cells) {
            if (cell.getPanels() != null && cell.getPanels().contains(targetPanel)) {
                continue;
            }
            instance.deleteCellPositionForCellAndPanel(cell.getId(), targetPanelId, Orientation.PORTRAIT);
            instance.deleteCellPositionForCellAndPanel(cell.getId(), targetPanelId, Orientation.LANDSCAPE);
        }

        addCells(targetPanelId, cells, orientation);
        return true;
    }

    /**
     * The position is a flat index read row by row. With 4 columns, position 10 gives row 2,
     * column 2. A null column count throws NullPointerException on unboxing, and zero throws
     * ArithmeticException.
     */
    public CellPosition saveCellPosition(Cell cell, Panel panel, int position, Orientation orientation) {
        final int columnCount = panel.getColumnCount(orientation);
        final int row = position / columnCount;
        final int column = position % columnCount;

        CellPosition cellPosition = new CellPosition();
        cellPosition.setCellId(cell.getId());
        cellPosition.setPanelId(panel.getId());
        cellPosition.setPosition(column, row, orientation);

        CellPositionService.instance().save(cellPosition);
        return cellPosition;
    }

    /**
     * Uses the panel's current cell count as the next flat index. With 5 cells and 3 columns, the
     * new slot is row 1, column 2. If the cell is already in the list, it is counted too.
     */
    public CellPosition saveCellPosition(Cell cell, Panel panel, Orientation orientation) {
        if (panel.getColumnCount(orientation) == null) {
            Log.e(TAG, "saveCellPosition() panel.getColumnCount(orientation) == null");
            return null;
        }
        List<Cell> cells = panel.getCells();
        int size = 0;
        if (cells != null) {
            size = cells.size();
        }
        final int columnCount = panel.getColumnCount(orientation);
        final int row = size / columnCount;
        final int column = size % columnCount;

        CellPosition cellPosition = new CellPosition();
        cellPosition.setCellId(cell.getId());
        cellPosition.setPanelId(panel.getId());
        cellPosition.setPosition(column, row, orientation);

        CellPositionService.instance().save(cellPosition);
        return cellPosition;
    }

    /**
     * A move is a copy followed by a delete. When the target panel is missing, copyCells returns
     * false and the source is left untouched. On the source, only positions in the given
     * orientation are removed.
     */
    public void moveCells(Long fromPanelId, Long toPanelId, List<Cell> cells, Orientation orientation) {
        boolean copySuccess = copyCells(toPanelId, cells, orientation);
        if (!copySuccess) {
            Log.e(TAG, "moveCells: can't copy cells between source and target");
            return;
        }

        deleteCells(fromPanelId, cells, orientation);

    }

    public boolean deleteCells(Long panelId, List<Cell> cells, Orientation orientation) {
        Panel panel = get(panelId);
        if (panel == null) {
            Log.e(TAG, "copyCells: target panel is null");
            return false;
        }
        // For each cell, deletes its join rows for this panel and its position in the given
        // orientation only. A position saved for the other orientation stays.
        for (Cell cell : cells) {
            List<PanelCell> list = getPanelCellDao().queryBuilder().
                    where(PanelCellDao.Properties.CellId.eq(cell.getId()),
                          PanelCellDao.Properties.PanelId.eq(panelId))
                   .list();
            getPanelCellDao().deleteInTx(list);
            CellPositionService.instance().deleteCellPositionForCellAndPanel(cell.getId(), panelId, orientation);
        }
        // removeAll matches cells by equality. The panel is saved only when its cached list is
        // non-empty.
        List<Cell> panelCellList = panel.getCells();
        if (CollectionUtils.isNotEmpty(panelCellList)){
            panelCellList.removeAll(cells);
            panel.setCells(panelCellList);
            save(panel);

        }

        // Returns true whenever the panel exists, even if none of the cells were on it.
        return true;
    }


    @Override
    public AbstractDao<Panel, Long> getDao() {
        return DbApplication.daoSession().getPanelDao();
    }

    public PanelCellDao getPanelCellDao() {
        return DbApplication.daoSession().getPanelCellDao();
    }

    @Override
    public void updateDao() {

    }

    /**
     * resetCells drops the panel's cached to-many list, so the getCells call below reloads the
     * cells from the database before they are deleted. The panel row itself is removed last.
     */
    @Override
    public void delete(Panel panel) {
        if (CollectionUtils.isNotEmpty(panel.getCells())) {
            panel.resetCells();
            cellService.delete(panel.getCells());
        }
        super.delete(panel);
    }

    public Panel getByServerIdAndConnection(final String serverId, final NetworkConnection connection)
    {
        // unique() returns null when nothing matches and throws when more than one panel has this
        // server id on the same connection.
        return getDao().queryBuilder().where(PanelDao.Properties.ServerId.eq(serverId), PanelDao.Properties.NetworkConnectionId.eq(connection.getId())).unique();
    }

    public List<Panel> getAllServerPanels()
    {
        return getDao().queryBuilder().where(PanelDao.Properties.ServerId.isNotNull()).list();
    }

    /**
     * Unbinds the current cells first, then drops the cached list and reloads the panel so that
     * later reads reflect the database.
     */
    public void resetCells(final Panel panel) {
        cellService.unbindFromPanel(panel.getCells());
        panel.resetCells();
        panel.refresh();
    }

    /**
     * Deletes every panel in one transaction. Unlike delete(Panel), it does not delete the panels'
     * cells.
     */
    public void delete(final Collection<Panel> collection) {
        getDao().deleteInTx(collection);
    }
}
