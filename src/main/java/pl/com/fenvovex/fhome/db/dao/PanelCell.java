package pl.com.fenvovex.fhome.db.dao;

/**
 * greenDAO join entity: one row links one cell to one panel. Panel.getCells and Cell.getPanels
 * are resolved through this table.
 */
public class PanelCell {

    private Long id;
    private Long panelId;
    private Long cellId;

    public PanelCell() {
    }

    public PanelCell(Long id, Long panelId, Long cellId) {
        this.id = id;
        this.panelId = panelId;
        this.cellId = cellId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPanelId() {
        return this.panelId;
    }

    public void setPanelId(Long panelId) {
        this.panelId = panelId;
    }

    public Long getCellId() {
        return this.cellId;
    }

    public void setCellId(Long cellId) {
        this.cellId = cellId;
    }
}
