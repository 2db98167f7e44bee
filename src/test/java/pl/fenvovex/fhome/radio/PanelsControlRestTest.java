package pl.fenvovex.fhome.radio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.fenvovex.fhome.radio.grid.ViewHolders.CellItemCanvas;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On a REST server (before 2.4.0): a tap goes out as xevent, and the states are
 * polled.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsControlRestTest {

    private HomeServer server;
    private ActivityController<PanelsActivity> main;

    @Before
    public void setUp() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.3.0", "--password", "1234",
                "--rest-tls-port", "8443", "--no-cloud"));
        Host.onWifi("home");
        NetworkConnection connection = Host.saveConnection("127.0.0.1:8443", "1234", "", server.uuid());
        connection.setHomerVersion("2.3.0");
        connection.update();
        main = MainScreen.start();
        MainScreen.makePanelsInEditor(main, new Object[]{"Living room", 101L, 102L});
    }

    @After
    public void tearDown() {
        if (main != null) {
            MainScreen.close(main);
        }
        server.stop();
    }

    /** Over REST, a tap switches the cell on the server, and the screen shows it on. */
    @Test
    public void tapSwitchesTheCell() {
        MainScreen.tap(main.get(), MainScreen.cell(main.get(), "Ceiling light"));
        Host.idleUntil(() -> "0x2001".equals(server.cellValue(101)), 30000);
        assertEquals("0x2001", server.cellValue(101));
        // the cell's icon is drawn for state 1 (on), once a status poll has come back (the manager
        // gives up on a status request that the click's cancelling dropped after 10 s)
        Host.idleUntil(() -> "1".equals(MainScreen.cell(main.get(), "Ceiling light").findViewById(R.id.cell_canvas).getTag()), 40000);
        assertEquals("1", MainScreen.cell(main.get(), "Ceiling light").findViewById(R.id.cell_canvas).getTag());
    }

    /** Over REST, the polling picks up a value the server changed by itself. */
    @Test
    public void polledStateIsShown() {
        server.setCellValue(102, "0x6014");
        Host.idleUntil(() -> "20%".equals(MainScreen.shownValue(main.get(), "Dimmer")), 30000);
        assertEquals("20%", MainScreen.shownValue(main.get(), "Dimmer"));
        // a cell with an icon draws its value under it
        assertTrue(((CellItemCanvas) MainScreen.cell(main.get(), "Dimmer").findViewById(R.id.cell_canvas)).isValueTextVisible());
    }
}
