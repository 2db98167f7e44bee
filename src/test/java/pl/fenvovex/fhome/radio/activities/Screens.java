package pl.fenvovex.fhome.radio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.DaoMaster;
import pl.com.fenvovex.fhome.db.dao.DaoSession;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.NetworkConnectionDao;
import pl.com.fenvovex.fhome.db.event.StartServerSettingsEvent;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.R;
import standin.HomeServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's task as the user walks it: screens opened from the start and left with back, each with
 * the result it returns; and the steps on the dialogs of the connection screens.
 */
final class Screens {

    /** The task's screens, top first, with the request code each was started for (-1: none). */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    private final Map<ActivityController<?>, Integer> requestCodes = new HashMap<>();

    /** The launcher's splash, then the main screen it opens. */
    PanelsActivity openMain() {
        SplashActivity splash = show(SplashActivity.class, null, -1);
        Host.idle(2500);
        PanelsActivity main = next(splash, PanelsActivity.class);
        Host.idle(1000);
        return main;
    }

    /** Main screen → settings (the drawer header's "server settings" posts StartServerSettingsEvent). */
    ConnectionListActivity openSettings() {
        return openSettings(openMain());
    }

    ConnectionListActivity openSettings(PanelsActivity main) {
        EventBus.getDefault().post(new StartServerSettingsEvent());
        return next(main, ConnectionListActivity.class);
    }

    /** The last screen of this type that the activity started, opened as Android would. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult found = null;
        for (ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult(); started != null;
             started = shadowOf(from).getNextStartedActivityForResult()) {
            if (type.getName().equals(started.intent.getComponent().getClassName())) {
                found = started;
            }
        }
        assertNotNull(type.getSimpleName() + " started", found);
        if ((found.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            closeAll();
        }
        return show(type, found.intent, found.requestCode);
    }

    /** The top screen has finished: the one below comes back and gets its result. */
    Activity back() {
        ActivityController<?> top = screens.pop();
        Activity finished = top.get();
        close(top);
        ActivityController<?> below = screens.peek();
        below.restart();
        if (requestCodes.get(top) >= 0) {
            shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        below.resume();
        Host.idle(300);
        return below.get();
    }

    /** The user leaves the app from the top screen and comes back to it. */
    void awayAndBack() {
        screens.peek().pause().stop().restart().resume();
        Host.idle(300);
    }

    void closeAll() {
        while (!screens.isEmpty()) {
            close(screens.pop());
        }
    }

    /** Builds the screen as Android starts it: the one below is paused, then stopped. */
    private <T extends Activity> T show(Class<T> type, Intent intent, int requestCode) {
        ActivityController<?> below = screens.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (below != null) {
            below.stop();
        }
        screens.push(controller);
        requestCodes.put(controller, requestCode);
        return controller.get();
    }

    private static void close(ActivityController<?> controller) {
        try {
            controller.pause();
        } catch (RuntimeException ignored) {
            // not resumed
        }
        try {
            controller.stop();
        } catch (RuntimeException ignored) {
            // not started
        }
        try {
            controller.destroy();
        } catch (RuntimeException ignored) {
            // already destroyed
        }
    }

    /**
     * Lets what the closed screens and the stopped server posted to the main thread run before the
     * test ends: a message dropped with the test's main looper would leave EventBus's main-thread
     * poster waiting for it, and the later tests of this JVM would get no main-thread events.
     */
    static void settle() {
        Host.idle(500);
    }

    static boolean started(Activity from, Class<? extends Activity> type) {
        Intent peek = shadowOf(from).peekNextStartedActivity();
        return peek != null && type.getName().equals(peek.getComponent().getClassName());
    }

    // ---- the stand-in and what the user saved before --------------------------------------------

    /** The server stand-in named "Home", login "admin", with these options. */
    static HomeServer start(String... options) throws Exception {
        String[] all = Arrays.copyOf(options, options.length + 4);
        System.arraycopy(new String[]{"--name", "Home", "--login", "admin"}, 0, all, options.length, 4);
        return HomeServer.start(HomeServer.Options.parse(all));
    }

    /** A server the user saved before, last reached over LAN, with password "1234". */
    static NetworkConnection saved(String name, String address, String version, String login, String uuid) {
        NetworkConnection connection = new NetworkConnection();
        connection.setName(name);
        connection.setLanAddress(address);
        connection.setPassword("1234");
        connection.setLogin(login);
        connection.setHomerVersion(version);
        connection.setDeviceUUID(uuid);
        connection.setValidPassword(true);
        connection.setLastAddressType(AddressType.LAN);
        NetworkConnectionManager.instance().addConnection(connection);
        return connection;
    }

    static NetworkConnection current(NetworkConnection connection) {
        NetworkConnectionManager.instance().setCurrentConnection(connection);
        return connection;
    }

    /** The connection as stored in the database now (read past the app's cached entities). */
    static NetworkConnection stored(long id) {
        return database().getNetworkConnectionDao().load(id);
    }

    static NetworkConnection stored(String uuid) {
        return database().getNetworkConnectionDao().queryBuilder()
                .where(NetworkConnectionDao.Properties.DeviceUUID.eq(uuid)).unique();
    }

    private static DaoSession database() {
        return new DaoMaster(DbApplication.daoSession().getDatabase()).newSession(IdentityScopeType.None);
    }

    // ---- dialogs and rows ---------------------------------------------------------------------------

    /** Taps the dialog's positive button (its click reaches the listener through the main looper). */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the open edit dialog and confirms it. */
    static void answer(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialoganswer)).setText(value);
        confirm(dialog);
    }

    /** The open password dialog (with a login field on web-socket servers), or null. */
    static AlertDialog passwordDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog instanceof AlertDialog && dialog.findViewById(R.id.passwordText) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static void enterPassword(String password, String login) {
        AlertDialog dialog = passwordDialog();
        assertNotNull("password dialog shown", dialog);
        ((EditText) dialog.findViewById(R.id.passwordText)).setText(password);
        ((EditText) dialog.findViewById(R.id.loginText)).setText(login);
        confirm(dialog);
    }

    static void pick(AlertDialog dialog, String item) {
        int index = items(dialog).indexOf(item);
        assertTrue(item + " offered in " + items(dialog), index >= 0);
        shadowOf(dialog).clickOnItem(index);
    }

    static List<String> items(AlertDialog dialog) {
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            texts[i] = items[i].toString();
        }
        return Arrays.asList(texts);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row's clickable part; the dialog it opens. */
    static AlertDialog tap(View row, int clickable) {
        row.findViewById(clickable).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void until(String what, BooleanSupplier condition, int seconds) {
        Host.idleUntil(condition, seconds * 1000L);
        assertTrue(what, condition.getAsBoolean());
    }
}
