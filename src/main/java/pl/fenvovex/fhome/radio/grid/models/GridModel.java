package pl.fenvovex.fhome.radio.grid.models;

/**
 * One item of a grid: the wrapped object, its view type, width in columns, color and alpha, and
 * the selection state (null when the item is not in selection mode).
 */
public abstract class GridModel<T> {

    private final T object;
    private final ViewType viewType;
    private int sizeW = 1;
    private int color;
    private int alpha = 255;
    private Boolean selected;

    public GridModel(T object, ViewType viewType) {
        this.object = object;
        this.viewType = viewType;
    }

    public abstract long getId();

    public abstract boolean canDrop();

    public abstract boolean isDraggable();

    public T getObject() {
        return object;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public int getSizeW() {
        return sizeW;
    }

    public void setSizeW(int sizeW) {
        this.sizeW = sizeW;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * Items are equal when they are of the same kind with the same id (a cell's or panel's id), so
     * a new model of a changed cell finds the one shown (DataProviderImpl.updateItem).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return getId() == ((GridModel<?>) o).getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getId());
    }

    /**
     * The value is the RecyclerView item view type.
     */
    public enum ViewType {
        CELL(0),
        EMPTY(1),
        EMPTY_PANEL(2),
        ICON(3),
        PANEL(4),
        TEXT(5);

        private final int value;

        ViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null when no type has this value.
         */
        public static ViewType valueOf(int value) {
            for (ViewType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
