/*
 * Drives the server-connection screens end to end under Robolectric. Each flow test starts a
 * HomeServer (with a cloud account where needed) and saves connections straight into
 * NetworkConnectionManager. It then walks from the splash or the settings list through rows,
 * dialogs and menu items with the Screens stack, which starts each screen as Android would and
 * hands results back on back(). Outcomes are checked against the database read past the entity
 * cache, against the server's own state, and against the intents and results the screens leave.
 * The tests under the rules heading pin down what the flows depend on, and the private helpers at
 * the end hold the user steps that repeat.
 */
package pl.fenvovex.fhome.radio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvovex.fhomeradio.common.utils.SecurityUtils;
import com.google.android.material.textfield.TextInputLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.event.StartChangePassActivityEvent;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.ProxySettingsService;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.event.CurrentConnectionNameChangedEvent;
import pl.fenvovex.fhome.radio.grid.BackgroundGridActivity;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.fenvovex.fhome.radio.activities.Screens.*;

/**
 * The server-connection jobs (ConnectionListActivity and the screens it opens), reached from the
 * app's start as the user does, against the server and cloud stand-ins; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionsTest {

    /**
     * The account's e-mail and password are used both in the --cloud-account option given to
     * HomeServer and in what the tests type, so a log-in matches the account only while the two
     * agree; inCloud stores the same pair in the proxy settings.
     */
    private static final String EMAIL = "anna@example.com";
    private static final String CLOUD_PASSWORD = "Cloud-pass1";

    /**
     * JUnit builds a new test instance for every test, so this stack of screens starts empty each
     * time; every screen a test opens has to go through it, or tearDown's closeAll cannot reach
     * it.
     */
    private final Screens screens = new Screens();
    /**
     * Null until a test starts a server; editOfServerReadBeforeRefreshIsSaved starts none, and
     * addByHandProbesWsThenWssThenRest resets it after stopping its own, which is why tearDown
     * checks before stopping.
     */
    private HomeServer server;

    @After
    public void tearDown() {
        // Screens are closed first, then the sticky event is dropped and the server stopped, and
        // settle runs last so the main-thread work all of them posted gets to run.
        screens.closeAll();
        // EventBus.getDefault() is one bus for the whole JVM and keeps a sticky event until it is
        // removed, so a name posted in one test would otherwise reach the screens of the next.
        EventBus.getDefault().removeStickyEvent(CurrentConnectionNameChangedEvent.class);
        if (server != null) {
            server.stop();
        }
        settle();
    }

    // ---- the jobs -----------------------------------------------------------------------------

    @Test
    public void listsSavedServersWithTheirMenus() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        // Home is the current connection and is saved first, and Office second with a random UUID
        // that no server answers; the list shows them in that order at rows 1 and 2, after the
        // header at row 0.
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        // Office has a null login, an address with a port and version 2.4.0, and the menu check
        // below treats it as a REST server.
        saved("Office", "127.0.0.1:8443", "2.4.0", null, UUID.randomUUID().toString());

        ConnectionListActivity settings = screens.openSettings();
        ListView list = settings.findViewById(R.id.connectionList2);

        // header, two servers, "add", "find", label, "app settings"
        assertEquals(7, list.getAdapter().getCount());
        // A row's name is the connection name followed by its login in brackets; Office, whose
        // login is null, shows its name alone.
        assertEquals("Home ( admin )", text(row(list, 1), R.id.connectionName));
        assertEquals("127.0.0.1", text(row(list, 1), R.id.connectionDescription));
        assertEquals("Office", text(row(list, 2), R.id.connectionName));

        // REST server: only what its API can do (no password change).
        AlertDialog menu = tap(row(list, 2), R.id.connectionRow);
        assertEquals(Arrays.asList("Connect", "Configuration", "Remove from list", "Change user"), items(menu));
        // Dismissed so that the next tap's menu is the latest alert dialog, which is what tap
        // returns.
        menu.dismiss();

        // Web-socket server: the same entries, with their actions.
        menu = tap(row(list, 1), R.id.connectionRow);
        assertEquals(Arrays.asList("Connect", "Configuration", "Remove from list", "Change user"), items(menu));
        // Item 1 is "Configuration" in the order asserted above; its intent is read from the list
        // activity without building the screen.
        shadowOf(menu).clickOnItem(1);
        Intent configuration = shadowOf(settings).getNextStartedActivity();
        assertEquals(ServerConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
        // getLongExtra falls back to -1 when the extra is missing, so the check fails on a missing
        // id as well as on a wrong one.
        assertEquals((long) home.getId(), configuration.getLongExtra("connectionId", -1));
    }

    @Test
    public void addsServerByHand() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        ConnectionListActivity settings = screens.openSettings();

        ConnectionEditActivity edit = addByHand(settings, "127.0.0.1", "admin", "1234");
        // The edit screen finishes itself only once the panels are loaded; until gives it up to 60
        // seconds and then asserts the condition once more.
        until("panels loaded, edit screen closed", edit::isFinishing, 60);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("connectionAdded", false));
        // Looked up by the server's UUID straight in the database, so this holds only if the app
        // learned the UUID from the server and wrote the row.
        NetworkConnection added = stored(server.uuid());
        assertEquals("2.5.2", added.getHomerVersion());
        assertEquals("Home", added.getName());
        assertTrue(added.isValidPassword());
        // Even a server typed in by hand is stored with proxy settings attached.
        assertNotNull(added.getProxySettingId());
        assertFalse(added.getCells().isEmpty());
        assertEquals(added.getId(), NetworkConnectionManager.instance().getCurrentConnection().getId());

        // back() pops the edit screen, restarts the list and hands it the edit screen's result
        // code and intent, because the list started it with a request code of zero or more; the
        // list then finishes and passes the flag on in its own result.
        screens.back();
        assertTrue("the list passes the new server on", settings.isFinishing());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("connectionAdded", false));
    }

    @Test
    public void picksServerFromCloudAccount() throws Exception {
        Host.onWifi("home");
        // --cloud-relation links the server to the account, so downloading the account's server
        // list yields exactly one row.
        server = start("--version", "2.5.2", "--cloud-account", EMAIL + ":" + CLOUD_PASSWORD, "--cloud-relation", EMAIL);
        ConnectionListActivity settings = screens.openSettings();

        // Mode 1 of the add chooser opens the cloud list; mode 0 opens the add-by-hand screen.
        ServerCloudSocketListActivity cloud = addMode(settings, 1, ServerCloudSocketListActivity.class);
        ((EditText) cloud.findViewById(R.id.cloudConfigurationEmail)).setText(EMAIL);
        ((EditText) cloud.findViewById(R.id.cloudConfigurationPass)).setText(CLOUD_PASSWORD);
        cloud.findViewById(R.id.cloudConfigurationDownloadServerList).performClick();
        ListView servers = cloud.findViewById(R.id.serverConfigurationItems);
        // Polled by child count, the rows the ListView has laid out, which only reaches one after
        // the download has come back.
        until("the account's servers shown", () -> servers.getChildCount() == 1, 60);
        Host.idle(1000); // their online state is checked
        assertEquals("Home", text(row(servers, 0), R.id.itemName2));

        // Tapping the row asks for the server's own password and login before the connection is
        // added.
        row(servers, 0).findViewById(R.id.configurationItemRow2).performClick();
        Host.idle(200);
        enterPassword("1234", "admin");
        until("panels loaded, cloud screen closed", cloud::isFinishing, 60);

        assertTrue(shadowOf(cloud).getResultIntent().getBooleanExtra("connectionAdded", false));
        NetworkConnection added = stored(server.uuid());
        // A server picked from the cloud is stored with cloud remote access and as last reached
        // through the proxy, unlike the connections saved() makes, which are last reached over
        // LAN.
        assertEquals(ServerRemoteAccessMode.CLOUD, added.getRemoteAccessMode());
        assertEquals(AddressType.PROXY, added.getLastAddressType());
        assertEquals(EMAIL, added.getProxySettings().getProxyLogin());
        assertEquals(server.uuid(), added.getProxySettings().getDeviceUUID());
        assertEquals("2.5.2", added.getHomerVersion());
        assertFalse(added.getCells().isEmpty());
    }

    @Test
    public void connectsToSavedServer() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        // Office is current and saved first, so Home sits on row 2; no server answers Office's
        // random UUID, so status 4 can only come from the switch to Home.
        current(saved("Office", "127.0.0.1:8443", "2.4.0", null, UUID.randomUUID().toString()));
        NetworkConnection home = saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid());
        ConnectionListActivity settings = screens.openSettings();

        AlertDialog menu = tap(row(settings.findViewById(R.id.connectionList2), 2), R.id.connectionRow);
        // Item 0 is "Connect"; after the short idle the current connection has already switched,
        // before the main screen is built.
        shadowOf(menu).clickOnItem(0);
        Host.idle(500);

        assertEquals(home.getId(), NetworkConnectionManager.instance().getCurrentConnection().getId());
        // next takes the last PanelsActivity the list started; if its intent carries
        // FLAG_ACTIVITY_CLEAR_TASK, the stack is emptied first, as Android would do.
        PanelsActivity main = screens.next(settings, PanelsActivity.class);
        // Status 4 is the value every connect check in this class waits for; the number belongs to
        // the manager and is taken as it stands.
        until("connected to the chosen server", () -> NetworkConnectionManager.instance().getStatus() == 4, 60);
        assertEquals("Home", text(main.getWindow().getDecorView(), R.id.connectionName));
    }

    @Test
    public void removesServerWithItsPictures() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        NetworkConnection office = saved("Office", "127.0.0.1:8443", "2.4.0", null, UUID.randomUUID().toString());
        // Files are made under the directory that pictures() derives from Office's id, so removing
        // the connection has to delete them.
        File[] pictures = pictures(office);
        for (File picture : pictures) {
            // mkdirs returns false when the directory already exists, so isDirectory covers the
            // second file; createNewFile returns false for a file that already exists, which would
            // make the later deletion check prove nothing.
            assertTrue(picture.getParentFile().mkdirs() || picture.getParentFile().isDirectory());
            assertTrue(picture.createNewFile());
        }
        ConnectionListActivity settings = screens.openSettings();

        ListView list = settings.findViewById(R.id.connectionList2);
        // Item 2 of Office's menu is "Remove from list", and a confirm dialog follows it.
        shadowOf(tap(row(list, 2), R.id.connectionRow)).clickOnItem(2);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Seven rows with two servers drop to six with one: the header and the four fixed rows
        // stay.
        until("the list shows one server", () -> ((ListView) settings.findViewById(R.id.connectionList2)).getAdapter().getCount() == 6, 60);

        assertNull(stored(office.getId()));
        assertFalse(pictures[0].exists());
        assertFalse(pictures[1].exists());
        assertNotNull(stored(home.getId()));
        // The current connection is untouched because a server that was not current was removed;
        // removingCurrentServerClearsIt covers the other case.
        assertEquals(home.getId(), NetworkConnectionManager.instance().getCurrentConnection().getId());
    }

    @Test
    public void changesUserOnServer() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        // Saved with login "guest", so the change to "admin" shows in the stored login.
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "guest", server.uuid()));
        ConnectionListActivity settings = screens.openSettings();

        // Item 3 is "Change user"; it opens the password dialog with its login field.
        shadowOf(tap(row(settings.findViewById(R.id.connectionList2), 1), R.id.connectionRow)).clickOnItem(3);
        Host.idle(200);
        // an empty login is refused, and the dialog comes back for the change of user
        enterPassword("1234", "");
        Host.idle(200);
        // The refusal shows as the error of the login field's TextInputLayout, on the dialog that
        // came back.
        assertEquals(settings.getString(R.string.badPasswordOrLogin),
                ((TextInputLayout) passwordDialog().findViewById(R.id.loginLayout)).getError().toString());
        enterPassword("1234", "admin");
        until("user changed", () -> "admin".equals(stored(home.getId()).getLogin()), 60);

        NetworkConnection changed = stored(home.getId());
        assertEquals("admin", changed.getLogin());
        // The change of user clears the downloaded-config flag, so the new user's panels are
        // fetched again; the cells check below waits for that.
        assertFalse(changed.isConfigDownloaded());
        // The app starts again on the server with the new user and is let in.
        PanelsActivity main = screens.next(settings, PanelsActivity.class);
        until("connected with the new user", () -> NetworkConnectionManager.instance().getStatus() == 4, 60);
        until("panels of the new user loaded", () -> !stored(home.getId()).getCells().isEmpty(), 60);
        // No password dialog is left open, so the new login was let in.
        assertNull(passwordDialog());
        assertEquals("Home", text(main.getWindow().getDecorView(), R.id.connectionName));
    }

    @Test
    public void changesServerPassword() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2", "--password", "1234");
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        PanelsActivity main = screens.openMain();
        // The change of password goes to a connected server, so the test waits for status 4 before
        // opening the screen.
        until("connected", () -> NetworkConnectionManager.instance().getStatus() == 4, 60);

        // The drawer's "change password" item.
        EventBus.getDefault().post(new StartChangePassActivityEvent());
        ChangePasswordActivity change = screens.next(main, ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.changePasswordOld)).setText("1234");
        ((EditText) change.findViewById(R.id.changePasswordNew)).setText("5678");
        ((EditText) change.findViewById(R.id.changePasswordRepeat)).setText("5678");
        // This screen, like the others here, uses R.id.menuImageCropSave as its save action; the
        // screen finishes only after the server has answered.
        shadowOf(change).clickMenuItem(R.id.menuImageCropSave);
        until("password changed", change::isFinishing, 60);

        // The server keeps what SecurityUtils.encrypt makes of the new password, while the stored
        // connection keeps the password as typed.
        assertEquals(SecurityUtils.encrypt("5678"), server.passwordHash());
        assertEquals("5678", stored(home.getId()).getPassword());
    }

    @Test
    public void editsNameAndWanAddress() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        ConnectionListActivity settings = screens.openSettings();
        ServerConfigurationActivity configuration = openConfiguration(settings, 1);

        ((EditText) configuration.findViewById(R.id.serverConfigurationName)).setText("Cottage");
        ((EditText) configuration.findViewById(R.id.serverConfigurationWAN)).setText("cottage.example.org");
        // Saving this screen finishes it at once, with no wait, so the edits are already in the
        // database when the asserts read it.
        shadowOf(configuration).clickMenuItem(R.id.menuImageCropSave);
        assertTrue(configuration.isFinishing());

        NetworkConnection edited = stored(home.getId());
        assertEquals("Cottage", edited.getName());
        assertEquals("cottage.example.org", edited.getWanAddress());
        // Back to the list, which onBackPressed finishes, then back again to the main screen,
        // which is restarted and shows the new name.
        screens.back();
        settings.onBackPressed();
        PanelsActivity main = (PanelsActivity) screens.back();
        assertEquals("Cottage", text(main.getWindow().getDecorView(), R.id.connectionName));
    }

    /** An edit made on a server read before the main screen's refresh emptied the cache is saved. */
    @Test
    public void editOfServerReadBeforeRefreshIsSaved() {
        // No server is started: the test works only on the entity cache and the database, and the
        // UUID is random.
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", UUID.randomUUID().toString()));
        // The refresh empties the cached entities, so home is an object read before it; update
        // must still write its change to the row that stored() reads past the cache.
        EditorApplication.getPanelManager().refresh();
        home.setName("Cottage");
        NetworkConnectionManager.instance().update(home);
        assertEquals("Cottage", stored(home.getId()).getName());
    }

    @Test
    public void reconfiguresLanAccess() throws Exception {
        Host.onWifi("home");
        WifiConfiguration network = new WifiConfiguration();
        // WifiConfiguration keeps a named SSID in double quotes; the app stores the name without
        // them, as the last assertion shows.
        network.SSID = "\"cellar\"";
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).addNetwork(network);
        server = start("--version", "2.5.2");
        // Saved on a different LAN address, so the address typed below is a visible change.
        NetworkConnection home = current(saved("Home", "127.0.0.2", "2.5.2", "admin", server.uuid()));
        ServerConfigurationActivity configuration = openConfiguration(screens.openSettings(), 1);

        configuration.findViewById(R.id.serverConfiguration).performClick();
        ServerReconfigurationLanActivity lan = screens.next(configuration, ServerReconfigurationLanActivity.class);
        ((EditText) lan.findViewById(R.id.reconfigurationWanLan)).setText("127.0.0.1");
        ((EditText) lan.findViewById(R.id.reconfigurationWanPassword)).setText("4321");
        // Tapping the automatic row turns auto-connect on; the associate row opens a dialog whose
        // first item is taken, and it ends up stored as "cellar".
        lan.findViewById(R.id.reconfigurationAutomaticLayout).performClick();
        lan.findViewById(R.id.reconfigurationAssociateLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(lan).clickMenuItem(R.id.menuImageCropSave);
        // Saving finishes the screen at once, so the stored values can be read right away.
        assertTrue(lan.isFinishing());

        NetworkConnection stored = stored(home.getId());
        assertEquals("127.0.0.1", stored.getLanAddress());
        assertEquals("4321", stored.getPassword());
        assertTrue(stored.getAutoConnect());
        assertEquals("cellar", stored.getAssociatedWiFi());

        // opened again, the screen shows the stored auto-connect and keeps it when the row is not tapped
        screens.back();
        // Reopened from the configuration screen that back() restarted; this time only the LAN
        // address is changed.
        configuration.findViewById(R.id.serverConfiguration).performClick();
        lan = screens.next(configuration, ServerReconfigurationLanActivity.class);
        assertTrue(((Switch) lan.findViewById(R.id.reconfigurationAutoSwitch)).isChecked());
        ((EditText) lan.findViewById(R.id.reconfigurationWanLan)).setText("127.0.0.4");
        shadowOf(lan).clickMenuItem(R.id.menuImageCropSave);
        assertEquals("127.0.0.4", stored(home.getId()).getLanAddress());
        // Auto-connect stays true because the switch was loaded from the stored value and left
        // alone.
        assertTrue(stored(home.getId()).getAutoConnect());
    }

    @Test
    public void choosesRemoteAccessMode() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        NetworkConnection home = saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid());
        // The WAN address is set on the entity before it is made current, so the connection has
        // one when direct WAN access is picked.
        home.setWanAddress("home.example.org");
        current(home);
        ServerConfigurationActivity configuration = openConfiguration(screens.openSettings(), 1);

        configuration.findViewById(R.id.serverConfigurationWanSwitchLayout).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Direct WAN access");
        // Each pick is written at once: stored() reads the row without the app's cache, and no
        // wait comes before it.
        assertEquals(ServerRemoteAccessMode.WAN, stored(home.getId()).getRemoteAccessMode());

        configuration.findViewById(R.id.serverConfigurationWanSwitchLayout).performClick();
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        // The cloud option is still offered after WAN was chosen; openCloudSetting picks it by
        // this same label.
        assertTrue(items(modes).contains("Register in the cloud"));
        pick(modes, "Disabled");
        assertEquals(ServerRemoteAccessMode.DISABLED, stored(home.getId()).getRemoteAccessMode());
    }

    @Test
    public void registersServerInCloudAccount() throws Exception {
        Host.onWifi("home");
        // The account exists but has no relation to the server yet; the registration below has to
        // create it.
        server = start("--version", "2.5.2", "--cloud-account", EMAIL + ":" + CLOUD_PASSWORD);
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        ServerCloudSettingActivity cloud = openCloudSetting();

        fillCloudSetting(cloud, EMAIL, CLOUD_PASSWORD, "Cottage");
        // Row 5's button registers the server with the e-mail, password and name filled in rows 2
        // to 4.
        row(cloud.findViewById(R.id.serverConfigurationItems), 5).findViewById(R.id.configurationItemButton).performClick();
        until("registered", () -> server.cloud().hasRelation(EMAIL, server.uuid()), 60);
        // The relation appears on the server before the app shows its success dialog, so a short
        // idle comes first; confirming that dialog finishes the screen with RESULT_OK.
        Host.idle(300);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(cloud.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cloud).getResultCode());

        NetworkConnection registered = stored(home.getId());
        assertEquals(ServerRemoteAccessMode.CLOUD, registered.getRemoteAccessMode());
        assertEquals(EMAIL, registered.getProxySettings().getProxyLogin());
        assertEquals(server.uuid(), registered.getProxySettings().getDeviceUUID());
        // The name typed for the cloud is stored as the proxy alias, not as the connection's name.
        assertEquals("Cottage", registered.getProxySettings().getProxyAlias());
    }

    @Test
    public void createsCloudAccount() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        ServerCloudSettingActivity cloud = openCloudSetting();

        // Row 6's button on the cloud screen opens account creation, which is started for a
        // result.
        row(cloud.findViewById(R.id.serverConfigurationItems), 6).findViewById(R.id.configurationItemButton).performClick();
        ServerCloudCreateActivity create = screens.next(cloud, ServerCloudCreateActivity.class);
        WebView terms = fillNewAccount(create, "new@example.com", "Secret-12", "Secret-12");
        // The terms page is a bundled asset; the loaded URL is all that the web view records here.
        assertEquals("file:///android_asset/regulamin_ws.html", shadowOf(terms).getLastLoadedUrl());
        // The first confirm accepts the terms and sends the request; the second one, below, closes
        // the activation notice and finishes the screen.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        until("account created", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Activate account".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 60);
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertFalse("the new account waits for activation", server.cloud().isActivated("new@example.com"));
        server.cloud().activateAccount("new@example.com"); // throws if the account does not exist
    }

    @Test
    public void turnsCloudAccessOff() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2", "--cloud-account", EMAIL + ":" + CLOUD_PASSWORD, "--cloud-relation", EMAIL);
        // inCloud stores proxy settings for the account and marks remote access as cloud, matching
        // the relation the server was started with.
        NetworkConnection home = inCloud(current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid())));
        ServerConfigurationActivity configuration = openConfiguration(screens.openSettings(), 1);

        configuration.findViewById(R.id.serverConfigurationCloudLayout).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Disabled");
        // The relation disappears on the server first; the idle lets the app store the new mode
        // and drop the proxy setting id after the reply.
        until("unlinked from the account", () -> !server.cloud().hasRelation(EMAIL, server.uuid()), 60);
        Host.idle(300);

        NetworkConnection off = stored(home.getId());
        assertEquals(ServerRemoteAccessMode.DISABLED, off.getRemoteAccessMode());
        assertNull(off.getProxySettingId());
    }

    /** An unlink the cloud refuses closes the progress, says why and leaves the server in the cloud. */
    @Test
    public void refusedCloudUnlinkIsShown() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2", "--cloud-account", EMAIL + ":" + CLOUD_PASSWORD, "--cloud-relation", EMAIL);
        NetworkConnection home = inCloud(current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid())));
        // The stored proxy login is changed to an e-mail the cloud has no account for, so the
        // unlink is refused while the relation for the real account stays.
        home.getProxySettings().setProxyLogin("gone@example.com");
        ProxySettingsService.instance().save(home.getProxySettings());
        ServerConfigurationActivity configuration = openConfiguration(screens.openSettings(), 1);

        configuration.findViewById(R.id.serverConfigurationCloudLayout).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Disabled");
        // The refusal comes as a snackbar; shownSnackbar returns null until one is on the screen.
        until("the refusal shown", () -> shownSnackbar(configuration) != null, 60);
        assertEquals(configuration.getString(R.string.cloud_error_account_not_exist), shownSnackbar(configuration));
        assertTrue(server.cloud().hasRelation(EMAIL, server.uuid()));
        assertEquals(ServerRemoteAccessMode.CLOUD, stored(home.getId()).getRemoteAccessMode());
    }

    @Test
    public void editsServerPictureAndName() throws Exception {
        Host.onWifi("home");
        // Storage read and write permissions are granted to the application before the picture
        // flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = start("--version", "2.5.2");
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        PanelsActivity main = screens.openMain();

        // The drawer item is found by its title and clicked through its list item, not through the
        // label itself.
        clickDrawerItem(main, "Edit profile");
        EditServerActivity edit = screens.next(main, EditServerActivity.class);
        edit.findViewById(R.id.editServerPicture).performClick();
        Host.idle(200);
        // The source chooser is a DialogFragment found by its tag; its default option opens the
        // background grid.
        DialogFragment sources = (DialogFragment) ((FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("ChooseLoadImageDialog");
        sources.getDialog().findViewById(R.id.chooseLoadImageDefault).performClick();
        BackgroundGridActivity backgrounds = screens.next(edit, BackgroundGridActivity.class);
        Host.idle(500);
        // A touch on the grid picks the first background and finishes the grid screen; back() then
        // returns to the edit screen, which goes on to start the crop screen.
        tapFirstItem((RecyclerView) find(backgrounds.getWindow().getDecorView(), RecyclerView.class::isInstance));
        assertTrue(backgrounds.isFinishing());
        screens.back();
        ImageCropActivity crop = screens.next(edit, ImageCropActivity.class);
        shadowOf(crop).clickMenuItem(R.id.menuImageCropSave);
        // until waits for the crop screen to finish, and after that both picture files must hold
        // data.
        until("pictures saved", crop::isFinishing, 60);
        screens.back();

        File[] pictures = pictures(home);
        // Index 0 is the background and index 1 the drawer picture, in the order pictures() builds
        // them.
        assertTrue(pictures[0].length() > 0);
        assertTrue(pictures[1].length() > 0);
        ((EditText) edit.findViewById(R.id.editServerName)).setText("Cottage");
        shadowOf(edit).clickMenuItem(R.id.menuImageCropSave);
        assertTrue(edit.isFinishing());
        assertEquals("Cottage", stored(home.getId()).getName());
    }

    @Test
    public void editsLanSettingFromConfiguration() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        ServerConfigurationActivity configuration = openConfiguration(screens.openSettings(), 1);

        configuration.findViewById(R.id.serverConfigurationLanSetting).performClick();
        ServerLanSettingActivity lan = screens.next(configuration, ServerLanSettingActivity.class);
        ListView rows = lan.findViewById(R.id.serverConfigurationItems);
        // Row 1 holds the LAN address and shows the saved value before it is edited through its
        // dialog.
        assertEquals("127.0.0.1", text(row(rows, 1), R.id.itemValue));
        row(rows, 1).findViewById(R.id.configurationItemRow).performClick();
        answer("127.0.0.3");
        // Row 4 toggles auto-connect, and row 5's button saves and closes the screen at once.
        row(rows, 4).findViewById(R.id.configurationItemRow).performClick();
        row(rows, 5).findViewById(R.id.configurationItemButton).performClick();
        assertTrue(lan.isFinishing());

        NetworkConnection stored = stored(home.getId());
        assertEquals("127.0.0.3", stored.getLanAddress());
        assertTrue(stored.getAutoConnect());
    }

    // ---- the rules they rest on ---------------------------------------------------------------

    /**
     * Adding by hand probes ws, then wss, then REST: a 2.5.0 server answers the first, a REST server
     * (HTTPS on the address as given) the last; addsServerByHand covers the wss one.
     */
    @Test
    public void addByHandProbesWsThenWssThenRest() throws Exception {
        Host.onWifi("home");
        // Each entry holds one server's options; options[1] is the version, used both as the label
        // and as the expected stored version. The second serves REST over TLS on 443, the standard
        // HTTPS port, so an address without a port reaches it.
        String[][] servers = {{"--version", "2.5.0"}, {"--version", "2.4.0", "--rest-tls-port", "443"}};
        for (String[] options : servers) {
            server = start(options);
            ConnectionEditActivity edit = addByHand(screens.openSettings(), "127.0.0.1", "admin", "1234");
            // Waits for the stored row first and for the panels after it, so a failure says which
            // step stalled.
            until(options[1] + " found", () -> stored(server.uuid()) != null, 60);
            assertEquals(options[1], stored(server.uuid()).getHomerVersion());
            until(options[1] + " panels loaded", edit::isFinishing, 60);
            // Each pass clears the screens, the saved connection and its server, so the next pass
            // starts with an empty list and the add row at index 1.
            screens.closeAll();
            NetworkConnectionManager.instance().remove(stored(server.uuid()));
            server.stop();
        }
        // Reset so that tearDown does not stop the last server a second time.
        server = null;
    }

    /** "Connect" on the add-by-hand screen, before saving, reaches the typed address and adds the server. */
    @Test
    public void addByHandConnectsBeforeSaving() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        ConnectionEditActivity edit = typeServer(screens.openSettings(), "127.0.0.1", "admin", "1234");
        // The Connect button on the edit screen is used here instead of the save menu item.
        edit.findViewById(R.id.connectionEditConnect).performClick();
        until("panels loaded, edit screen closed", edit::isFinishing, 60);
        assertTrue(stored(server.uuid()).isValidPassword());
        screens.back(); // the list takes the new server and closes the edit screen's connection
    }

    /** A wrong password keeps the new server unverified and asks again; the right one lets it in. */
    @Test
    public void addByHandAsksAgainForWrongPassword() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2", "--password", "1234");
        // A wrong password against the server's 1234: the connection is stored with its UUID but
        // not marked valid, and the password dialog comes back.
        ConnectionEditActivity edit = addByHand(screens.openSettings(), "127.0.0.1", "admin", "9999");
        until("asked again", () -> passwordDialog() != null, 60);
        assertFalse(stored(server.uuid()).isValidPassword());

        enterPassword("1234", "admin");
        until("panels loaded", edit::isFinishing, 60);
        assertTrue(stored(server.uuid()).isValidPassword());
        // The password typed into the dialog replaces the wrong one in the stored row.
        assertEquals("1234", stored(server.uuid()).getPassword());
    }

    /** The LAN settings screen, left and come back to, still refuses an empty password and stays open. */
    @Test
    public void lanSettingsStillRefuseEmptyPasswordAfterComingBack() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        ServerConfigurationActivity configuration = openConfiguration(screens.openSettings(), 1);
        configuration.findViewById(R.id.serverConfiguration).performClick();
        ServerReconfigurationLanActivity lan = screens.next(configuration, ServerReconfigurationLanActivity.class);

        // The LAN screen is paused, stopped, restarted and resumed, so the check runs on a screen
        // that has come back.
        screens.awayAndBack();
        ((EditText) lan.findViewById(R.id.reconfigurationWanPassword)).setText("");
        shadowOf(lan).clickMenuItem(R.id.menuImageCropSave);
        assertFalse("the screen stays open", lan.isFinishing());
        // 1234 is the password saved() gives every connection, so the refused save left it
        // unchanged.
        assertEquals("1234", stored(home.getId()).getPassword());
    }

    /** Cloud log-in errors: a wrong password, an account not activated, a malformed e-mail each show why; nothing is saved. */
    @Test
    public void cloudLoginErrorsAreShown() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2", "--cloud-account", EMAIL + ":" + CLOUD_PASSWORD, "--cloud-relation", EMAIL);
        // A second account, added as not activated, for the second attempt.
        server.cloud().addAccount("late@example.com", CLOUD_PASSWORD, false);
        ServerCloudSocketListActivity cloud = addMode(screens.openSettings(), 1, ServerCloudSocketListActivity.class);

        // attempts[i] goes with shown[i]: a wrong password, the account that is not activated, and
        // an e-mail with no domain part.
        String[][] attempts = {{EMAIL, "wrong"}, {"late@example.com", CLOUD_PASSWORD}, {"not-an-email", CLOUD_PASSWORD}};
        String[] shown = {"invalid_password", "account_is_not_activated", "The e-mail address is not valid."};
        for (int i = 0; i < attempts.length; i++) {
            ((EditText) cloud.findViewById(R.id.cloudConfigurationEmail)).setText(attempts[i][0]);
            ((EditText) cloud.findViewById(R.id.cloudConfigurationPass)).setText(attempts[i][1]);
            cloud.findViewById(R.id.cloudConfigurationDownloadServerList).performClick();
            // Copied into an effectively final local so that the lambda below can use it.
            String expected = shown[i];
            until(expected + " shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && expected.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 60);
            // Dismissed so that the next attempt's dialog is the one the poll finds showing.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // None of the attempts leaves a server row or a saved connection.
        assertEquals(0, ((ListView) cloud.findViewById(R.id.serverConfigurationItems)).getAdapter().getCount());
        assertTrue(NetworkConnectionManager.instance().getConnections().isEmpty());
    }

    /** The new cloud account's e-mail and password are checked before the terms are shown. */
    @Test
    public void newCloudAccountNeedsValidEmailAndStrongPassword() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        ServerCloudSettingActivity cloud = openCloudSetting();
        row(cloud.findViewById(R.id.serverConfigurationItems), 6).findViewById(R.id.configurationItemButton).performClick();
        ServerCloudCreateActivity create = screens.next(cloud, ServerCloudCreateActivity.class);

        // Each row holds the e-mail, password, repeat and expected message; lower case with digits
        // and twelve equal letters both count as too weak, while the last call's lower case with a
        // hyphen and digits passes.
        String[][] forms = {
                {"anna@", "Secret-12", "Secret-12", "The e-mail address is not valid."},
                {"anna@example.com", "Secret-12", "Secret-13", "The passwords do not match."},
                {"anna@example.com", "secret12", "secret12", "The password is too weak."},
                {"anna@example.com", "aaaaaaaaaaaa", "aaaaaaaaaaaa", "The password is too weak."},
        };
        for (String[] form : forms) {
            // Null means the terms web view was never made, so the checks stopped the form before
            // the terms.
            assertNull(form[0], fillNewAccount(create, form[0], form[1], form[2]));
            assertEquals(form[0] + " " + form[1], form[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        assertNotNull(fillNewAccount(create, "anna@example.com", "secret-12", "secret-12"));
    }

    /** Removing the current server leaves no current server behind and starts the app again. */
    @Test
    public void removingCurrentServerClearsIt() throws Exception {
        Host.onWifi("home");
        server = start("--version", "2.5.2");
        NetworkConnection home = current(saved("Home", "127.0.0.1", "2.5.2", "admin", server.uuid()));
        PanelsActivity main = screens.openMain();
        // The loaded cells show that the main screen has a working session on the server before
        // the server is removed.
        until("cells loaded", () -> !stored(home.getId()).getCells().isEmpty(), 60);
        ConnectionListActivity settings = screens.openSettings(main);

        // Row 1 is the only server, and its item 2 removes it after the confirm.
        shadowOf(tap(row(settings.findViewById(R.id.connectionList2), 1), R.id.connectionRow)).clickOnItem(2);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        Host.idle(500);

        assertNull(stored(home.getId()));
        assertNull(NetworkConnectionManager.instance().getCurrentConnection());
        assertTrue(NetworkConnectionManager.instance().getConnections().isEmpty());
        // The list restarts the main screen with FLAG_ACTIVITY_CLEAR_TASK; Screens.next closes
        // every screen when it meets such an intent.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(PanelsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---- steps the user takes ------------------------------------------------------------------

    /** The server registered in the cloud account before: remote access by cloud. */
    private static NetworkConnection inCloud(NetworkConnection connection) {
        // The proxy settings are saved before the connection refers to them; the connection is
        // then updated with proxy support and cloud mode while it stays last reached over LAN.
        ProxySettings settings = new ProxySettings();
        settings.setProxyLogin(EMAIL);
        settings.setProxyPassword(CLOUD_PASSWORD);
        settings.setDeviceUUID(connection.getDeviceUUID());
        ProxySettingsService.instance().save(settings);
        connection.setProxySettings(settings);
        connection.setProxySupport(true);
        connection.setRemoteAccessMode(ServerRemoteAccessMode.CLOUD);
        connection.setLastAddressType(AddressType.LAN);
        NetworkConnectionManager.instance().update(connection);
        return connection;
    }

    /** The text of the snackbar shown on the screen, or null. */
    private static String shownSnackbar(Activity activity) {
        // The material snackbar's text view is looked up in the activity's views, and it is absent
        // until a snackbar is shown.
        TextView bar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return bar == null ? null : bar.getText().toString();
    }

    /** "add" row → the mode chooser → the mode's screen. */
    private <T extends Activity> T addMode(ConnectionListActivity settings, int mode, Class<T> screen) {
        ListView list = settings.findViewById(R.id.connectionList2);
        // The add row comes right after the servers: with n servers the list has n + 5 rows and
        // count - 4 is n + 1, so two servers give 7 rows and index 3, and none gives 5 rows and
        // index 1.
        AlertDialog modes = tap(row(list, list.getAdapter().getCount() - 4), R.id.connectionRow);
        shadowOf(modes).clickOnItem(mode);
        return screens.next(settings, screen);
    }

    /**
     * Types the server in and taps the save menu item; it returns at once, so callers wait with
     * until.
     */
    private ConnectionEditActivity addByHand(ConnectionListActivity settings, String address, String login, String password) {
        ConnectionEditActivity edit = typeServer(settings, address, login, password);
        shadowOf(edit).clickMenuItem(R.id.menuImageCropSave);
        return edit;
    }

    /** The add-by-hand screen with the server's address, login and password typed in. */
    private ConnectionEditActivity typeServer(ConnectionListActivity settings, String address, String login, String password) {
        ConnectionEditActivity edit = addMode(settings, 0, ConnectionEditActivity.class);
        ((EditText) edit.findViewById(R.id.connectionEditLan)).setText(address);
        ((EditText) edit.findViewById(R.id.connectionEditLogin)).setText(login);
        ((EditText) edit.findViewById(R.id.connectionEditPassword)).setText(password);
        return edit;
    }

    /**
     * Item 1 of a server row's menu is "Configuration"; position 1 is the first server.
     */
    private ServerConfigurationActivity openConfiguration(ConnectionListActivity settings, int position) {
        shadowOf(tap(row(settings.findViewById(R.id.connectionList2), position), R.id.connectionRow)).clickOnItem(1);
        return screens.next(settings, ServerConfigurationActivity.class);
    }

    /** Configuration → remote access → "Register in the cloud" → the cloud account screen. */
    private ServerCloudSettingActivity openCloudSetting() {
        // Opens the settings from the splash again and takes the configuration of the server on
        // row 1.
        ServerConfigurationActivity configuration = openConfiguration(screens.openSettings(), 1);
        configuration.findViewById(R.id.serverConfigurationWanSwitchLayout).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Register in the cloud");
        // The cloud screen is not started when the item is picked, so the test polls for the next
        // started intent before next takes it.
        until("cloud screen opened", () -> started(configuration, ServerCloudSettingActivity.class), 60);
        ServerCloudSettingActivity cloud = screens.next(configuration, ServerCloudSettingActivity.class);
        Host.idle(200);
        return cloud;
    }

    /** E-mail, password and the server's name in the cloud, each through its row's dialog. */
    private void fillCloudSetting(ServerCloudSettingActivity cloud, String email, String password, String name) {
        ListView rows = cloud.findViewById(R.id.serverConfigurationItems);
        // Rows 2 and 4 use the plain edit dialog through answer; row 3 opens a password dialog
        // with a different field, so it is filled and confirmed directly.
        row(rows, 2).findViewById(R.id.configurationItemRow).performClick();
        answer(email);
        row(rows, 3).findViewById(R.id.configurationItemRow).performClick();
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) passwordDialog.findViewById(R.id.passwordText)).setText(password);
        confirm(passwordDialog);
        row(rows, 4).findViewById(R.id.configurationItemRow).performClick();
        answer(name);
    }

    /** Fills the new-account form and taps "create"; the terms' web view when they are shown, else null. */
    private WebView fillNewAccount(ServerCloudCreateActivity create, String email, String password, String repeat) {
        // Rows 2, 3 and 5 take the e-mail, password and repeat, row 6's button submits, and row 4
        // is left alone.
        ListView rows = create.findViewById(R.id.serverConfigurationItems);
        row(rows, 2).findViewById(R.id.configurationItemRow).performClick();
        answer(email);
        row(rows, 3).findViewById(R.id.configurationItemRow).performClick();
        answer(password);
        row(rows, 5).findViewById(R.id.configurationItemRow).performClick();
        answer(repeat);
        row(rows, 6).findViewById(R.id.configurationItemButton).performClick();
        // termsPage returns null when the checks failed, because the web view is made only once
        // the create step has passed them.
        WebView terms = termsPage(create);
        // Robolectric's web view records the URL but loads nothing and runs no client callbacks,
        // so onPageFinished is called here by hand.
        if (terms != null) {
            // The terms dialog opens once its page has loaded.
            shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        }
        return terms;
    }

    /** The web view the create screen loads its terms into (it has none before "create" passes the checks). */
    private static WebView termsPage(ServerCloudCreateActivity create) {
        try {
            // The private field is read by reflection; if it is renamed, every caller fails with
            // an IllegalStateException instead of getting a null.
            java.lang.reflect.Field field = ServerCloudCreateActivity.class.getDeclaredField("webView");
            field.setAccessible(true);
            return (WebView) field.get(create);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the drawer item with this title as the user taps it. */
    private static void clickDrawerItem(Activity activity, String title) {
        // find walks the decor view depth first and returns the first TextView whose text is
        // exactly this title.
        View label = find(activity.getWindow().getDecorView(), view -> view instanceof TextView && title.contentEquals(((TextView) view).getText()));
        assertNotNull(title + " in the drawer", label);
        View item = label;
        // Climbs from the label to the view whose parent is the RecyclerView, the item view that
        // takes the click.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        Host.idle(200);
    }

    private static void tapFirstItem(RecyclerView grid) {
        View first = grid.getChildAt(0);
        assertNotNull("grid shows an item", first);
        // The tap lands in the middle of the first child; a child at left 0 with width 300 gives x
        // = 150.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, go through the grid's own touch
        // handling, as a finger's tap would.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(200);
    }

    /** The cropped background and drawer picture of the connection. */
    private static File[] pictures(NetworkConnection connection) {
        // One directory per connection id under the app's external pictures directory keeps each
        // connection's pictures apart; index 0 is the background and index 1 the drawer picture.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "fhome/images/cropped/" + connection.getId());
        return new File[]{new File(dir, "main_background.jpg"), new File(dir, "main_menu.jpg")};
    }
}
