/*
 * Fixed-width text grid item of type TEXT that carries its alpha, text colour and a description,
 * and is neither draggable nor a drop target.
 */
package pl.fenvovex.fhome.radio.grid.models;

public class TextGridCell extends GridModel<String> {

  private String description;

  public TextGridCell(int sizeWidth, String text, String description, int alpha, int textColor) {
    super(text, ViewType.TEXT);
    setAlpha(alpha);
    setColor(textColor);
    setSizeW(sizeWidth);
    this.description = description;
  }

  @Override
  public long getId() {
    // The text must not be null, since its hash code is the id; equal texts share an id.
    return getObject().hashCode();
  }

  public String getDescription() {
    return description;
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
