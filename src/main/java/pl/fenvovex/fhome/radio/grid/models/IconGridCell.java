/*
 * Grid item of type ICON that holds an icon name and is neither draggable nor a drop target.
 */
package pl.fenvovex.fhome.radio.grid.models;

public class IconGridCell extends GridModel<String> {

  public IconGridCell(String iconName) {
    super(iconName, ViewType.ICON);
  }

  @Override
  public long getId() {
    // Equal names give equal ids; a null name gives 0.
    return getObject() != null ? getObject().hashCode() : 0;
  }

  public String getIconName() {
    return getObject();
  }

  @Override
  public boolean canDrop() {
    return false;
  }

  @Override
  public boolean isDraggable() {
    return false;
  }

}
