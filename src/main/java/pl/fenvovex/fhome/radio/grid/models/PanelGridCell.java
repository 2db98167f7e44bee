/*
 * Grid item of type PANEL that wraps a stored Panel and accepts drops; its id is the panel's id,
 * or 0 when no panel is wrapped.
 */
package pl.fenvovex.fhome.radio.grid.models;

import pl.com.fenvovex.fhome.db.dao.Panel;

public class PanelGridCell extends GridModel<Panel> {

  public PanelGridCell(Panel panel) {
    super(panel, ViewType.PANEL);
  }

  @Override
  public boolean isDraggable() {
    // Only a panel that has a name can be dragged.
    return getObject() != null && getObject().getName() != null;
  }

  @Override
  public long getId() {
    return getObject() != null ? getObject().getId() : 0;
  }

  @Override
  public boolean canDrop() {
    return true;
  }
}
