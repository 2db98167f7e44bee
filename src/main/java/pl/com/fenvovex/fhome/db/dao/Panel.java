package pl.com.fenvovex.fhome.db.dao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

import pl.com.fenvovex.fhome.db.customtype.Orientation;

/**
 * greenDAO entity for one panel of a connection. Its cells are linked through PanelCell and loaded
 * lazily through the attached session; refresh and update need that session too.
 */
public class Panel {

    private Long id;

    private String name;

    private String icon;

    /**
     * Place of the panel in the panel grid: column gridX, row gridY.
     */
    private Integer gridX;

    private Integer gridY;

    /**
     * Column count of the cell grid per orientation; null until chosen.
     */
    private Integer columnCountPortrait;

    private Integer columnCountLandscape;

    private Long networkConnectionId;

    /**
     * Id of the panel on the server, for panels imported from it; null for panels made in the app.
     */
    private String serverId;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient PanelDao myDao;

    private List<Cell> cells;

    public Panel() {
    }

    public Panel(Long id, String name, String icon, Integer gridX, Integer gridY, Integer columnCountPortrait,
            Integer columnCountLandscape, Long networkConnectionId, String serverId) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.gridX = gridX;
        this.gridY = gridY;
        this.columnCountPortrait = columnCountPortrait;
        this.columnCountLandscape = columnCountLandscape;
        this.networkConnectionId = networkConnectionId;
        this.serverId = serverId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getGridX() {
        return this.gridX;
    }

    public void setGridX(Integer gridX) {
        this.gridX = gridX;
    }

    public Integer getGridY() {
        return this.gridY;
    }

    public void setGridY(Integer gridY) {
        this.gridY = gridY;
    }

    public Integer getColumnCountPortrait() {
        return this.columnCountPortrait;
    }

    public void setColumnCountPortrait(Integer columnCountPortrait) {
        this.columnCountPortrait = columnCountPortrait;
    }

    public Integer getColumnCountLandscape() {
        return this.columnCountLandscape;
    }

    public void setColumnCountLandscape(Integer columnCountLandscape) {
        this.columnCountLandscape = columnCountLandscape;
    }

    /**
     * The landscape count for LANDSCAPE, otherwise the portrait count.
     */
    public Integer getColumnCount(Orientation orientation) {
        return orientation == Orientation.LANDSCAPE ? columnCountLandscape : columnCountPortrait;
    }

    public void setColumnCount(int columnCount, Orientation orientation) {
        if (orientation == Orientation.LANDSCAPE) {
            this.columnCountLandscape = columnCount;
        } else {
            this.columnCountPortrait = columnCount;
        }
    }

    public Long getNetworkConnectionId() {
        return this.networkConnectionId;
    }

    public void setNetworkConnectionId(Long networkConnectionId) {
        this.networkConnectionId = networkConnectionId;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Cell> getCells() {
        if (cells == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CellDao targetDao = daoSession.getCellDao();
            List<Cell> cellsNew = targetDao._queryPanel_Cells(id);
            synchronized (this) {
                if (cells == null) {
                    cells = cellsNew;
                }
            }
        }
        return cells;
    }

    /**
     * Replaces the cached list without writing to the database; the links live in PanelCell.
     */
    public void setCells(List<Cell> cells) {
        this.cells = cells;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetCells() {
        cells = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPanelDao() : null;
    }

    /**
     * Two panels are equal when their ids match, with null matching null, as cells are: the DAO
     * session is cleared often (PanelManager.refresh), so a panel read again must equal the one
     * held in a cache or list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Panel panel = (Panel) o;
        return id != null ? id.equals(panel.id) : panel.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
