package pl.com.fenvovex.fhome.configurationsync.models;

import java.util.List;

/**
 * Root of the exported configuration: the server, its panels and the cells placed on them.
 */
public class Data {

    private Server server;
    private List<Panel> panels;
    private List<Cell> cells;

    public Data(Server server, List<Panel> panels, List<Cell> cells) {
        this.server = server;
        this.panels = panels;
        this.cells = cells;
    }

    public Server getServer() {
        return server;
    }

    public List<Panel> getPanels() {
        return panels;
    }

    public List<Cell> getCells() {
        return cells;
    }
}
