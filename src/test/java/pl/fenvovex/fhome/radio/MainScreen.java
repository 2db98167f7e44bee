package pl.fenvovex.fhome.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.util.ConfigurationUtils;
import pl.fenvovex.fhome.radio.activities.SplashActivity;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.EditorPanelGridActivity;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the user reaches it: the app started from its launcher, and panels made in
 * the editor, which the main screen offers when the server's cells are loaded and no panel exists.
 */
final class MainScreen {

    private MainScreen() {
    }

    /** Starts the app from the launcher (SplashActivity) and lands on the main screen. */
    static ActivityController<PanelsActivity> start() throws Exception {
        Host.startProviders();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        ActivityController<PanelsActivity> main = Robolectric.buildActivity(PanelsActivity.class, next).setup();
        Host.idle(3000);
        return main;
    }

    /**
     * With the server's cells loaded, the main screen offers the editor; there each panel gets
     * the named cells (as the editor's "add panel" and ChooseCellActivity's "add" do), and the
     * main screen is back from the editor. Each panel is a name followed by its cells' object ids.
     */
    static void makePanelsInEditor(ActivityController<PanelsActivity> main, Object[]... panels) {
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the main screen offers the editor", offer != null && offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        Intent editor;
        do {
            editor = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        } while (!EditorPanelGridActivity.class.getName().equals(editor.getComponent().getClassName()));
        main.pause().stop();

        PanelManager panelManager = EditorApplication.getPanelManager();
        List<Cell> cells = NetworkConnectionManager.instance().getCurrentConnection().getCells();
        for (Object[] spec : panels) {
            Panel panel = new Panel();
            panel.setName((String) spec[0]);
            panel.setColumnCount(3, ConfigurationUtils.getCurrentOrientation(main.get()));
            panel.setGridX(2 + panelManager.getPanels().size());
            panel.setGridY(0);
            panelManager.addPanel(panel);
            for (int i = 1; i < spec.length; i++) {
                panelManager.addCellToPanel(cell(cells, (Long) spec[i]), panel);
            }
        }

        shadowOf(main.get()).receiveResult(editor, Activity.RESULT_OK, null);
        main.restart().resume();
        Host.idle(2000);
    }

    private static Cell cell(List<Cell> cells, long objectId) {
        for (Cell cell : cells) {
            if (cell.getObjectId() == objectId) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + objectId + " loaded from the server");
    }

    /**
     * Closes the main screen. The REST refresh loop ticks on while the manager is paused; it ends,
     * as in the app, on a tick that finds no current connection, so no tick is left pending.
     */
    static void close(ActivityController<PanelsActivity> main) {
        main.pause().stop().destroy();
        PanelManager panelManager = EditorApplication.getPanelManager();
        NetworkConnectionManager.instance().clearCurrentConnection();
        panelManager.resume();
        Host.idle(2500);
    }

    /** The grid item of the cell with this title on the current page. */
    static View cell(Activity activity, String title) {
        for (TextView text : texts(activity.findViewById(R.id.pager), R.id.cellTitle)) {
            if (title.contentEquals(text.getText())) {
                View item = text;
                while (item.getId() != R.id.container) {
                    item = (View) item.getParent();
                }
                return item;
            }
        }
        throw new AssertionError("no cell '" + title + "' on the screen");
    }

    /** The value the cell shows (its value text, as drawn on the cell). */
    static String shownValue(Activity activity, String title) {
        return ((TextView) cell(activity, title).findViewById(R.id.cellValue)).getText().toString();
    }

    /** The page titles of the panel tabs. */
    static List<String> tabs(Activity activity) {
        List<String> titles = new ArrayList<>();
        collect(activity.findViewById(R.id.sliding_tabs), titles);
        return titles;
    }

    /** A finger tap on the view, delivered through the activity's window. */
    static void tap(Activity activity, View view) {
        assertNotNull(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(300);
    }

    private static List<TextView> texts(View root, int id) {
        List<TextView> found = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    private static void collect(View root, List<String> titles) {
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            titles.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), titles);
            }
        }
    }
}
