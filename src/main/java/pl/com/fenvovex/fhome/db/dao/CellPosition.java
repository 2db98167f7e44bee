/*
 * Plain greenDAO entity for one placement of a cell: the ids of the cell and the panel it links,
 * its column and row, and the orientation it applies to. CellPositionDao builds it from a cursor
 * through the six-argument constructor and reads it back through the getters when binding
 * statements.
 */
package pl.com.fenvovex.fhome.db.dao;

import pl.com.fenvovex.fhome.db.customtype.Orientation;

/**
 * greenDAO entity for where one cell sits on one panel in one orientation: column x and row y.
 */
public class CellPosition {

    /**
     * Null until the row is inserted; CellPositionDao.updateKeyAfterInsert then sets the row id,
     * and hasKey treats a null id as not yet stored.
     */
    private Long id;
    private Long cellId;
    private Long panelId;
    private Integer x;
    private Integer y;
    private Orientation orientation;

    public CellPosition() {
    }

    public CellPosition(Long id, Long cellId, Long panelId, Integer x, Integer y, Orientation orientation) {
        this.id = id;
        this.cellId = cellId;
        this.panelId = panelId;
        this.x = x;
        this.y = y;
        this.orientation = orientation;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCellId() {
        return this.cellId;
    }

    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }

    public Long getPanelId() {
        return this.panelId;
    }

    public void setPanelId(Long panelId) {
        this.panelId = panelId;
    }

    public Integer getX() {
        return this.x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return this.y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Sets column, row and orientation together.
     */
    public void setPosition(int x, int y, Orientation orientation) {
        // The int arguments are boxed into the Integer fields, so this call cannot leave x or y
        // null.
        this.x = x;
        this.y = y;
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "CellPosition{" +
                "id=" + id +
                ", cellId=" + cellId +
                ", panelId=" + panelId +
                ", x=" + x +
                ", y=" + y +
                ", orientation=" + orientation +
                '}';
    }
}
