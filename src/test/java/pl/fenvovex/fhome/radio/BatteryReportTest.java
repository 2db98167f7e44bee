package pl.fenvovex.fhome.radio;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;

/**
 * While the main screen is up, a V4 server (newer than 2.5.0*, wss) that asks for it gets
 * the phone's battery level under the device's name (the "userId" setting, by default the model).
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryReportTest {

    private HomeServer server;
    private ActivityController<PanelsActivity> main;

    @Before
    public void setUp() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.2", "--password", "1234", "--no-cloud"));
        Host.onWifi("home");
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", server.uuid());
        connection.setHomerVersion("2.5.2");
        connection.update();
    }

    @After
    public void tearDown() {
        if (main != null) {
            MainScreen.close(main);
        }
        server.stop();
    }

    @Test
    public void batteryLevelIsReported() throws Exception {
        main = MainScreen.start();

        // The phone's battery changes: 45 of 50.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        Host.idleUntil(() -> Integer.valueOf(90).equals(server.batteryLevel(Build.MODEL)), 30000);
        assertEquals(Integer.valueOf(90), server.batteryLevel(Build.MODEL));
    }
}
