package pl.fenvovex.fhome.radio.grid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.CellPositionService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.activities.SplashActivity;
import pl.fenvovex.fhome.radio.grid.views.GridView;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A run of the app for the editor tests: the app started from its launcher against the stand-in,
 * the screens it opens, and the user's taps on them. close() ends every screen it built.
 */
final class EditorRun {

    static final String PASSWORD = "1234";

    final HomeServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /** The intent each screen was started with. */
    private final java.util.Map<Activity, Intent> intents = new java.util.HashMap<>();

    private EditorRun(HomeServer server) {
        this.server = server;
        clearMainThreadPoster();
    }

    /**
     * EventBus's main-thread poster is shared by all tests of the JVM. When a test ends while it
     * has a delivery queued, Robolectric drops the looper message but the poster stays "active"
     * and never posts to the main thread again; events to MAIN subscribers would then be lost.
     */
    private static void clearMainThreadPoster() {
        try {
            Object bus = org.greenrobot.eventbus.EventBus.getDefault();
            java.lang.reflect.Field posterField = bus.getClass().getDeclaredField("mainThreadPoster");
            posterField.setAccessible(true);
            Object poster = posterField.get(bus);
            java.lang.reflect.Field queueField = poster.getClass().getDeclaredField("queue");
            queueField.setAccessible(true);
            Object queue = queueField.get(poster);
            java.lang.reflect.Method poll = queue.getClass().getDeclaredMethod("poll");
            poll.setAccessible(true);
            synchronized (poster) {
                while (poll.invoke(queue) != null) {
                    // a delivery left from an earlier test
                }
                java.lang.reflect.Field active = poster.getClass().getDeclaredField("handlerActive");
                active.setAccessible(true);
                active.set(poster, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A REST server before 2.4.0 (the app's first manager, with panels on the server). */
    static EditorRun restServer() throws Exception {
        return new EditorRun(HomeServer.start(HomeServer.Options.parse("--version", "2.3.0", "--password", PASSWORD,
                "--rest-tls-port", "8443", "--no-cloud")));
    }

    /** A web-socket server (wss, 2.5.2), whose configuration the app can keep. */
    static EditorRun webSocketServer() throws Exception {
        return new EditorRun(HomeServer.start(HomeServer.Options.parse("--version", "2.5.2", "--password", PASSWORD,
                "--login", "admin", "--no-cloud", "--no-battery")));
    }

    /**
     * The connection the user saved before; the offer to import the server's panels was already
     * answered unless importOffer.
     */
    NetworkConnection saveConnection(boolean importOffer) {
        Host.onWifi("home");
        boolean rest = server.wsPort() < 0;
        NetworkConnection connection = Host.saveConnection(rest ? "127.0.0.1:8443" : "127.0.0.1", PASSWORD,
                rest ? "" : "admin", server.uuid());
        if (!rest) {
            // learned when the user added it (a web-socket server has no REST status to ask)
            connection.setHomerVersion("2.5.2");
        }
        connection.setImportPanelsDialogShown(!importOffer);
        connection.update();
        return connection;
    }

    /** The app from its launcher to the main screen, connected to the server. */
    PanelsActivity startApp() {
        Activity splash = build(SplashActivity.class, null);
        Host.idle(2500);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash screen opens the main screen", main);
        PanelsActivity panels = (PanelsActivity) build(PanelsActivity.class, main);
        waitFor("connected", () -> NetworkConnectionManager.instance().getStatus() == 4, 30000);
        Host.idle(1000);
        return panels;
    }

    /** Taps the drawer's "Panel editor" item; returns the screen it asks for. */
    static ShadowActivity.IntentForResult tapDrawerEditor(PanelsActivity panels) {
        View item = findText(panels.getWindow().getDecorView(), panels.getString(pl.fenvovex.fhome.radio.R.string.toolbar_editor));
        assertNotNull("the drawer has the editor item", item);
        ((View) item.getParent()).performClick();
        Host.idle(300);
        ShadowActivity.IntentForResult request = shadowOf(panels).getNextStartedActivityForResult();
        assertNotNull("the editor is asked for", request);
        return request;
    }

    /** The app started, and its editor opened from the drawer. */
    EditorPanelGridActivity openEditor() {
        return (EditorPanelGridActivity) follow(tapDrawerEditor(startApp()).intent);
    }

    /** Builds the activity the intent names, as Android would start it. */
    Activity follow(Intent intent) {
        assertNotNull("a screen is started", intent);
        try {
            Activity activity = build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            intents.put(activity, intent);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        controller.setup();
        Host.idle(300);
        return controller.get();
    }

    /** The screen that started this one gets its result and comes back to the front. */
    void finishInto(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.getClass().getSimpleName() + " is finished", finished.isFinishing());
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == finished) {
                controller.pause().stop().destroy();
            }
        }
        controllers.removeIf(controller -> controller.get() == finished);
        shadowOf(caller).receiveResult(intents.get(finished), shadow.getResultCode(), shadow.getResultIntent());
        resume(caller);
    }

    /** The screen comes back to the front (after one it started is closed). */
    void resume(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.restart().resume();
            }
        }
        // pages load their grids a second after they are made again (EditorPanelFragment)
        Host.idle(1500);
    }

    /** The screen goes behind the one it started. */
    void pause(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop();
            }
        }
    }

    /** The screen's options menu as it is now, with its action views. */
    static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps an options-menu item, which must be shown on the screen's menu as it is now. */
    static void menu(Activity activity, int itemId) {
        MenuItem item = optionsMenu(activity).findItem(itemId);
        assertNotNull("menu item " + itemId, item);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        assertTrue(activity.onOptionsItemSelected(item));
        Host.idle(300);
    }

    /** Whether the screen's options menu shows the item now. */
    static boolean menuShows(Activity activity, int itemId) {
        return optionsMenu(activity).findItem(itemId).isVisible();
    }

    /** Types into the search field of the screen's menu. */
    static void search(Activity activity, int itemId, String text) {
        SearchView searchView = (SearchView) optionsMenu(activity).findItem(itemId).getActionView();
        searchView.setQuery(text, false);
        Host.idle(300);
    }

    /** The dialog on top, showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Whether a dialog (such as a progress) is showing. */
    static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Types into the name dialog on top and confirms it. */
    static void typeName(String name) {
        Dialog dialog = dialog();
        TextView field = dialog.findViewById(R.id.etAlias);
        field.setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of an alert dialog (the platform's or AppCompat's). */
    static void press(Dialog dialog, int button) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        Host.idle(300);
    }

    /** Taps the grid item at this adapter position (a panel, cell or icon tile). */
    static void tap(GridView gridView, int position) {
        RecyclerView recyclerView = gridView.findViewById(R.id.recycler_view);
        View child = layoutPosition(recyclerView, position);
        int[] at = centre(child);
        long time = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        Host.idle(300);
    }

    private static View layoutPosition(RecyclerView recyclerView, int position) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.EXACTLY));
        recyclerView.layout(recyclerView.getLeft(), recyclerView.getTop(), recyclerView.getRight(), recyclerView.getBottom());
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull("grid item " + position + " is on the screen", holder);
        return holder.itemView;
    }

    private static int[] centre(View child) {
        return new int[]{(child.getLeft() + child.getRight()) / 2, (child.getTop() + child.getBottom()) / 2};
    }

    /**
     * Long-presses the grid item at from, drags it onto the item at to and lets go, as the user
     * rearranges a panel.
     */
    static void drag(GridView gridView, int from, int to) {
        drag(gridView, from, to, MotionEvent.ACTION_UP);
    }

    /** As drag, but the gesture ends cancelled (the system takes it) instead of let go. */
    static void dragCancelled(GridView gridView, int from, int to) {
        drag(gridView, from, to, MotionEvent.ACTION_CANCEL);
    }

    private static void drag(GridView gridView, int from, int to, int endAction) {
        RecyclerView recyclerView = gridView.findViewById(R.id.recycler_view);
        int[] start = centre(layoutPosition(recyclerView, from));
        int[] end = centre(layoutPosition(recyclerView, to));
        // The drag scrolls by a frame callback that posts itself again; frames come only as app
        // time passes, or the looper would run frames forever.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        try {
            long time = SystemClock.uptimeMillis();
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
            Host.idle(600);
            int steps = 10;
            for (int i = 1; i <= steps; i++) {
                float x = start[0] + (end[0] - start[0]) * i / (float) steps;
                float y = start[1] + (end[1] - start[1]) * i / (float) steps;
                recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
                Host.idle(100);
            }
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), endAction, end[0], end[1], 0));
            Host.idle(1000);
        } finally {
            org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        }
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app run until the condition holds, at most this long. */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        Host.idleUntil(condition, millis);
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting: " + what);
        }
    }

    /** The stored position of the cell on the panel in this orientation, as "x,y", or null. */
    static String position(Cell cell, Panel panel, pl.com.fenvovex.fhome.db.customtype.Orientation orientation) {
        CellPosition position = CellPositionService.instance().getCellPositionForCellAndPanel(cell.getId(), panel.getId(), orientation);
        return position == null ? null : position.getX() + "," + position.getY();
    }

    static void assertPosition(String expected, Cell cell, Panel panel, pl.com.fenvovex.fhome.db.customtype.Orientation orientation) {
        assertEquals(cell.getName() + " on " + panel.getName(), expected, position(cell, panel, orientation));
    }

    /** Ends every screen built, newest first, and stops the stand-in. */
    void close() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            try {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // a screen that cannot end cleanly must not hide the test's own result
            }
        }
        controllers.clear();
        server.stop();
        // deliveries still on their way reach the main looper before the test ends
        Host.idle(500);
    }
}
