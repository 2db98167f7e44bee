package pl.fenvovex.fhome.radio;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static pl.fenvovex.fhome.radio.MainScreenTest.CELLS;
import static pl.fenvovex.fhome.radio.MainScreenTest.CONNECTED;
import static pl.fenvovex.fhome.radio.MainScreenTest.await;
import static pl.fenvovex.fhome.radio.MainScreenTest.cells;
import static pl.fenvovex.fhome.radio.MainScreenTest.enterPassword;
import static pl.fenvovex.fhome.radio.MainScreenTest.passwordDialog;
import static pl.fenvovex.fhome.radio.MainScreenTest.statusColor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's LAN searches finding the stand-in, which answers SSDP and mDNS.
 * Needs multicast: runs in a network namespace (.ci/run) whose LAN address the property
 * discovery.host gives (JmDNS drops answers from a loopback address).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDiscoveryTest {

    /** The server's LAN address; the ws server version (2.5.0) needs no certificate for it. */
    private static final String HOST = System.getProperty("discovery.host", "127.0.0.1");

    private HomeServer server;
    private ActivityController<PanelsActivity> screen;

    @Before
    public void setUp() throws Exception {
        Host.onWifi("home");
        MainScreenTest.wakeEventBus();
        // The status, kept by a singleton, starts unknown as in a new process.
        NetworkConnectionManager.instance().setConnectionStatus(0, false);
        MainScreenTest.fastSearch();
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--password", "1234", "--login", "admin",
                "--name", "Home", "--host", HOST, "--no-cloud", "--ssdp", "--mdns"));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            MainScreen.close(screen);
        }
        server.stop();
        // What the stopped server and closed screen posted to the main thread runs, and the stopped mDNS
        // client closes, before the test ends.
        Host.idle(5000);
    }

    /** On first run the server found on the LAN is offered; picked and logged into, its cells load. */
    @Test
    public void firstRunFindsServerAndConnects() throws Exception {
        screen = MainScreen.start();
        PanelsActivity activity = screen.get();
        // the search runs its full time on the app's clock before it offers what it found
        Host.idleUntil(() -> foundList(activity) != null, 120000);
        assertNotNull("found, showing " + shownDialogs(), foundList(activity));
        shadowOf(foundList(activity)).clickOnItem(0);
        Host.idle(200);

        await("password asked", () -> passwordDialog() != null);
        enterPassword(passwordDialog(), "admin", "1234");
        await("connected", () -> statusColor(activity) == CONNECTED);
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        assertEquals(server.uuid(), connection.getDeviceUUID());
        assertEquals(HOST, connection.getLanAddress());
        await("cells", () -> cells(connection).size() == CELLS.size());
    }

    /** A server that moved to another LAN address is found again and its new address kept. */
    @Test
    public void movedServerIsFoundAtItsNewAddress() throws Exception {
        NetworkConnection connection = Host.saveConnection("127.0.0.2", "1234", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
        screen = MainScreen.start();
        PanelsActivity activity = screen.get();

        Host.idleUntil(() -> statusColor(activity) == CONNECTED
                && HOST.equals(NetworkConnectionManager.instance().getCurrentConnection().getLanAddress()), 120000);
        await("connected at the new address", () -> statusColor(activity) == CONNECTED
                && HOST.equals(NetworkConnectionManager.instance().getCurrentConnection().getLanAddress()));
    }

    /** The title and message of each dialog showing, to tell a failed search from one that never ended. */
    private static List<String> shownDialogs() {
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                shown.add(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        return shown;
    }

    private static AlertDialog foundList(PanelsActivity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && activity.getString(R.string.selectWiHome).contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
