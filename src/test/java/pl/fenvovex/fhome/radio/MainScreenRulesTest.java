/*
 * Tests, on Robolectric against a local HomeServer, how a saved connection is chosen, which
 * address the web-socket manager ends up using, what each connection status shows, and when the
 * password is asked for again. setUp puts the device on the "home" Wi-Fi and resets the status
 * held by the connection manager singleton. tearDown then turns cloud-only off, closes any screen,
 * drops web-socket links and stops any server, in that order. Tests that never start a server or
 * screen leave those fields null, and tearDown checks both.
 */
package pl.fenvovex.fhome.radio;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.managers.ServerConnectionInitializer;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static pl.fenvovex.fhome.radio.MainScreenTest.CONNECTED;
import static pl.fenvovex.fhome.radio.MainScreenTest.await;
import static pl.fenvovex.fhome.radio.MainScreenTest.enterPassword;
import static pl.fenvovex.fhome.radio.MainScreenTest.passwordDialog;
import static pl.fenvovex.fhome.radio.MainScreenTest.statusColor;

/**
 * The rules the main screen's jobs rest on: which saved connection is used, the order of the
 * web-socket failover, and what each connection status shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    private HomeServer server;
    /**
     * A test that closes the screen itself sets this to null, so tearDown does not close it twice.
     */
    private ActivityController<PanelsActivity> screen;

    @Before
    public void setUp() throws Exception {
        // "home" is the Wi-Fi that most connections in the selection test are tied to, so this
        // SSID decides which of them is picked.
        Host.onWifi("home");
        MainScreenTest.wakeEventBus();
        // The status, kept by a singleton, starts unknown as in a new process.
        NetworkConnectionManager.instance().setConnectionStatus(0, false);
    }

    @After
    public void tearDown() {
        // cloudOnly(false) writes only when the setting is on, so this does nothing for tests that
        // never turned it on.
        cloudOnly(false);
        if (screen != null) {
            MainScreen.close(screen);
        }
        // The failover test connects the panel manager with no screen open, so its links are ended
        // here rather than by MainScreen.close.
        if (EditorApplication.getPanelManager().isWebSocket()) {
            EditorApplication.getPanelManager().disconnectAll();
        }
        if (server != null) {
            server.stop();
        }
        // What the stopped server and closed screen posted to the main thread runs before the test ends.
        Host.idle(500);
    }

    /** Without a current connection: the last auto-connect one of this Wi-Fi, else the last used one. */
    @Test
    public void choosesConnectionByWifiThenLastUse() {
        // On "home", the auto-connect connections tied to it are Older (100), Newer (200) and WAN
        // only (500). Manual is later, but it is not auto-connect, and Office belongs to another
        // Wi-Fi.
        NetworkConnection older = saved("Older", "home", true, 100L);
        saved("Newer", "home", true, 200L);
        saved("Manual", "home", false, 300L);
        saved("Office", "office", true, 400L);
        NetworkConnection wanOnly = saved("WAN only", "home", true, 500L);
        // Without a LAN address, WAN only is passed over on "home" even though its time, 500, is
        // the latest there; the first assertion expects Newer.
        wanOnly.setLanAddress(null);
        wanOnly.update();
        // Only create() runs; the activity is just the Context given to setupCurrentConnection,
        // which the test calls directly.
        screen = Robolectric.buildActivity(PanelsActivity.class).create();
        ServerConnectionInitializer initializer = ServerConnectionInitializer.Factory.get();

        assertEquals("Newer", initializer.setupCurrentConnection(screen.get(), Context.WIFI_SERVICE).getName());
        Host.onWifi("office");
        // On "office", Office (400) is the only auto-connect match.
        assertEquals("Office", initializer.setupCurrentConnection(screen.get(), Context.WIFI_SERVICE).getName());
        Host.onWifi("cafe");
        // No connection is tied to "cafe", so the last used of all wins: WAN only at 500.
        assertEquals("WAN only", initializer.setupCurrentConnection(screen.get(), Context.WIFI_SERVICE).getName());
        // Once a current connection is set, it is kept whatever the Wi-Fi or the times.
        NetworkConnectionManager.instance().setCurrentConnection(older);
        assertEquals("Older", initializer.setupCurrentConnection(screen.get(), Context.WIFI_SERVICE).getName());
        // Nulled so tearDown does not run MainScreen.close on an already destroyed activity.
        screen.destroy();
        screen = null;
    }

    /** LAN first, then WAN, then the cloud relay; "cloud only" goes straight to the relay. */
    @Test
    public void failsOverLanThenWanThenCloud() throws Exception {
        // The cloud account lets the relay be reached when both direct addresses fail.
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.2",
                "--cloud-account", "me@home.example:secret", "--cloud-relation", "me@home.example"));
        assertEquals(AddressType.LAN, connectedBy("127.0.0.1", "127.0.0.1"));
        assertEquals(AddressType.WAN, connectedBy("127.0.0.2", "127.0.0.1"));
        assertEquals(AddressType.PROXY, connectedBy("127.0.0.2", "127.0.0.3"));
        cloudOnly(true);
        // With cloud-only on, even a working LAN address is skipped for the relay.
        assertEquals(AddressType.PROXY, connectedBy("127.0.0.1", "127.0.0.1"));
    }

    /** The status strip's colour follows the connection status; rejected credentials ask again. */
    @Test
    public void statusShowsOnScreen() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--no-cloud"));
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
        screen = MainScreen.start();
        PanelsActivity activity = screen.get();
        await("connected", () -> statusColor(activity) == CONNECTED);

        // Forced status 1 shows orange, 2 red, and 4 the connected colour again. 16 opens the
        // password dialog with the login field's error set.
        NetworkConnectionManager.instance().setForceConnectionStatus(1);
        await("connecting", () -> statusColor(activity) == activity.getColor(R.color.orange));
        NetworkConnectionManager.instance().setForceConnectionStatus(2);
        await("failed", () -> statusColor(activity) == activity.getColor(R.color.red));
        NetworkConnectionManager.instance().setForceConnectionStatus(4);
        await("connected again", () -> statusColor(activity) == CONNECTED);
        NetworkConnectionManager.instance().setForceConnectionStatus(16);
        await("password asked", () -> passwordDialog() != null);
        assertEquals(activity.getString(R.string.badPasswordOrLogin),
                ((TextInputLayout) passwordDialog().findViewById(R.id.loginLayout)).getError().toString());
    }

    /** A stored password the web-socket server refuses (status 16) and a typed one REST refuses (3001) are asked again. */
    @Test
    public void refusedPasswordsAreAskedAgain() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--password", "1234", "--no-cloud"));
        // The saved 4321 differs from the server's 1234, so the stored password is refused as the
        // web-socket logs in.
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "4321", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
        screen = MainScreen.start();
        await("asked over the web-socket", () -> passwordDialog() != null);
        assertEquals(screen.get().getString(R.string.badPasswordOrLogin),
                ((TextInputLayout) passwordDialog().findViewById(R.id.loginLayout)).getError().toString());
        // Closed and nulled before a second server and connection are set up in the same test.
        MainScreen.close(screen);
        screen = null;
        server.stop();

        // Version 2.4.0 with a REST TLS port sends this half over REST, the port carried in the
        // saved address.
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.4.0", "--rest-tls-port", "8443", "--password", "1234", "--no-cloud"));
        NetworkConnection rest = Host.saveConnection("127.0.0.1:8443", "", "", server.uuid());
        // With the first-run flag set, the password dialog is read right after start, without
        // waiting; its login field is expected hidden.
        FHomeApplication.getInstance().setFirstRun(true);
        screen = MainScreen.start();
        Dialog dialog = passwordDialog();
        assertNotNull(dialog);
        assertEquals(View.GONE, dialog.findViewById(R.id.loginLayout).getVisibility());
        enterPassword(dialog, "", "4321");
        // A different dialog instance shows that REST refused 4321 and asked again; the connection
        // then holds no valid password.
        await("asked over REST", () -> passwordDialog() != null && passwordDialog() != dialog);
        assertFalse(rest.getValidPassword());
        assertEquals(screen.get().getString(R.string.badPassword),
                String.valueOf(((TextInputLayout) passwordDialog().findViewById(R.id.passwordLayout)).getError()));
    }

    /** Coming back to the screen connects the web-socket again (leaving it disconnected it). */
    @Test
    public void reconnectsWebSocketWhenScreenComesBack() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--no-cloud"));
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
        screen = MainScreen.start();
        await("connected", () -> statusColor(screen.get()) == CONNECTED);

        // Leaving the screen disconnects the web-socket. After restart, a value pushed for cell
        // 101 reaching the panel manager proves it connected again.
        screen.pause().stop();
        Host.idle(500);
        screen.restart().resume();
        server.setCellValue(101, "0x2001");
        await("pushed value", () -> EditorApplication.getPanelManager().getStatus("101") != null
                && "0x2001".equals(EditorApplication.getPanelManager().getStatus("101").getValue()));
    }

    // ---- helpers ----

    private static NetworkConnection saved(String name, String wifi, boolean autoConnect, long lastUse) {
        NetworkConnection connection = new NetworkConnection();
        connection.setName(name);
        connection.setLanAddress("127.0.0.1");
        connection.setPassword("1234");
        connection.setLogin("admin");
        // Each connection uses its name as device UUID, so no two of the saved ones share one.
        connection.setDeviceUUID(name);
        connection.setAssociatedWiFi(wifi);
        connection.setAutoConnect(autoConnect);
        // The selection test ranks connections by this last-use time.
        connection.setLastConnectionTime(lastUse);
        NetworkConnectionManager.instance().addConnection(connection);
        return connection;
    }

    /** Makes a connection with these addresses current, lets the web-socket manager connect, and gives the way it took. */
    private AddressType connectedBy(String lan, String wan) {
        // Each call saves a new connection and makes it current. The proxy settings row is
        // inserted before it is linked, and it carries the server's UUID.
        NetworkConnection connection = Host.saveConnection(lan, "1234", "admin", server.uuid());
        connection.setWanAddress(wan);
        connection.setHomerVersion("2.5.2");
        ProxySettings proxy = new ProxySettings();
        proxy.setProxyLogin("me@home.example");
        proxy.setProxyPassword("secret");
        proxy.setDeviceUUID(server.uuid());
        DbApplication.daoSession().getProxySettingsDao().insert(proxy);
        connection.setProxySettings(proxy);
        connection.update();
        PanelManagerV3 manager = (PanelManagerV3) EditorApplication.getPanelManager();
        // Dropping all links and checking again makes the manager connect afresh. The way it took
        // is read once the last address type leaves UNKNOWN.
        manager.disconnectAll();
        manager.checkConnection();
        await("connected " + lan + "/" + wan, () -> connection.getLastAddressType() != AddressType.UNKNOWN);
        return connection.getLastAddressType();
    }

    private static void cloudOnly(boolean on) {
        for (UserSettings.SettingItem item : UserSettings.getInstance(FHomeApplication.context()).getItems()) {
            // Only an item whose value differs from the wanted one is written.
            if (UserSettings.SETTING_CLOUD_ONLY.equals(item.getId()) && item.getBoolean() != on) {
                item.setBoolean(on);
            }
        }
    }
}
