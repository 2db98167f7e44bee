package pl.fenvovex.fhome.radio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On a web-socket server (2.5.0, ws): the main screen shows the panels made in the
 * editor with the server's cells and their states, and controls the cells.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsControlTest {

    private HomeServer server;
    private ActivityController<PanelsActivity> main;

    @Before
    public void setUp() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--password", "1234", "--no-cloud"));
        Host.onWifi("home");
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
        main = MainScreen.start();
        MainScreen.makePanelsInEditor(main,
                new Object[]{"Living room", 101L, 102L, 103L, 104L, 203L},
                new Object[]{"Outside", 201L, 202L});
    }

    @After
    public void tearDown() {
        if (main != null) {
            MainScreen.close(main);
        }
        server.stop();
    }

    /**
     * The panels are pages, the first one shows its cells with the server's states; the page
     * turned to is kept as the connection's last panel.
     */
    @Test
    public void panelsAreShownAsPagesWithLiveStates() {
        assertTrue(MainScreen.tabs(main.get()).containsAll(Arrays.asList("Living room", "Outside")));
        Host.idleUntil(() -> "50%".equals(MainScreen.shownValue(main.get(), "Dimmer")), 30000);
        assertEquals("50%", MainScreen.shownValue(main.get(), "Dimmer"));
        assertEquals("21.5°", MainScreen.shownValue(main.get(), "Thermostat"));

        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);
        Host.idle(300);
        assertEquals(String.valueOf(EditorApplication.getPanelManager().getPanels().get(1).getId()),
                NetworkConnectionManager.instance().getCurrentConnection().getLastPanelID());
    }

    /** Over the web-socket, a tap switches the cell on the server, and the screen shows it on. */
    @Test
    public void tapSwitchesTheCell() {
        MainScreen.tap(main.get(), MainScreen.cell(main.get(), "Ceiling light"));
        Host.idleUntil(() -> "0x2001".equals(server.cellValue(101)), 30000);
        assertEquals("0x2001", server.cellValue(101));
        // the cell's icon is drawn for state 1 (on)
        Host.idleUntil(() -> "1".equals(MainScreen.cell(main.get(), "Ceiling light").findViewById(R.id.cell_canvas).getTag()), 30000);
        assertEquals("1", MainScreen.cell(main.get(), "Ceiling light").findViewById(R.id.cell_canvas).getTag());
    }

    /** The yes/no, plus/minus and slider dialogs send their encoded values. */
    @Test
    public void valueDialogsSendTheEncodedValue() {
        MainScreen.tap(main.get(), MainScreen.cell(main.get(), "Heating comfort"));
        Dialog yesNo = ShadowDialog.getLatestDialog();
        yesNo.findViewById(R.id.dialogValueButtonYes).performClick();
        Host.idleUntil(() -> "0x4001".equals(server.cellValue(203)), 30000);
        assertEquals("0x4001", server.cellValue(203));
        Host.idleUntil(() -> "21.0°".equals(MainScreen.shownValue(main.get(), "Heating comfort")), 30000);
        assertEquals("21.0°", MainScreen.shownValue(main.get(), "Heating comfort"));

        MainScreen.tap(main.get(), MainScreen.cell(main.get(), "Thermostat"));
        AlertDialog plusMinus = (AlertDialog) ShadowDialog.getLatestDialog();
        plusMinus.findViewById(R.id.dialogPlus).performClick();
        plusMinus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "0xA0DC".equals(server.cellValue(104)), 30000);
        assertEquals("0xA0DC", server.cellValue(104));

        MainScreen.tap(main.get(), MainScreen.cell(main.get(), "Dimmer"));
        AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = slider.findViewById(R.id.dialogValueSliderSeekBar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // sent live while the slider moves: 50 % + 5 %
        Host.idleUntil(() -> "0x6037".equals(server.cellValue(102)), 30000);
        assertEquals("0x6037", server.cellValue(102));
        slider.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "55%".equals(MainScreen.shownValue(main.get(), "Dimmer")), 30000);
        assertEquals("55%", MainScreen.shownValue(main.get(), "Dimmer"));
    }

    /** A slider cell without a maximum, minimum or step still opens its dialog, showing a value. */
    @Test
    public void sliderCellWithoutRangeOpensItsDialog() {
        Host.idleUntil(() -> "50%".equals(MainScreen.shownValue(main.get(), "Dimmer")), 30000);
        Cell dimmer = CellService.instance().getByObjectIdAndNetworkConnectionId(102L,
                NetworkConnectionManager.instance().getCurrentConnection().getId());
        dimmer.setMaximum(null);
        dimmer.setMinimum(null);
        dimmer.setStep(null);
        CellService.instance().save(dimmer);

        MainScreen.tap(main.get(), MainScreen.cell(main.get(), "Dimmer"));
        AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(slider.isShowing());
        TextView value = slider.findViewById(R.id.dialogValueSliderValue);
        assertFalse(value.getText().toString().isEmpty());
    }

    /** A colour picked for an RGB cell is sent as its hex value. */
    @Test
    public void pickedColourIsSent() {
        MainScreen.tap(main.get(), MainScreen.cell(main.get(), "LED strip"));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.defaultColor1).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // red (7, 0, 0) at full lightness (127)
        Host.idleUntil(() -> "0xFE07".equals(server.cellValue(103)), 30000);
        assertEquals("0xFE07", server.cellValue(103));
    }

    /**
     * Status handling: a status is shown by its cell's kind; a yes/no cell shows its minimum for
     * 0x4002 (and its maximum for 0x4001), a temperature keeps its sign.
     */
    @Test
    public void statusIsShownByTheCellsKind() {
        assertEquals("16.0°", MainScreen.shownValue(main.get(), "Heating comfort"));
        server.setCellValue(104, "0xB07D");
        Host.idleUntil(() -> "-12.5°".equals(MainScreen.shownValue(main.get(), "Thermostat")), 30000);
        assertEquals("-12.5°", MainScreen.shownValue(main.get(), "Thermostat"));
    }

    /** Over the web-socket, a value the server changes by itself is pushed to the screen. */
    @Test
    public void pushedStateIsShown() {
        server.setCellValue(102, "0x6014");
        Host.idleUntil(() -> "20%".equals(MainScreen.shownValue(main.get(), "Dimmer")), 30000);
        assertEquals("20%", MainScreen.shownValue(main.get(), "Dimmer"));
    }
}
