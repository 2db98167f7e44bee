/*
 * Robolectric tests that drive the panel editor through the app's own screens and check what lands
 * in the database through PanelService and CellService. Each test builds an EditorRun against a
 * started home server, saves a connection and then starts the app or opens the editor. The run is
 * kept in a field so that tearDown can end its screens and stop the server even after an assertion
 * fails. The static helpers at the end read panels and cells back from the services, add panels
 * through the editor's dialogs, and depend on no run.
 */
package pl.fenvovex.fhome.radio.grid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;

import com.fenvovex.fhomeradio.common.service.ImageCropService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.PanelService;
import pl.com.fenvovex.fhome.db.util.SharedPreferencesUtils;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The panel editor from the app's start against the stand-in of a REST server before
 * 2.4.0, whose panels are "Living room" (cells 101-104) and "Outside" (201-205), three columns each.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPanelsTest {

    /**
     * JUnit makes a new instance for each test, so this is null for a test that never builds a
     * run.
     */
    private EditorRun run;

    @After
    public void tearDown() {
        // The cropped-background test builds no run, so there is nothing to close.
        if (run != null) {
            run.close();
        }
    }

    /** The drawer's editor item asks for the editor with request code 10 and no import flag. */
    @Test
    public void drawerOpensEditor() throws Exception {
        run = EditorRun.restServer();
        // False marks the import offer as already answered, so no dialog covers the drawer.
        run.saveConnection(false);
        PanelsActivity panels = run.startApp();

        // Only the request is recorded here; follow builds the editor activity from its intent.
        ShadowActivity.IntentForResult request = EditorRun.tapDrawerEditor(panels);
        assertEquals(NavigationUtils.EditorPanelGridRequested.REQUEST_CODE, request.requestCode);
        EditorPanelGridActivity editor = (EditorPanelGridActivity) run.follow(request.intent);

        // Without the flag the editor opens without importing anything.
        assertFalse(editor.getIntent().hasExtra(NavigationUtils.EditorPanelGridRequested.ARG_LOAD_SERVER_PANELS_ON_START));
        assertEquals(panels.getString(R.string.editor_panels_title), editor.getSupportActionBar().getTitle());
    }

    /**
     * The main screen offers to import the server's panels; OK opens the editor with
     * the import flag, and the editor imports the panels, their cells and cell positions.
     */
    @Test
    public void importOfferImportsServerPanels() throws Exception {
        run = EditorRun.restServer();
        // True leaves the offer unanswered, so the main screen shows it once connected.
        run.saveConnection(true);
        PanelsActivity panels = run.startApp();

        // The offer appears only after the app connects, so this polls for up to 30 seconds of app
        // time.
        EditorRun.waitFor("the import offer", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 30000);
        EditorRun.press(EditorRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(panels).getNextStartedActivityForResult();
        assertEquals(NavigationUtils.EditorPanelGridRequested.REQUEST_CODE, request.requestCode);
        assertTrue(request.intent.getBooleanExtra(NavigationUtils.EditorPanelGridRequested.ARG_LOAD_SERVER_PANELS_ON_START, false));
        run.follow(request.intent);
        // The wait covers only the panel count; the idle after it lets the app run on before cells
        // and positions are read.
        EditorRun.waitFor("the import", () -> PanelService.instance().getAll().size() == 2, 30000);
        Host.idle(1000);

        Panel living = panel("Living room");
        Panel outside = panel("Outside");
        // The server's own id of the panel, a string distinct from its local id.
        assertEquals("1", living.getServerId());
        assertEquals(Integer.valueOf(3), living.getColumnCount(Orientation.PORTRAIT));
        assertEquals(4, cellsOf(living).size());
        assertEquals(5, cellsOf(outside).size());
        // This matches cells laid out row by row in three columns: 101 at 0,0, 102 at 1,0, 104
        // wrapping to 0,1, and 205, the fifth of Outside, at 4%3=1, 4/3=1.
        EditorRun.assertPosition("1,0", cell(102), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("0,1", cell(104), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("1,1", cell(205), outside, Orientation.PORTRAIT);
    }

    /**
     * A server import replaces the panels it brought before and deletes those gone from
     * the server, only of the current connection; panels the user made in the app stay.
     */
    @Test
    public void serverImportDeletesPanelsGoneFromServer() throws Exception {
        run = EditorRun.restServer();
        // another server's connection, then this one (current), with panels left from an earlier
        // import, when the server still had a panel 9
        NetworkConnection other = Host.saveConnection("127.0.0.2", "1234", "", "other");
        NetworkConnection connection = run.saveConnection(false);
        // Garage carries a server id the server no longer has, Mine has no server id, and Cellar
        // belongs to the other connection; only Garage should go.
        savePanel("Garage", "9", connection.getId(), 0);
        savePanel("Living room", "1", connection.getId(), 1);
        savePanel("Mine", null, connection.getId(), 2);
        savePanel("Cellar", "8", other.getId(), 0);
        EditorPanelGridActivity editor = run.openEditor();

        EditorRun.menu(editor, R.id.menuEditorImportServerPanels);
        // Four panels are the server's two plus Mine and Cellar.
        EditorRun.waitFor("the import", () -> PanelService.instance().getAll().size() == 4, 30000);
        Host.idle(1000);

        assertEquals(java.util.Arrays.asList("Cellar", "Living room", "Mine", "Outside"), panelNames());
        assertEquals(other.getId(), panel("Cellar").getNetworkConnectionId());
        // The saved Living room had no cells, so four cells show it was replaced by the server's.
        assertEquals(4, cellsOf(panel("Living room")).size());
    }

    /** Panels are added (name, then column count), renamed, reordered by dragging and removed. */
    @Test
    public void managePanels() throws Exception {
        run = EditorRun.restServer();
        run.saveConnection(false);
        EditorPanelGridActivity editor = run.openEditor();
        GridViewHolder grid = new GridViewHolder(editor);

        addPanel(editor, "Kitchen", 4);
        addPanel(editor, "Hall", 2);
        assertEquals(Integer.valueOf(4), panel("Kitchen").getColumnCount(Orientation.PORTRAIT));
        assertEquals(Integer.valueOf(2), panel("Hall").getColumnCount(Orientation.PORTRAIT));
        // orderedNames sorts by stored grid place, and Kitchen, added first, comes first.
        assertEquals(java.util.Arrays.asList("Kitchen", "Hall"), orderedNames());

        // The names asserted at the end show that position 3 held Kitchen after this drag and
        // position 2 held Hall.
        EditorRun.drag(grid.view, 3, 2);
        assertEquals(java.util.Arrays.asList("Hall", "Kitchen"), orderedNames());

        // The panel tile is selected only in selection mode, and menu asserts that the rename item
        // is visible once one is chosen.
        EditorRun.menu(editor, R.id.menuEditorSelectPanels);
        EditorRun.tap(grid.view, 3);
        EditorRun.menu(editor, R.id.menuEditorRenamePanel);
        EditorRun.typeName("Dining room");
        assertNotNull(panel("Dining room"));

        EditorRun.menu(editor, R.id.menuEditorSelectPanels);
        EditorRun.tap(grid.view, 2);
        EditorRun.menu(editor, R.id.menuEditorRemovePanel);
        // Removing a panel asks for confirmation first.
        EditorRun.press(EditorRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(java.util.Arrays.asList("Dining room"), panelNames());
        assertEquals(java.util.Arrays.asList("Dining room"), orderedNames());
    }

    /**
     * A selected panel's icon is chosen in the icon grid (request 2, the panel's id), and the
     * connection's background, once the storage permissions are granted, in the background grid
     * (request 5), cropped and saved; the main screen then shows it.
     */
    @Test
    public void panelIconAndBackground() throws Exception {
        run = EditorRun.restServer();
        run.saveConnection(false);
        PanelsActivity panels = run.startApp();
        ShadowActivity.IntentForResult opened = EditorRun.tapDrawerEditor(panels);
        // The main screen goes behind the editor as it would on a device; finishInto later brings
        // it back with the result.
        run.pause(panels);
        EditorPanelGridActivity editor = (EditorPanelGridActivity) run.follow(opened.intent);
        addPanel(editor, "Kitchen", 3);

        EditorRun.menu(editor, R.id.menuEditorSelectPanels);
        EditorRun.tap(new GridViewHolder(editor).view, 2);
        EditorRun.menu(editor, R.id.menuEditorPanelIcon);
        // Peek leaves the request queued; only its intent is needed to build the icon grid.
        ShadowActivity.IntentForResult request = shadowOf(editor).peekNextStartedActivityForResult();
        assertEquals(NavigationUtils.ChooseIconRequested.REQUEST_CODE, request.requestCode);
        // The panel's id travels as a long extra; 0 comes back if it is missing.
        assertEquals(panel("Kitchen").getId().longValue(), request.intent.getLongExtra(NavigationUtils.ChooseIconRequested.ARG_PANEL_ID, 0));
        run.pause(editor);
        IconGridActivity icons = (IconGridActivity) run.follow(request.intent);
        EditorRun.tap(icons.findViewById(R.id.grid), 1);
        // Tile 1 of the icon grid is expected to be the second panel resource.
        String icon = EditorApplication.getResourcesManager().getAllResourcesPanel().get(1);
        // The editor receives the icon grid's result and resumes, and only then is the icon read
        // back.
        run.finishInto(icons, editor);
        assertEquals(icon, panel("Kitchen").getIcon());

        EditorRun.menu(editor, R.id.menuEditorBackground);
        // The first tap on the background item asks for the storage permissions instead of opening
        // the grid.
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        assertNotNull("the storage permissions are asked for first", asked);
        // Drops one queued request-for-result, so the peek below reads the request made after the
        // grant.
        shadowOf(editor).getNextStartedActivityForResult();
        // The grant is recorded on the application and then handed to the editor's callback
        // directly, with one result for each of the two permissions.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        request = shadowOf(editor).peekNextStartedActivityForResult();
        assertEquals(NavigationUtils.ChooseDefaultBackgroundRequested.REQUEST_CODE, request.requestCode);
        run.pause(editor);
        BackgroundGridActivity backgrounds = (BackgroundGridActivity) run.follow(request.intent);
        EditorRun.tap(backgrounds.findViewById(R.id.grid), 0);
        run.finishInto(backgrounds, editor);
        // The background grid's result makes the editor start the crop screen with a plain start,
        // not for a result.
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertNotNull("the chosen picture goes to the crop screen", crop);
        run.pause(editor);
        android.app.Activity cropScreen = run.follow(crop);
        EditorRun.menu(cropScreen, pl.fenvovex.fhome.radio.R.id.menuImageCropSave);
        // The crop is saved off the main thread, so this waits both for the file and for the crop
        // screen finishing.
        EditorRun.waitFor("the cropped background", () -> backgroundFile() != null && cropScreen.isFinishing(), 30000);

        run.finishInto(cropScreen, editor);
        // Back from the editor ends it and returns to the main screen.
        editor.onBackPressed();
        run.finishInto(editor, panels);
        // The main screen stores the path of the background it shows under this key; the wait ends
        // once it equals the saved file's path.
        String shown = ImageCropService.LAST_BACKGROUND_FILE_PATH_SHARED_PREFERENCES_KEY;
        EditorRun.waitFor("the main screen's background", () -> backgroundFile().getPath()
                .equals(SharedPreferencesUtils.readString(panels, shown)), 30000);
        assertTrue(panels.findViewById(pl.fenvovex.fhome.radio.R.id.mainContainer).getBackground() instanceof BitmapDrawable);
    }

    /** A cropped picture is written by its saving thread while the main thread goes on. */
    @Test
    public void croppedBackgroundIsWrittenOffTheMainThread() throws Exception {
        // A random identifier gives the connection an identity of its own for this test.
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", java.util.UUID.randomUUID().toString());
        ImageCropService.instance().saveCroppedBackground(connection,
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888), null);
        // Sleeping instead of idling keeps the main looper still, so the file must come from the
        // saving thread; at most 600 × 50 ms = 30 s.
        for (int i = 0; i < 600 && backgroundFile() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("written while the main looper stands", backgroundFile());
    }

    /** The saved background picture of a connection, or null. */
    private static java.io.File backgroundFile() {
        // Searches the whole pictures folder recursively and returns the first file with the
        // background name, whichever connection it belongs to.
        java.io.File root = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        for (java.io.File file : org.apache.commons.io.FileUtils.listFiles(root, null, true)) {
            if (file.getName().equals(ImageCropService.BACKGROUND_FILE_NAME)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Adds a panel as the user does: the add item, then the name dialog, then the column picker.
     */
    static void addPanel(EditorPanelGridActivity editor, String name, int columns) {
        EditorRun.menu(editor, R.id.menuEditorAddPanel);
        EditorRun.typeName(name);
        android.app.Dialog picker = EditorRun.dialog();
        antistatic.spinnerwheel.WheelVerticalView wheel = picker.findViewById(R.id.dialogColumnPicker);
        // Wheel items count from the resource's minimum; if that were 1, three columns would be
        // item 2.
        wheel.setCurrentItem(columns - editor.getResources().getInteger(R.integer.grid_column_min));
        EditorRun.press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** The editor's panel grid. */
    static final class GridViewHolder {
        final pl.fenvovex.fhome.radio.grid.views.GridView view;

        GridViewHolder(EditorPanelGridActivity editor) {
            view = editor.findViewById(R.id.editorPanelGridView);
        }
    }

    /**
     * Stores a panel directly, bypassing the editor, with three portrait columns at a grid place
     * derived from slot.
     */
    static void savePanel(String name, String serverId, Long connectionId, int slot) {
        Panel panel = new Panel();
        panel.setName(name);
        panel.setServerId(serverId);
        panel.setNetworkConnectionId(connectionId);
        panel.setColumnCount(3, Orientation.PORTRAIT);
        // Slot 0 gives (2,0), slot 1 gives (3,0) and slot 2 gives (0,1), four places to a row.
        panel.setGridX((2 + slot) % 4);
        panel.setGridY((2 + slot) / 4);
        PanelService.instance().save(panel);
    }

    /** All panels' names, sorted. */
    static List<String> panelNames() {
        List<String> names = new ArrayList<>();
        for (Panel panel : PanelService.instance().getAll()) {
            names.add(panel.getName());
        }
        java.util.Collections.sort(names);
        return names;
    }

    /** The current connection's panels in their stored grid order. */
    static List<String> orderedNames() {
        // The copy is sorted, not the list the service returned.
        List<Panel> panels = new ArrayList<>(PanelService.instance().getAll());
        // Key y*100+x, so (2,0) gives 2 and (0,1) gives 100; this holds while x stays below 100.
        panels.sort((a, b) -> a.getGridY() * 100 + a.getGridX() - b.getGridY() * 100 - b.getGridX());
        List<String> names = new ArrayList<>();
        for (Panel panel : panels) {
            names.add(panel.getName());
        }
        return names;
    }

    /**
     * Returns the first panel with this exact name, or fails the test.
     */
    static Panel panel(String name) {
        for (Panel panel : PanelService.instance().getAll()) {
            if (name.equals(panel.getName())) {
                return panel;
            }
        }
        throw new AssertionError("no panel " + name);
    }

    static List<Long> cellsOf(Panel panel) {
        // Drops the panel's cached cell list so that getCells reads the cells stored now.
        panel.resetCells();
        List<Long> objectIds = new ArrayList<>();
        for (Cell cell : panel.getCells()) {
            objectIds.add(cell.getObjectId());
        }
        return objectIds;
    }

    /**
     * Finds the first stored cell with this object id, on any panel, or fails the test.
     */
    static Cell cell(long objectId) {
        for (Cell cell : CellService.instance().getAll()) {
            if (cell.getObjectId() == objectId) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + objectId);
    }
}
