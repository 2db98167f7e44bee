/*
 * Robolectric tests of the panel editor's configuration export and import against a web-socket
 * server run through EditorRun. Each test builds panels and cells through the editor and
 * PanelManager, then triggers a menu action and polls until the asynchronous work lands. It then
 * checks either the JSON the app wrote (a file, or the server's stored copy) or the panels, cells
 * and positions an import left behind. The run field is shared by the setup helper, the tests and
 * tearDown. The JSON helpers find panels by name and cells by objectId, and configuration builds
 * the JSON an import reads.
 */
package pl.fenvovex.fhome.radio.grid;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenvovex.fhomeradio.common.utils.Constant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;

import static org.junit.Assert.assertEquals;
import static pl.fenvovex.fhome.radio.grid.EditorPanelsTest.cell;
import static pl.fenvovex.fhome.radio.grid.EditorPanelsTest.cellsOf;
import static pl.fenvovex.fhome.radio.grid.EditorPanelsTest.panel;
import static pl.fenvovex.fhome.radio.grid.EditorPanelsTest.panelNames;

/**
 * Configuration export and import from the panel editor's menu against the stand-in
 * of a web-socket server (2.5.2), whose cells 101-104 and 201-205 the app knows from its start.
 * The user has made two panels: "Kitchen" (3 columns: Ceiling light 101, Dimmer 102) and "Hall"
 * (2 columns: Outdoor temperature 201).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationSyncTest {

    /**
     * Set by whichever setup a test uses; it stays null if a test fails before creating one, hence
     * the check in tearDown.
     */
    private EditorRun run;

    @After
    public void tearDown() {
        if (run != null) {
            // Closing after every test releases the server and app run, so each test starts from
            // its own.
            run.close();
        }
    }

    /**
     * Builds the shared starting state; the wait for all nine server cells (101-104, 201-205)
     * comes before any cell is placed, because those cells come from the server.
     */
    private EditorPanelGridActivity editorWithPanels() throws Exception {
        run = EditorRun.webSocketServer();
        run.saveConnection(false);
        EditorPanelGridActivity editor = run.openEditor();
        EditorRun.waitFor("the server's cells", () -> CellService.instance().getAll().size() == 9, 30000);
        EditorPanelsTest.addPanel(editor, "Kitchen", 3);
        EditorPanelsTest.addPanel(editor, "Hall", 2);
        PanelManager panelManager = EditorApplication.getPanelManager();
        // Cells fill a panel in the order added: 101 lands at 0,0 and 102 at 1,0 on Kitchen's
        // three columns, and 201 at 0,0 on Hall, the positions the export tests expect.
        panelManager.addCellToPanel(cell(101), panel("Kitchen"));
        panelManager.addCellToPanel(cell(102), panel("Kitchen"));
        panelManager.addCellToPanel(cell(201), panel("Hall"));
        return editor;
    }

    /** The configuration is written to a .fhr file in the FHR folder: panels, and cells by objectId with positions. */
    @Test
    public void exportToFile() throws Exception {
        EditorPanelGridActivity editor = editorWithPanels();

        EditorRun.menu(editor, R.id.menuEditorExportFile);
        // Export is asynchronous, so this polls up to 30 s for exactly one file;
        // configurationFiles gives an empty list until the folder exists.
        EditorRun.waitFor("the file", () -> configurationFiles(editor).size() == 1, 30000);

        // Reads the single file found and parses it as a JSON object.
        JsonObject data = JsonParser.parseString(FileUtils.readFileToString(configurationFiles(editor).iterator().next(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject kitchen = named(data.getAsJsonArray("panels"), "Kitchen");
        JsonObject hall = named(data.getAsJsonArray("panels"), "Hall");
        assertEquals(3, kitchen.get("columnCountPortrait").getAsInt());
        assertEquals(2, hall.get("columnCountPortrait").getAsInt());
        // Only the three placed cells are expected, though nine cells are known to the app.
        assertEquals(3, data.getAsJsonArray("cells").size());
        // Positions are matched by the panel's exported id, so the same objectId can be checked on
        // more than one panel.
        assertPosition(data, 101, kitchen, "0,0,PORTRAIT");
        assertPosition(data, 102, kitchen, "1,0,PORTRAIT");
        assertPosition(data, 201, hall, "0,0,PORTRAIT");
    }

    /** The configuration goes to the server (set_user_config), which keeps it. */
    @Test
    public void exportToServer() throws Exception {
        EditorPanelGridActivity editor = editorWithPanels();

        EditorRun.menu(editor, R.id.menuEditorExportServer);
        // userConfig stays null until the server has received a configuration.
        EditorRun.waitFor("the server's copy", () -> run.server.userConfig() != null, 30000);

        JsonObject data = JsonParser.parseString(run.server.userConfig()).getAsJsonObject();
        assertPosition(data, 102, named(data.getAsJsonArray("panels"), "Kitchen"), "1,0,PORTRAIT");
        assertPosition(data, 201, named(data.getAsJsonArray("panels"), "Hall"), "0,0,PORTRAIT");
    }

    /**
     * A configuration from the server (get_user_config), then one from a file the user chose,
     * replaces the app's panels; its cells are found by objectId and placed.
     */
    @Test
    public void importFromServerAndFile() throws Exception {
        EditorPanelGridActivity editor = editorWithPanels();
        // The stored copy holds one panel, Garden, with 4 columns and cell 203 at x=1, y=0, under
        // the alias Villa.
        run.server.setUserConfig(configuration("Villa", "Garden", 4, 203, 1, 0));

        EditorRun.menu(editor, R.id.menuEditorImportServer);
        // The import asks for confirmation in a dialog, and the positive button accepts it.
        EditorRun.press(EditorRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Waiting until Garden is the only panel shows that Kitchen and Hall were replaced, not
        // merged.
        EditorRun.waitFor("the import", () -> panelNames().equals(Arrays.asList("Garden")), 30000);
        assertEquals(Integer.valueOf(4), panel("Garden").getColumnCount(Orientation.PORTRAIT));
        assertEquals(Arrays.asList(203L), cellsOf(panel("Garden")));
        EditorRun.assertPosition("1,0", cell(203), panel("Garden"), Orientation.PORTRAIT);
        // The import also takes the server alias for the current connection.
        assertEquals("Villa", NetworkConnectionManager.instance().getCurrentConnection().getAlias());

        File dir = new File(editor.getExternalFilesDir(null), Constant.DIR_NAME);
        // Named with Constant.FILE_EXTENSION so the import's file list picks it up; it holds Attic
        // with cell 202 at 0,1.
        FileUtils.writeStringToFile(new File(dir, "attic" + Constant.FILE_EXTENSION),
                configuration("Cottage", "Attic", 2, 202, 0, 1), StandardCharsets.UTF_8);
        EditorRun.menu(editor, R.id.menuEditorImportFile);
        Dialog files = EditorRun.dialog();
        ((AlertDialog) files).getListView().performItemClick(null, 0, 0);
        // Lets the click's work settle before the confirmation dialog is fetched.
        Host.idle(300);
        EditorRun.press(EditorRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        EditorRun.waitFor("the import", () -> panelNames().equals(Arrays.asList("Attic")), 30000);
        EditorRun.assertPosition("0,1", cell(202), panel("Attic"), Orientation.PORTRAIT);
    }

    /**
     * On a web-socket server: the main screen's offer to import, accepted, opens the editor
     * with the import flag, which brings the server's stored configuration (not REST panels).
     */
    @Test
    public void importOfferOnWebSocketServerImportsStoredConfiguration() throws Exception {
        // This test starts the app from its main screen rather than opening the editor directly.
        run = EditorRun.webSocketServer();
        run.server.setUserConfig(configuration("Villa", "Garden", 4, 203, 1, 0));
        run.saveConnection(true);
        pl.fenvovex.fhome.radio.PanelsActivity panels = run.startApp();

        EditorRun.waitFor("the import offer", EditorRun::dialogShowing, 30000);
        EditorRun.press(EditorRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Follows the intent the main screen started, opening the editor as the app itself would.
        run.follow(org.robolectric.Shadows.shadowOf(panels).getNextStartedActivity());
        EditorRun.waitFor("the import", () -> panelNames().equals(Arrays.asList("Garden")), 30000);
        EditorRun.assertPosition("1,0", cell(203), panel("Garden"), Orientation.PORTRAIT);
    }

    /**
     * Round trip: a configuration exported to a file and imported again after the user changed
     * things brings the panels and cell positions back onto the same cells (by objectId), adding
     * no cells.
     */
    @Test
    public void exportImportRoundTrip() throws Exception {
        EditorPanelGridActivity editor = editorWithPanels();
        EditorRun.menu(editor, R.id.menuEditorExportFile);
        EditorRun.waitFor("the file", () -> configurationFiles(editor).size() == 1, 30000);
        // Snapshot of sorted database ids before any change; comparing it after the import shows
        // no cell was created or dropped.
        List<Long> cellIds = cellIds();

        PanelManager panelManager = EditorApplication.getPanelManager();
        panelManager.getPanels();
        panelManager.removePanel(panel("Hall"));
        // After Hall is removed and 101 taken off Kitchen, only Kitchen remains, holding 102.
        panelManager.deleteCells(panel("Kitchen"), Arrays.asList(cell(101)));
        assertEquals(Arrays.asList("Kitchen"), panelNames());

        EditorRun.menu(editor, R.id.menuEditorImportFile);
        ((AlertDialog) EditorRun.dialog()).getListView().performItemClick(null, 0, 0);
        Host.idle(300);
        EditorRun.press(EditorRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        EditorRun.waitFor("the import", () -> panelNames().equals(Arrays.asList("Hall", "Kitchen")), 30000);

        // Equal id lists show the import matched cells to existing rows by objectId instead of
        // inserting new ones.
        assertEquals(cellIds, cellIds());
        EditorRun.assertPosition("0,0", cell(101), panel("Kitchen"), Orientation.PORTRAIT);
        EditorRun.assertPosition("1,0", cell(102), panel("Kitchen"), Orientation.PORTRAIT);
        EditorRun.assertPosition("0,0", cell(201), panel("Hall"), Orientation.PORTRAIT);
        assertEquals(Integer.valueOf(2), panel("Hall").getColumnCount(Orientation.PORTRAIT));
    }

    /** A file that holds no configuration (only blanks) ends the import with "empty", and the panels stay. */
    @Test
    public void importOfABlankFileEndsAsEmpty() throws Exception {
        EditorPanelGridActivity editor = editorWithPanels();
        File dir = new File(editor.getExternalFilesDir(null), Constant.DIR_NAME);
        // The file holds only whitespace and a newline.
        FileUtils.writeStringToFile(new File(dir, "blank" + Constant.FILE_EXTENSION), "  \n", StandardCharsets.UTF_8);

        EditorRun.menu(editor, R.id.menuEditorImportFile);
        ((AlertDialog) EditorRun.dialog()).getListView().performItemClick(null, 0, 0);
        Host.idle(300);
        EditorRun.press(EditorRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        String empty = editor.getString(R.string.editor_import_empty);
        // The end of the import shows as the empty-import text, searched for anywhere in the
        // window's view tree.
        EditorRun.waitFor("the import's end", () -> EditorRun.findText(editor.getWindow().getDecorView(), empty) != null, 30000);
        // Both panels created in setup are still there.
        assertEquals(Arrays.asList("Hall", "Kitchen"), panelNames());
    }

    private static Collection<File> configurationFiles(EditorPanelGridActivity editor) {
        File dir = new File(editor.getExternalFilesDir(null), Constant.DIR_NAME);
        // Commons IO takes extensions without the dot, so the first character of FILE_EXTENSION is
        // dropped; false keeps the search to this folder. A missing folder gives an empty list
        // rather than an error.
        return dir.isDirectory() ? FileUtils.listFiles(dir, new String[]{Constant.FILE_EXTENSION.substring(1)}, false) : new ArrayList<>();
    }

    /**
     * Collects database ids, not objectIds, sorted so the comparison does not depend on query
     * order.
     */
    private static List<Long> cellIds() {
        List<Long> ids = new ArrayList<>();
        for (Cell cell : CellService.instance().getAll()) {
            ids.add(cell.getId());
        }
        java.util.Collections.sort(ids);
        return ids;
    }

    /**
     * Returns the first panel whose name matches; the AssertionError prints the whole array so a
     * failure shows what was exported.
     */
    private static JsonObject named(JsonArray items, String name) {
        for (JsonElement item : items) {
            if (name.equals(item.getAsJsonObject().get("name").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + name + " in " + items);
    }

    /** The cell's exported position on the panel, as "x,y,ORIENTATION". */
    private static void assertPosition(JsonObject data, long objectId, JsonObject panel, String expected) {
        // Scans every exported cell and skips those with another objectId.
        for (JsonElement item : data.getAsJsonArray("cells")) {
            JsonObject cell = item.getAsJsonObject();
            if (cell.get("objectId").getAsLong() != objectId) {
                continue;
            }
            for (JsonElement element : cell.getAsJsonArray("positionInPanel")) {
                JsonObject position = element.getAsJsonObject();
                // Compares the JSON id values, so the position must refer to this exact exported
                // panel.
                if (position.get("panelId").equals(panel.get("id"))) {
                    assertEquals(expected, position.get("x").getAsInt() + "," + position.get("y").getAsInt() + ","
                            + position.get("orientation").getAsString());
                    return;
                }
            }
        }
        // Reached when the objectId is absent or has no position on that panel.
        throw new AssertionError("no position of " + objectId + " on " + panel);
    }

    /** A configuration as the app writes it: one panel holding one cell at x, y (portrait). */
    private static String configuration(String alias, String panelName, int columns, long objectId, int x, int y) {
        // A fresh random id per call ties the cell's panelId to this panel and keeps two
        // configurations from sharing ids.
        String panelId = java.util.UUID.randomUUID().toString();
        // Values are pasted in without escaping, so names must hold no quotes or backslashes; for
        // example, ("Villa", "Garden", 4, 203, 1, 0) yields Garden with columnCountPortrait 4 and
        // "Cell 203" at x 1, y 0 in portrait.
        return "{\"server\":{\"alias\":\"" + alias + "\",\"desc\":\"\",\"projectVersion\":1},"
                + "\"panels\":[{\"id\":\"" + panelId + "\",\"name\":\"" + panelName + "\",\"x\":2,\"y\":0,\"columnCountPortrait\":" + columns + "}],"
                + "\"cells\":[{\"name\":\"Cell " + objectId + "\",\"objectId\":" + objectId + ",\"positionInPanel\":"
                + "[{\"x\":" + x + ",\"y\":" + y + ",\"panelId\":\"" + panelId + "\",\"orientation\":\"PORTRAIT\"}]}]}";
    }
}
