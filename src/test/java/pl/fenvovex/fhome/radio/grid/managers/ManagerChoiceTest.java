/*
 * Checks which panel and cell managers each server version gets from the two factories, and that
 * the app's panel manager follows the version stored on the current connection. The first test
 * passes version strings straight to the factories. The second saves connections through Host and
 * NetworkConnectionManager and reads EditorApplication.getPanelManager after each update, so the
 * order of its saves matters.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.grid.EditorApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the app's start rests on: which panel and cell manager, and so which
 * protocol, a server version gets, and whose version the app asks about.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerChoiceTest {

    @Test
    public void theServerVersionPicksTheManagers() {
        // A null uuid leaves the other managers running, as in a run without a device switch.
        assertEquals(PanelManagerV1.class, PanelManagerFactory.get("2.3.9", null).getClass());
        // Each pair of neighbouring cases pins one boundary: 2.3.9 gives V1 and 2.4.0 gives V2,
        // 2.5.0 gives V3, and 2.5.2 gives V4.
        assertEquals(PanelManagerV2.class, PanelManagerFactory.get("2.4.0", null).getClass());
        assertEquals(PanelManagerV3.class, PanelManagerFactory.get("2.5.0", null).getClass());
        assertEquals(PanelManagerV3.class, PanelManagerFactory.get("2.5.0.1", null).getClass());
        assertEquals(PanelManagerV4.class, PanelManagerFactory.get("2.5.2", null).getClass());
        // A plain string comparison would put "2.10.0" before "2.5.2", since '1' sorts before '5'.
        // Getting V4 here shows the parts are compared as numbers.
        assertEquals(PanelManagerV4.class, PanelManagerFactory.get("2.10.0", null).getClass());

        // Web-socket support starts at 2.5.0, the same point where the panel manager moves from V2
        // to V3.
        assertFalse(PanelManagerFactory.isServerWithWebSocket("2.4.0"));
        assertTrue(PanelManagerFactory.isServerWithWebSocket("2.5.0"));
        assertTrue(PanelManagerFactory.isServerWithWebSocket("2.10.0"));

        // There are only three cell managers: 2.5.0 and every later version shown, 2.10.0
        // included, share CellManagerV3.
        assertEquals(CellManagerV1.class, CellManagerFactory.get("2.3.9").getClass());
        assertEquals(CellManagerV2.class, CellManagerFactory.get("2.4.0").getClass());
        assertEquals(CellManagerV3.class, CellManagerFactory.get("2.5.0").getClass());
        assertEquals(CellManagerV3.class, CellManagerFactory.get("2.10.0").getClass());
    }

    @Test
    public void theAppAsksAboutTheCurrentConnectionsServer() {
        // With no connection saved, the app hands out the factory's default manager, the very same
        // instance.
        assertSame(PanelManagerFactory.getDefault(), EditorApplication.getPanelManager());

        NetworkConnection home = Host.saveConnection("127.0.0.1", "1234", "admin", "uuid-home");
        home.setHomerVersion("2.5.2");
        NetworkConnectionManager.instance().update(home);
        assertEquals(PanelManagerV4.class, EditorApplication.getPanelManager().getClass());

        NetworkConnection office = Host.saveConnection("127.0.0.2:8443", "1234", "admin", "uuid-office");
        office.setHomerVersion("2.4.0");
        NetworkConnectionManager.instance().update(office);
        // The connection saved last is the one asked about, so 2.4.0 gives V2 even though the home
        // connection still holds 2.5.2.
        assertEquals(PanelManagerV2.class, EditorApplication.getPanelManager().getClass());
    }
}
