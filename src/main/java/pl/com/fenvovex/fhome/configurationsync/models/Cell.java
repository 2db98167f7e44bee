/*
 * Holds one cell's exported form: name, object id, display alias, icon and its positions on
 * exported panels. The database constructor fills it for export and normalizes the icon name, and
 * ExportData then adds positions one at a time. ImportData reads the same fields back after Gson
 * builds the object from JSON.
 */
package pl.com.fenvovex.fhome.configurationsync.models;

import java.util.ArrayList;
import java.util.List;

public class Cell {

    private String name;
    /**
     * ImportData uses this key to find the matching database cell within a connection.
     */
    private Long objectId;
    private String alias;
    private String icon;
    private List<Position> positionInPanel;

    public Cell(pl.com.fenvovex.fhome.db.dao.Cell cell) {
        // Falls back to the original name when no custom name is set.
        this.name = cell.getName() == null ? cell.getOriginalName() : cell.getName();
        this.objectId = cell.getObjectId();
        this.alias = cell.getDisplayName();
        this.icon = cell.getIcon();
        // icons without a color variant are exported as white cell icons
        if(this.icon != null && !this.icon.contains("_white") && !this.icon.contains("_blue") && !this.icon.contains("_yellow") && !this.icon.contains("_pink") && !this.icon.contains("icon_panel")) {
            this.icon = this.icon + "_white";
            this.icon = this.icon.replace("icon_", "icon_cell_");
        }
        positionInPanel = new ArrayList<>();
    }

    /**
     * Leaves positionInPanel null. addPosition and getPositionCount cope with that, but
     * getPositionInPanel returns null until a position is added.
     */
    public Cell(String name, Long id, String alias, String icon) {
        this.name = name;
        this.objectId = id;
        this.alias = alias;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void addPosition(Position position) {
        if (positionInPanel == null) {
            positionInPanel = new ArrayList<>();
        }
        positionInPanel.add(position);
    }

    public int getPositionCount(){
        return positionInPanel != null ? positionInPanel.size() : 0;
    }

    public List<Position> getPositionInPanel() {
        return positionInPanel;
    }

    @Override
    public String toString() {
        return "Cell{" +
                "name='" + name + '\'' +
                ", objectId=" + objectId +
                ", alias='" + alias + '\'' +
                ", icon='" + icon + '\'' +
                ", positionInPanel=" + positionInPanel +
                '}';
    }
}
