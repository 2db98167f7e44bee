/*
 * Wraps a stored Cell as a draggable grid item of type CELL that accepts drops and also keeps the
 * id of the panel it belongs to.
 */
package pl.fenvovex.fhome.radio.grid.models;

import pl.com.fenvovex.fhome.db.dao.Cell;

public class CellGridCell extends GridModel<Cell> {

  private Long panelId;

  public CellGridCell(Cell cell, Long panelId) {
    super(cell, ViewType.CELL);
    this.panelId = panelId;
  }

  public Long getPanelId() {
    return panelId;
  }

  @Override
  public long getId() {
    // Reports 0 when no cell is wrapped.
    return getObject() != null ? getObject().getId() : 0;
  }

  @Override
  public boolean canDrop() {
    return true;
  }

  @Override
  public boolean isDraggable() {
    return true;
  }

}
