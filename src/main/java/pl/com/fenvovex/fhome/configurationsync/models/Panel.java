/*
 * Exported form of a panel: name, icon, grid position and column counts for each orientation, plus
 * a UUID that identifies it inside one export. The UUID is generated randomly in the constructor
 * and is final. It links positions to panels within a single JSON document but does not match
 * across exports. Boxed Integer fields keep null database values as null.
 */
package pl.com.fenvovex.fhome.configurationsync.models;

import java.util.UUID;

public class Panel {

    /**
     * Position.panelId points here, and ImportData maps this value to the newly saved panel's
     * database id.
     */
    private final UUID id;
    private String name;
    private String icon;
    private Integer x;
    private Integer y;
    private Integer columnCountLandscape;
    private Integer columnCountPortrait;

    public Panel(pl.com.fenvovex.fhome.db.dao.Panel panel) {
        this.id = UUID.randomUUID();
        this.name = panel.getName();
        this.icon = panel.getIcon();
        this.x = panel.getGridX();
        this.y = panel.getGridY();
        this.columnCountLandscape = panel.getColumnCountLandscape();
        this.columnCountPortrait = panel.getColumnCountPortrait();
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getColumnCountPortrait() {
        return columnCountPortrait;
    }

    public void setColumnCountPortrait(int columnCountPortrait) {
        this.columnCountPortrait = columnCountPortrait;
    }

    public Integer getColumnCountLandscape() {
        return columnCountLandscape;
    }

    public void setColumnCountLandscape(int columnCountLandscape) {
        this.columnCountLandscape = columnCountLandscape;
    }
}
