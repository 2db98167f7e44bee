/*
 * Robolectric tests that drive PanelsActivity, opened through MainScreen.start, against a
 * HomeServer started from command-line style options, with connections saved in the app database
 * through Host.saveConnection. Each test saves one or more NetworkConnection rows and starts the
 * screen. It then polls with await until the status strip colour, the stored cells, a shown dialog
 * or a started intent shows the expected outcome. The tests share process-wide state (the default
 * EventBus, the NetworkConnectionManager singleton and the database), so setUp resets the status
 * and wakes the bus before each test. The helpers find shown dialogs by message or content and
 * click drawer rows by text, id or view type.
 */
package pl.fenvovex.fhome.radio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvovex.fhomeradio.common.utils.SettingsUtils;
import com.fenvovex.fhomeradio.common.views.VersionView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellDao;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.activities.ConnectionListActivity;
import pl.fenvovex.fhome.radio.grid.EditorPanelGridActivity;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs, each from the app's start (SplashActivity, then the
 * PanelsActivity it opens) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The stand-in's cells (object ids). */
    static final List<Long> CELLS = Arrays.asList(101L, 102L, 103L, 104L, 201L, 202L, 203L, 204L, 205L);
    /**
     * Background colour of the connectionStatus strip once connected directly; statusColor returns
     * 0 for any other background, so an unset strip never matches it.
     */
    static final int CONNECTED = Color.parseColor("#60ff00");
    /**
     * The strip's colour once the connection goes through the cloud relay, as awaited in
     * failsOverToCloudAndShowsCloudErrors.
     */
    static final int CONNECTED_CLOUD = Color.parseColor("#4286f4");

    /**
     * Null until a test starts a server; tests that stop it themselves set it back to null so
     * tearDown does not stop it a second time.
     */
    private HomeServer server;
    /**
     * Set by start() and closed in tearDown; switchesServerFromDrawer replaces it with the
     * restarted screen, so that one is closed instead.
     */
    private ActivityController<PanelsActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Every test starts on the Wi-Fi network named "home", before any screen exists.
        Host.onWifi("home");
        // Done before each test and ahead of the first screen, so events the screen posts to the
        // main thread get delivered.
        wakeEventBus();
        // The status, kept by a singleton, starts unknown as in a new process.
        NetworkConnectionManager.instance().setConnectionStatus(0, false);
    }

    @After
    public void tearDown() {
        // Both checks cover tests that failed before starting anything, and tests that already
        // closed and cleared their own screen or server.
        if (screen != null) {
            MainScreen.close(screen);
        }
        if (server != null) {
            server.stop();
        }
        // What the stopped server and closed screen posted to the main thread runs before the test ends.
        Host.idle(500);
    }

    /** The app opens on the saved (REST) server's panels; while it is down it keeps trying. */
    @Test
    public void landsOnSavedServerAfterItComesUp() throws Exception {
        // The options are parsed before the server runs, so the saved connection can carry
        // options.uuid while nothing listens yet; the address's port matches --rest-tls-port.
        HomeServer.Options options = HomeServer.Options.parse("--version", "2.4.0", "--rest-tls-port", "8443", "--no-cloud");
        NetworkConnection connection = Host.saveConnection("127.0.0.1:8443", "1234", "", options.uuid);
        PanelsActivity activity = start();
        // Nothing answers yet, so no cells have been stored for the connection.
        assertTrue(cells(connection).isEmpty());

        // Started only after the screen is up, so the app reaches it only by retrying.
        server = HomeServer.start(options);
        // Polls for up to two minutes until the strip turns the connected colour.
        await("connected", () -> statusColor(activity) == CONNECTED);
        assertEquals(CELLS, cells(connection));
        assertEquals("127.0.0.1:8443", ((TextView) activity.findViewById(R.id.connectionName)).getText().toString());
    }

    /** Each protocol loads the stand-in's cells into the database. */
    @Test
    public void loadsCellsOverEachProtocol() throws Exception {
        for (String version : new String[]{"2.3.0", "2.4.0", "2.5.0", "2.5.2"}) {
            // Versions 2.3.x and 2.4.x are served over REST on TLS port 8443 and saved with that
            // port; later ones, here 2.5.0 and 2.5.2, are reached by web socket at the bare host.
            boolean webSocket = !version.startsWith("2.3") && !version.startsWith("2.4");
            server = webSocket ? HomeServer.start(HomeServer.Options.parse("--version", version, "--no-cloud"))
                    : HomeServer.start(HomeServer.Options.parse("--version", version, "--rest-tls-port", "8443", "--no-cloud"));
            NetworkConnection connection = Host.saveConnection(webSocket ? "127.0.0.1" : "127.0.0.1:8443", "1234", "admin", server.uuid());
            // As the connection screen stores it after asking the server.
            connection.setHomerVersion(version);
            connection.update();
            // Each round starts as a first run of the app.
            FHomeApplication.getInstance().setFirstRun(true);
            start();
            // Waits until the current connection reports its configuration downloaded, then
            // compares the stored cells with the version as the failure label.
            await(version + " configuration downloaded", () -> NetworkConnectionManager.instance().getCurrentConnection().isConfigDownloaded());
            assertEquals(version, CELLS, cells(connection));
            // This round's screen and server are closed and cleared before the next round, so each
            // version starts its own and tearDown finds nothing left over.
            MainScreen.close(screen);
            screen = null;
            server.stop();
            server = null;
        }
    }

    /** First run with no saved server: the LAN is searched, and finding none leads to the connection list. */
    @Test
    public void firstRunSearchesLanThenOffersConnectionList() throws Exception {
        // No server is saved, so the search has to run out; the short search keeps that wait far
        // below await's limit.
        fastSearch();
        PanelsActivity activity = start();
        // The searching dialog must be showing right after start, before any idling.
        Dialog searching = dialogSaying(activity.getString(R.string.searchingHomer));
        assertNotNull(searching);

        // Once the timeout dialog appears, the searching dialog kept from before must be hidden.
        await("nothing found", () -> dialogSaying(activity.getString(R.string.homerSearchTimeout)) != null);
        assertFalse(searching.isShowing());
        press(dialogSaying(activity.getString(R.string.homerSearchTimeout)), Dialog.BUTTON_POSITIVE);
        // The list is started for a result, so it is read from the for-result queue rather than
        // the plain one.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConnectionListActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    /** Without a stored password the app asks for login and password; a wrong one is refused. */
    @Test
    public void passwordDialogRejectsWrongAndKeepsRightPassword() throws Exception {
        // The server wants both login and password while the saved row below has neither, so the
        // app must ask.
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.2", "--password", "1234", "--login", "admin", "--no-cloud"));
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "", "", server.uuid());
        connection.setHomerVersion("2.5.2");
        connection.update();
        PanelsActivity activity = start();

        Dialog dialog = passwordDialog();
        // With no login saved, the dialog also shows its login field.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loginLayout).getVisibility());
        enterPassword(dialog, "admin", "4321");
        // A refused password brings up a new dialog, so the wait compares by identity with the
        // first one instead of accepting any password dialog.
        await("asked again", () -> passwordDialog() != null && passwordDialog() != dialog);
        // The refusal is recorded on the current connection.
        assertFalse(NetworkConnectionManager.instance().getCurrentConnection().getValidPassword());

        enterPassword(passwordDialog(), "admin", "1234");
        // Both the colour and a full set of cells are awaited, so the check cannot pass on the
        // colour alone before the cells are stored.
        await("connected", () -> statusColor(activity) == CONNECTED && cells(connection).size() == CELLS.size());
        // After success the right password and the typed login are stored on the current
        // connection.
        NetworkConnection stored = NetworkConnectionManager.instance().getCurrentConnection();
        assertTrue(stored.getValidPassword());
        assertEquals("admin", stored.getLogin());
        assertNull("no progress left open", showing(ProgressDialog.class));
    }

    /** When the server stops answering at its LAN address the LAN is searched again; finding nothing says so. */
    @Test
    public void lostLanAddressSearchesAgainThenReportsFailure() throws Exception {
        // The short search keeps the time until the failure dialog small.
        fastSearch();
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--no-cloud"));
        saveWebSocketConnection("2.5.0");
        PanelsActivity activity = start();
        await("connected", () -> statusColor(activity) == CONNECTED);

        // Stopping the server makes the LAN address stop answering; the field is cleared so
        // tearDown skips it.
        server.stop();
        server = null;
        await("searching", () -> dialogSaying(activity.getString(R.string.reconnectingHomer)) != null);
        await("failed", () -> dialogSaying(activity.getString(R.string.reconnectingFailed)) != null);
        assertEquals(2, NetworkConnectionManager.instance().getStatus());

        // The negative button on the failure dialog starts the search again, which the searching
        // dialog shows at once.
        press(dialogSaying(activity.getString(R.string.reconnectingFailed)), Dialog.BUTTON_NEGATIVE);
        assertNotNull("searching again", dialogSaying(activity.getString(R.string.reconnectingHomer)));
    }

    /** LAN and WAN unreachable, the web-socket manager goes through the cloud relay; a cloud error shows its dialog. */
    @Test
    public void failsOverToCloudAndShowsCloudErrors() throws Exception {
        // Runs with cloud options instead of the other tests' --no-cloud, so the relay path is
        // available.
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.2",
                "--cloud-account", "me@home.example:secret", "--cloud-relation", "me@home.example"));
        // Kept so the restarted server below keeps the same identity.
        String uuid = server.uuid();
        NetworkConnection connection = saveCloudConnection("me@home.example");
        PanelsActivity activity = start();
        // Waits for both the cloud colour and the full set of cells.
        await("connected through the cloud", () -> statusColor(activity) == CONNECTED_CLOUD && cells(connection).size() == CELLS.size());
        // The connection records that its last working address was the proxy.
        assertEquals(AddressType.PROXY, NetworkConnectionManager.instance().getCurrentConnection().getLastAddressType());

        // The relay no longer knows the account.
        server.stop();
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.2", "--uuid", uuid));
        // The cloud error shows as a fragment, so it is looked up by its tag in the fragment
        // manager rather than among the shown dialogs.
        await("cloud error", () -> activity.getSupportFragmentManager().findFragmentByTag("ConnectionCloudInfoDialog") != null);
    }

    /** Picking another server in the drawer's header makes it current and opens its panels. */
    @Test
    public void switchesServerFromDrawer() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.4.0", "--rest-tls-port", "8443", "--no-cloud"));
        // Only "Home" has a server behind it; "Away" points at port 8444 with uuid "away", where
        // nothing runs.
        NetworkConnection home = Host.saveConnection("127.0.0.1:8443", "1234", "", server.uuid());
        home.setName("Home");
        home.update();
        NetworkConnection away = Host.saveConnection("127.0.0.1:8444", "1234", "", "away");
        away.setName("Away");
        away.update();
        PanelsActivity activity = start();

        // Opening the account header first lists the saved servers as drawer rows.
        clickInDrawer(activity, R.id.material_drawer_account_header);
        // The text click skips the header row, which may also show a server name, so it hits the
        // "Home" entry.
        clickInDrawer(activity, "Home");
        // peek leaves the intent queued so the next line can take it.
        await("restarted", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanelsActivity.class.getName(), restart.getComponent().getClassName());
        // The switch has made Home current before the new screen exists.
        assertEquals(home.getId(), NetworkConnectionManager.instance().getCurrentConnection().getId());

        // Robolectric records the restart intent without launching it, so the test ends the old
        // screen and builds a new one from that intent; the new controller replaces screen so
        // tearDown closes it.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(PanelsActivity.class, restart).setup();
        await("home's cells", () -> cells(home).size() == CELLS.size());
        assertEquals("Home", ((TextView) screen.get().findViewById(R.id.connectionName)).getText().toString());
    }

    /** The drawer header's server settings entry opens the connection list. */
    @Test
    public void serverSettingsOpensConnectionList() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--no-cloud"));
        saveWebSocketConnection("2.5.0");
        PanelsActivity activity = start();

        clickInDrawer(activity, R.id.material_drawer_account_header);
        clickInDrawer(activity, activity.getString(R.string.toolbar_server_settings));
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConnectionListActivity.class.getName(), next.intent.getComponent().getClassName());
        // The list must be started with the connection list request code.
        assertEquals(pl.fenvovex.fhome.radio.utils.NavigationUtils.ConnectionListActivityRequested.REQUEST_CODE, next.requestCode);
    }

    /** The drawer's label entry hides the cell labels (kept in the settings) and then offers to show them. */
    @Test
    public void hidesAndShowsLabelsFromDrawer() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--no-cloud"));
        saveWebSocketConnection("2.5.0");
        PanelsActivity activity = start();
        // Labels start shown, as read from the persisted settings.
        assertFalse(SettingsUtils.getInstance(activity).labelsAreHidden());

        // The same drawer entry changes its text after hiding, so the second click looks for the
        // show-label text.
        clickInDrawer(activity, activity.getString(R.string.toolbar_hide_label));
        assertTrue(SettingsUtils.getInstance(activity).labelsAreHidden());
        clickInDrawer(activity, activity.getString(R.string.toolbar_show_label));
        assertFalse(SettingsUtils.getInstance(activity).labelsAreHidden());
    }

    /** A server updated to a new version and project leads, through its dialogs, to the editor. */
    @Test
    public void versionChangesLeadToEditor() throws Exception {
        // Starts at version 2.5.1 with project version 1; the restart below raises both while
        // keeping the uuid, so the app sees the same server changed.
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.1", "--project-version", "1", "--no-cloud"));
        String uuid = server.uuid();
        NetworkConnection connection = saveWebSocketConnection("2.5.1");
        connection.setImportPanelsDialogShown(true);
        connection.update();
        PanelsActivity activity = start();
        await("connected", () -> statusColor(activity) == CONNECTED);

        server.stop();
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.2", "--project-version", "2", "--uuid", uuid, "--no-cloud"));
        // The version dialog is awaited first, then the import dialog.
        await("server version dialog", () -> dialogSaying(activity.getString(R.string.server_version_changed_dialog_title)) != null);
        await("import dialog", () -> dialogSaying(activity.getString(R.string.import_server_configuration_dialog_title)) != null);
        // By the time the import dialog shows, the new version is stored on the current
        // connection.
        assertEquals("2.5.2", NetworkConnectionManager.instance().getCurrentConnection().getHomerVersion());
        press(dialogSaying(activity.getString(R.string.import_server_configuration_dialog_title)), Dialog.BUTTON_POSITIVE);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorPanelGridActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is asked to load the server's panels as it starts.
        assertTrue(editor.getBooleanExtra(NavigationUtils.EditorPanelGridRequested.ARG_LOAD_SERVER_PANELS_ON_START, false));
    }

    /** The drawer's about entry opens the vendor page in a browser. */
    @Test
    public void aboutOpensVendorPage() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--no-cloud"));
        saveWebSocketConnection("2.5.0");
        PanelsActivity activity = start();

        clickInDrawer(activity, activity.getString(R.string.toolbar_about));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // A plain view intent with the vendor page as its data, not wrapped in a chooser.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vendor.example/pl/system-bezprzewodowy.html", browser.getDataString());
    }

    /** The drawer's version footer sends a diagnostic report by e-mail, without the server password. */
    @Test
    public void versionFooterSendsDiagnosticReport() throws Exception {
        // A password unlikely to appear by chance, so its absence from the report means something.
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--password", "s3cret-pw", "--no-cloud"));
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "s3cret-pw", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
        PanelsActivity activity = start();

        RecyclerView drawer = activity.findViewById(R.id.material_drawer_recycler_view);
        // Scrolls to the last item so the footer row is laid out; the short idle lets the list
        // bind it before the search.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        Host.idle(100);
        // The footer is found by its view type anywhere under the drawer, not by its text.
        find(drawer, VersionView.class).performClick();
        await("report", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent comes wrapped in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report names the server address yet leaves out the password saved with it.
        assertTrue(report, report.contains("127.0.0.1"));
        assertFalse(report, report.contains("s3cret-pw"));
    }

    // ---- helpers ----

    NetworkConnection saveWebSocketConnection(String version) {
        // Needs a running server for its uuid; the bare host with no port is how the web-socket
        // tests save their address.
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", server.uuid());
        // As the connection screen saves it after asking the server its version.
        connection.setHomerVersion(version);
        connection.update();
        return connection;
    }

    /** A connection whose LAN and WAN addresses answer nothing, with cloud access for the account. */
    private NetworkConnection saveCloudConnection(String email) {
        // Nothing listens at these loopback addresses, so only the cloud relay can reach the
        // server; the server must already be started for its uuid.
        NetworkConnection connection = Host.saveConnection("127.0.0.2", "1234", "admin", server.uuid());
        connection.setWanAddress("127.0.0.3");
        connection.setHomerVersion("2.5.2");
        ProxySettings proxy = new ProxySettings();
        proxy.setProxyLogin(email);
        proxy.setProxyPassword("secret");
        proxy.setDeviceUUID(server.uuid());
        // The proxy row is inserted before the connection refers to it and before the connection
        // is updated.
        DbApplication.daoSession().getProxySettingsDao().insert(proxy);
        connection.setProxySettings(proxy);
        connection.update();
        return connection;
    }

    private PanelsActivity start() throws Exception {
        // Kept in the field so tearDown closes it even when the test fails.
        screen = MainScreen.start();
        return screen.get();
    }

    /**
     * Robolectric drops the main looper's messages at the end of each test. EventBus's main-thread
     * poster whose message was dropped so would wait for ever (all tests share EventBus.getDefault());
     * a message to it delivers what is queued and lets it post again.
     */
    static void wakeEventBus() throws Exception {
        // The poster is a private field, so it is read by reflection; an empty message with what 0
        // then goes to the default bus's handler.
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        ((Handler) poster.get(EventBus.getDefault())).sendEmptyMessage(0);
    }

    /** A strong signal gives the shortest LAN search (two rounds of five seconds). */
    static void fastSearch() {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A signal of -50 dBm on the current connection info is what selects the short search.
        shadowOf(wifiManager.getConnectionInfo()).setRssi(-50);
    }

    static List<Long> cells(NetworkConnection connection) {
        List<Long> ids = new ArrayList<>();
        for (Cell cell : DbApplication.daoSession().getCellDao().queryBuilder()
                .where(CellDao.Properties.NetworkConnectionId.eq(connection.getId())).list()) {
            ids.add(cell.getObjectId());
        }
        // A TreeSet sorts and drops duplicates, so ids 202, 101, 101 give [101, 202], the same
        // order as CELLS; no rows give an empty list.
        return new ArrayList<>(new TreeSet<>(ids));
    }

    static int statusColor(Activity activity) {
        View strip = activity.findViewById(R.id.connectionStatus);
        // Any other background, or none, gives 0 (fully transparent), which matches neither
        // connected colour.
        return strip.getBackground() instanceof ColorDrawable ? ((ColorDrawable) strip.getBackground()).getColor() : 0;
    }

    static void await(String what, BooleanSupplier condition) {
        // Idles for up to 120000 ms until the condition holds; the condition is checked once more
        // afterwards so a timeout fails with the given label instead of passing silently.
        Host.idleUntil(condition, 120000);
        assertTrue(what, condition.getAsBoolean());
    }

    /** The showing dialog whose message is this text. */
    static Dialog dialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in Robolectric's list, so only those still showing count;
            // contentEquals compares the message text whatever its CharSequence type; the first
            // match is returned, or null.
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null && text.contentEquals(message.getText())) {
                return dialog;
            }
        }
        return null;
    }

    static Dialog showing(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isInstance also matches subclasses of the given type.
            if (dialog.isShowing() && type.isInstance(dialog)) {
                return dialog;
            }
        }
        return null;
    }

    static Dialog passwordDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts as the password dialog if it holds a password field, whatever its
            // message.
            if (dialog.isShowing() && dialog.findViewById(R.id.passwordText) != null) {
                return dialog;
            }
        }
        return null;
    }

    static void enterPassword(Dialog dialog, String login, String password) {
        ((EditText) dialog.findViewById(R.id.loginText)).setText(login);
        ((EditText) dialog.findViewById(R.id.passwordText)).setText(password);
        // Both fields are filled before the positive button submits them.
        press(dialog, Dialog.BUTTON_POSITIVE);
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // The short idle lets the click posted through the looper run before the caller looks at
        // the result.
        Host.idle(100);
    }

    /** Clicks the drawer row holding this text. */
    static void clickInDrawer(Activity activity, String text) {
        RecyclerView drawer = activity.findViewById(R.id.material_drawer_recycler_view);
        // Idles first so rows are laid out; only rows currently attached to the RecyclerView are
        // searched, so an entry scrolled off screen is not found.
        Host.idle(100);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            // The account header also shows the active server's name.
            if (row.findViewById(R.id.material_drawer_account_header) == null && hasText(row, text)) {
                // Only the first row holding the text is clicked.
                row.performClick();
                Host.idle(100);
                return;
            }
        }
        // Reaching here means no attached row held the text.
        throw new AssertionError("no drawer row " + text);
    }

    /** Clicks the drawer view with this id. */
    static void clickInDrawer(Activity activity, int id) {
        RecyclerView drawer = activity.findViewById(R.id.material_drawer_recycler_view);
        // The first view with the id anywhere in the drawer is clicked; unlike the text variant,
        // the header is not skipped.
        drawer.findViewById(id).performClick();
        Host.idle(100);
    }

    private static boolean hasText(View view, String text) {
        // Depth-first over the tree, the view itself and then each child; the text must equal the
        // whole label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first with the root first; returns the first view of the type, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
