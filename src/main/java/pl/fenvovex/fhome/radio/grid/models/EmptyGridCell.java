/*
 * Placeholder grid item of type EMPTY that holds no object and is never draggable; it accepts
 * drops unless the five-argument constructor turns that off.
 */
package pl.fenvovex.fhome.radio.grid.models;

public class EmptyGridCell extends GridModel {

  private long mId;
  private boolean mCanDrop = true;

  public EmptyGridCell(long id) {
    super(null, ViewType.EMPTY);
    mId = id;
  }

  public EmptyGridCell(long id, Integer color) {
    super(null, ViewType.EMPTY);
    mId = id;
    setColor(color);
    setAlpha(0);
  }

  public EmptyGridCell(long id, Integer alpha, Integer color, int sizeWidth, boolean canDrop) {
    super(null, ViewType.EMPTY);
    mId = id;
    setAlpha(alpha);
    setColor(color);
    setSizeW(sizeWidth);
    mCanDrop = canDrop;
  }

  @Override
  public boolean canDrop() {
    return mCanDrop;
  }

  @Override
  public long getId() {
    // Positive ids are negated, so the result is never positive: 5 gives -5, while -5 and 0 pass
    // unchanged, which gives 5 and -5 the same id.
    return mId > 0 ? -mId : mId;
  }

  @Override
  public boolean isDraggable() {
    return false;
  }
}
