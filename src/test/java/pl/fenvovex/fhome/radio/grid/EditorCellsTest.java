package pl.fenvovex.fhome.radio.grid;

import android.content.DialogInterface;
import android.content.Intent;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.PanelService;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.grid.fragments.EditorPanelFragment;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;
import pl.fenvovex.fhome.radio.grid.views.GridView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.fenvovex.fhome.radio.grid.EditorPanelsTest.cell;
import static pl.fenvovex.fhome.radio.grid.EditorPanelsTest.cellsOf;
import static pl.fenvovex.fhome.radio.grid.EditorPanelsTest.panel;

/**
 * The cell editor from the app's start against the stand-in of a REST server before
 * 2.4.0, after the server's panels were imported: "Living room" (cells 101-104) and "Outside"
 * (201-205), three columns each, in portrait.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorCellsTest {

    private EditorRun run;
    private EditorPanelGridActivity panelEditor;

    @After
    public void tearDown() {
        if (run != null) {
            run.close();
        }
    }

    /** The app started, the server's panels imported in the editor, and a panel's cells opened. */
    private EditorCellGridActivity openPanel(String name) throws Exception {
        run = EditorRun.restServer();
        run.saveConnection(false);
        panelEditor = run.openEditor();
        EditorRun.menu(panelEditor, R.id.menuEditorImportServerPanels);
        EditorRun.waitFor("the import", () -> PanelService.instance().getAll().size() == 2, 30000);
        Host.idle(1000);
        return openCells(name.equals("Living room") ? 2 : 3);
    }

    /** Taps the panel tile at this grid position in the panel editor: its cells open. */
    private EditorCellGridActivity openCells(int tile) {
        EditorRun.tap(panelEditor.findViewById(R.id.editorPanelGridView), tile);
        Intent intent = shadowOf(panelEditor).getNextStartedActivity();
        assertNotNull("a panel opens its cells", intent);
        run.pause(panelEditor);
        EditorCellGridActivity cells = (EditorCellGridActivity) run.follow(intent);
        Host.idle(1500);
        return cells;
    }

    /** Opens the cell chooser from the cell editor's menu; it refreshes the cells from the server. */
    private ChooseCellActivity chooseCells(EditorCellGridActivity cells, int position) {
        EditorRun.menu(cells, R.id.menuEditorAddCells);
        ShadowActivity.IntentForResult request = shadowOf(cells).getNextStartedActivityForResult();
        assertEquals(NavigationUtils.ChooseCellRequested.REQUEST_CODE, request.requestCode);
        assertEquals(position, request.intent.getIntExtra(NavigationUtils.ChooseCellRequested.ARG_POSITION, -1));
        run.pause(cells);
        ChooseCellActivity chooser = (ChooseCellActivity) run.follow(request.intent);
        EditorRun.waitFor("the cells refreshed", () -> !EditorRun.dialogShowing(), 30000);
        return chooser;
    }

    /** The names the cell chooser lists, in order. */
    private static List<String> listed(ChooseCellActivity chooser) {
        ListView list = chooser.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Cell) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    private static void tapListed(ChooseCellActivity chooser, String name) {
        ListView list = chooser.findViewById(R.id.recyclerView);
        int position = listed(chooser).indexOf(name);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Host.idle(100);
    }

    /** The page of the panel shown. */
    private static EditorPanelFragment page(EditorCellGridActivity cells) {
        pl.fenvovex.fhome.radio.grid.views.PanelsPagerView pager = cells.findViewById(R.id.editorCellPanelsPager);
        EditorPanelFragment fragment = (EditorPanelFragment) pager.getCurrentFragment();
        assertNotNull("the panel's page is shown", fragment);
        return fragment;
    }

    private static GridView grid(EditorCellGridActivity cells) {
        return page(cells).getView().findViewById(R.id.cellGridView);
    }

    /** Dragging a cell onto another swaps them; both positions are stored. */
    @Test
    public void dragSwapsCells() throws Exception {
        EditorCellGridActivity cells = openPanel("Living room");
        assertEquals("Living room", cells.getSupportActionBar().getTitle());

        EditorRun.drag(grid(cells), 0, 2);
        EditorRun.waitFor("the positions saved", () -> "2,0".equals(EditorRun.position(cell(101), panel("Living room"), Orientation.PORTRAIT)), 30000);

        Panel living = panel("Living room");
        EditorRun.assertPosition("2,0", cell(101), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("0,0", cell(103), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("1,0", cell(102), living, Orientation.PORTRAIT);
    }

    /** A drag the system cancels leaves the cells where they were. */
    @Test
    public void cancelledDragKeepsTheCells() throws Exception {
        EditorCellGridActivity cells = openPanel("Living room");
        Panel living = panel("Living room");
        EditorRun.assertPosition("0,0", cell(101), living, Orientation.PORTRAIT);

        EditorRun.dragCancelled(grid(cells), 0, 2);
        Host.idle(1000);
        EditorRun.assertPosition("0,0", cell(101), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("2,0", cell(103), living, Orientation.PORTRAIT);
    }

    /**
     * The cell chooser lists the server's cells sorted, narrows them by search and to unused
     * ones, selects all shown, refreshes from the server; Add puts the chosen cells on the panel.
     */
    @Test
    public void addCellsToPanel() throws Exception {
        run = EditorRun.restServer();
        run.saveConnection(false);
        panelEditor = run.openEditor();
        EditorPanelsTest.addPanel(panelEditor, "Kitchen", 3);
        EditorCellGridActivity cells = openCells(2);

        ChooseCellActivity chooser = chooseCells(cells, 0);
        assertEquals(Arrays.asList("Ceiling light", "Dimmer", "Entrance camera", "Garden camera", "Gate", "Heating comfort",
                "LED strip", "Outdoor temperature", "Thermostat"), listed(chooser));
        EditorRun.search(chooser, R.id.menuActionSearch, "camera");
        assertEquals(Arrays.asList("Entrance camera", "Garden camera"), listed(chooser));
        EditorRun.menu(chooser, R.id.menuChooseSelectAllCells);
        chooser.findViewById(R.id.chooseCellAdd).performClick();
        EditorRun.waitFor("the cells added", chooser::isFinishing, 30000);
        run.finishInto(chooser, cells);
        Panel kitchen = panel("Kitchen");
        assertEquals(Arrays.asList(204L, 205L), sorted(cellsOf(kitchen)));
        EditorRun.assertPosition("0,0", cell(204), kitchen, Orientation.PORTRAIT);
        EditorRun.assertPosition("1,0", cell(205), kitchen, Orientation.PORTRAIT);

        chooser = chooseCells(cells, 0);
        EditorRun.menu(chooser, R.id.menuChooseSortUnSave);
        assertEquals(7, listed(chooser).size());
        assertFalse(listed(chooser).contains("Garden camera"));
        EditorRun.menu(chooser, R.id.menuChooseRefreshCells);
        EditorRun.waitFor("the cells refreshed", () -> !EditorRun.dialogShowing(), 30000);
        assertEquals(9, listed(chooser).size());
        tapListed(chooser, "Gate");
        chooser.findViewById(R.id.chooseCellAdd).performClick();
        EditorRun.waitFor("the cell added", chooser::isFinishing, 30000);
        assertEquals(Arrays.asList(202L, 204L, 205L), sorted(cellsOf(kitchen)));
        EditorRun.assertPosition("2,0", cell(202), kitchen, Orientation.PORTRAIT);
    }

    /**
     * Selected cells are renamed, get their server name back, get another icon (icon grid,
     * request 2, the cell's id) and are deleted from the panel (the cell itself stays).
     */
    @Test
    public void editSelectedCells() throws Exception {
        EditorCellGridActivity cells = openPanel("Living room");

        select(cells, 1);
        EditorRun.menu(cells, R.id.menuEditorRenameCell);
        EditorRun.typeName("Lamp");
        assertEquals("Lamp", cell(102).getName());

        select(cells, 1);
        EditorRun.menu(cells, R.id.menuEditorRestoreName);
        assertEquals("Dimmer", cell(102).getName());

        select(cells, 2);
        EditorRun.menu(cells, R.id.menuEditorCellIcon);
        ShadowActivity.IntentForResult request = shadowOf(cells).getNextStartedActivityForResult();
        assertEquals(NavigationUtils.ChooseIconRequested.REQUEST_CODE, request.requestCode);
        assertEquals(cell(103).getId().longValue(), request.intent.getLongExtra(NavigationUtils.ChooseIconRequested.ARG_CELL_ID, 0));
        run.pause(cells);
        IconGridActivity icons = (IconGridActivity) run.follow(request.intent);
        String icon = EditorApplication.getResourcesManager()
                .getAllResourcesCellIconByColor(com.fenvovex.fhomeradio.common.managers.ResourcesManager.ResourceColorIconEnum.WHITE).get(3);
        EditorRun.tap(icons.findViewById(R.id.grid), 3);
        run.finishInto(icons, cells);
        assertEquals(icon.substring(0, icon.lastIndexOf('_')), cell(103).getIcon());

        select(cells, 3);
        EditorRun.menu(cells, R.id.menuEditorDeleteCells);
        assertEquals(Arrays.asList(101L, 102L, 103L), sorted(cellsOf(panel("Living room"))));
        assertNull(EditorRun.position(cell(104), panel("Living room"), Orientation.PORTRAIT));
        assertNotNull(cell(104));
    }

    /**
     * A selected cell moved to another panel (chosen in the sliding panel list) leaves this
     * one; a copied cell stays on both. Each lands after the target's last cell.
     */
    @Test
    public void moveAndCopyCells() throws Exception {
        EditorCellGridActivity cells = openPanel("Living room");

        select(cells, 1);
        EditorRun.menu(cells, R.id.menuEditorMoveCells);
        choosePanel(cells, "Outside");
        assertEquals(Arrays.asList(101L, 103L, 104L), sorted(cellsOf(panel("Living room"))));
        assertEquals(Arrays.asList(102L, 201L, 202L, 203L, 204L, 205L), sorted(cellsOf(panel("Outside"))));
        EditorRun.assertPosition("2,1", cell(102), panel("Outside"), Orientation.PORTRAIT);
        assertNull(EditorRun.position(cell(102), panel("Living room"), Orientation.PORTRAIT));

        select(cells, 0);
        EditorRun.menu(cells, R.id.menuEditorCopyCells);
        choosePanel(cells, "Outside");
        assertEquals(Arrays.asList(101L, 103L, 104L), sorted(cellsOf(panel("Living room"))));
        assertEquals(Arrays.asList(101L, 102L, 201L, 202L, 203L, 204L, 205L), sorted(cellsOf(panel("Outside"))));
        EditorRun.assertPosition("0,0", cell(101), panel("Living room"), Orientation.PORTRAIT);
        EditorRun.assertPosition("0,2", cell(101), panel("Outside"), Orientation.PORTRAIT);
    }

    /**
     * The column count chosen in the picker is stored for this orientation and the panel's
     * cells are laid out again, in order, on the new width.
     */
    @Test
    public void changeColumnCount() throws Exception {
        EditorCellGridActivity cells = openPanel("Living room");

        EditorRun.menu(cells, R.id.menuEditorColumnCount);
        pickColumns(cells, 2);

        Panel living = panel("Living room");
        assertEquals(Integer.valueOf(2), living.getColumnCount(Orientation.PORTRAIT));
        EditorRun.assertPosition("0,0", cell(101), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("1,0", cell(102), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("0,1", cell(103), living, Orientation.PORTRAIT);
        EditorRun.assertPosition("1,1", cell(104), living, Orientation.PORTRAIT);
    }

    /**
     * Move vs copy onto a panel that already holds the cell: it keeps its place there, a copy
     * leaves the source as it was, and a move takes the cell off the source.
     */
    @Test
    public void copyAndMoveOntoPanelHoldingTheCell() throws Exception {
        EditorCellGridActivity cells = openPanel("Living room");
        select(cells, 1);
        EditorRun.menu(cells, R.id.menuEditorCopyCells);
        choosePanel(cells, "Outside");
        EditorRun.assertPosition("2,1", cell(102), panel("Outside"), Orientation.PORTRAIT);

        select(cells, 1);
        EditorRun.menu(cells, R.id.menuEditorCopyCells);
        choosePanel(cells, "Outside");
        EditorRun.assertPosition("2,1", cell(102), panel("Outside"), Orientation.PORTRAIT);
        EditorRun.assertPosition("1,0", cell(102), panel("Living room"), Orientation.PORTRAIT);

        select(cells, 1);
        EditorRun.menu(cells, R.id.menuEditorMoveCells);
        choosePanel(cells, "Outside");
        EditorRun.assertPosition("2,1", cell(102), panel("Outside"), Orientation.PORTRAIT);
        assertEquals(Arrays.asList(101L, 103L, 104L), sorted(cellsOf(panel("Living room"))));
        assertEquals(Arrays.asList(102L, 201L, 202L, 203L, 204L, 205L), sorted(cellsOf(panel("Outside"))));
    }

    /**
     * Column recomputation: a panel without a column count for the orientation shown (landscape,
     * after an import in portrait) asks for one with a picker that cannot be cancelled, then lays
     * its cells out in order on that width; the portrait layout stays.
     */
    @Test
    public void missingColumnCountIsAskedAndLaidOut() throws Exception {
        run = EditorRun.restServer();
        run.saveConnection(false);
        panelEditor = run.openEditor();
        EditorRun.menu(panelEditor, R.id.menuEditorImportServerPanels);
        EditorRun.waitFor("the import", () -> PanelService.instance().getAll().size() == 2, 30000);
        Host.idle(1000);
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        EditorCellGridActivity cells = openCells(2);

        EditorRun.waitFor("the column picker", EditorRun::dialogShowing, 30000);
        assertFalse("the picker cannot be cancelled",
                ((AlertDialog) EditorRun.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
        pickColumns(cells, 4);

        Panel living = panel("Living room");
        assertEquals(Integer.valueOf(4), living.getColumnCount(Orientation.LANDSCAPE));
        assertEquals(Integer.valueOf(3), living.getColumnCount(Orientation.PORTRAIT));
        EditorRun.assertPosition("0,0", cell(101), living, Orientation.LANDSCAPE);
        EditorRun.assertPosition("1,0", cell(102), living, Orientation.LANDSCAPE);
        EditorRun.assertPosition("2,0", cell(103), living, Orientation.LANDSCAPE);
        EditorRun.assertPosition("3,0", cell(104), living, Orientation.LANDSCAPE);
        EditorRun.assertPosition("0,1", cell(104), living, Orientation.PORTRAIT);
    }

    /** A fresh selection: out of selection mode, into it again, and a tap on this grid position. */
    private static void select(EditorCellGridActivity cells, int position) {
        if (EditorRun.menuShows(cells, R.id.menuEditorCellsDone)) {
            EditorRun.menu(cells, R.id.menuEditorCellsDone);
        }
        EditorRun.menu(cells, R.id.menuEditorSelectCells);
        EditorRun.tap(grid(cells), position);
    }

    /**
     * Taps the panel in the sliding list of move/copy targets (the other panels), and lets the
     * work finish.
     */
    private static void choosePanel(EditorCellGridActivity cells, String name) {
        ListView list = page(cells).getView().findViewById(R.id.listView);
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            targets.add(((Panel) list.getAdapter().getItem(i)).getName());
        }
        assertFalse("the shown panel is no target: " + targets, targets.contains(cells.getSupportActionBar().getTitle().toString()));
        int position = targets.indexOf(name);
        assertTrue("target panel " + name, position >= 0);
        list.performItemClick(null, position, position);
        Host.idle(1500);
    }

    /** Turns the column picker on top to this count and confirms it. */
    private static void pickColumns(EditorCellGridActivity cells, int columns) {
        android.app.Dialog picker = EditorRun.dialog();
        antistatic.spinnerwheel.WheelVerticalView wheel = picker.findViewById(R.id.dialogColumnPicker);
        wheel.setCurrentItem(columns - cells.getResources().getInteger(R.integer.grid_column_min));
        EditorRun.press(picker, DialogInterface.BUTTON_POSITIVE);
        Host.idle(1000);
    }

    private static List<Long> sorted(List<Long> ids) {
        Collections.sort(ids);
        return ids;
    }
}
