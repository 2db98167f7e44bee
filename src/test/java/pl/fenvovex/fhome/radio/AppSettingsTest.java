package pl.fenvovex.fhome.radio;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.fenvovex.fhomeradio.common.utils.UserSettings;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.fenvovex.fhome.radio.activities.UserSettingsActivity;
import pl.fenvovex.fhome.radio.managers.ScreenManager;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app settings screen from the drawer, as the main screen starts it, whose
 * "Keep screen on" (on by default) the main screen honours, and, with it off, the screen dimmed
 * after the inactivity delay (10 s by default) and brought back by a touch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private HomeServer server;
    private ActivityController<PanelsActivity> main;

    @Before
    public void setUp() throws Exception {
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--password", "1234", "--no-cloud"));
        Host.onWifi("home");
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
        // The user let the app modify system settings, and the screen is at brightness 200.
        Context context = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
    }

    @After
    public void tearDown() {
        if (main != null) {
            MainScreen.close(main);
        }
        // The settings live in an app-wide object; the next test starts from the default (on).
        keepScreenOn().setBoolean(true);
        // The screen timer is app-wide too; it counts the default delay again.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().remove(UserSettings.SETTING_AUTO_TURN_OFF_SCREEN_DELAY_MILIS).commit();
        ScreenManager.instance().setup(context);
        server.stop();
    }

    private static UserSettings.SettingItem keepScreenOn() {
        for (UserSettings.SettingItem item : UserSettings.getInstance(RuntimeEnvironment.getApplication()).getItems()) {
            if ("denySleep".equals(item.getId())) {
                return item;
            }
        }
        throw new AssertionError("no denySleep setting");
    }

    /** "Keep screen on" turned off in the app settings opened from the drawer lets the main screen sleep. */
    @Test
    public void keepScreenOnSettingIsHonoured() throws Exception {
        main = MainScreen.start();
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The user opens the drawer and taps its "Settings" entry.
        DrawerLayout drawer = main.get().findViewById(R.id.material_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Host.idle(300);
        MainScreen.tap(main.get(), text(drawer, main.get().getString(R.string.toolbar_settings)));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();

        ActivityController<UserSettingsActivity> settings = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup();
        text(settings.get().findViewById(R.id.settingsList), settings.get().getString(R.string.settingDenySleepName)).performClick();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        main.restart().resume();
        Host.idle(500);

        assertFalse(UserSettings.getInstance(main.get()).getBoolean("denySleep"));
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** With "Keep screen on" off, the screen goes dark after the delay; a touch brings it back. */
    @Test
    public void screenDimsAfterInactivityAndComesBackOnTouch() throws Exception {
        keepScreenOn().setBoolean(false);
        main = MainScreen.start();
        Host.idle(10_000);
        assertEquals(0, brightness());

        MainScreen.tap(main.get(), main.get().findViewById(R.id.toolbar));
        assertEquals(200, brightness());
    }

    /** A longer delay set in the app settings after a touch brought the screen back keeps it lit past the old delay. */
    @Test
    public void longerDelaySetAfterTouchKeepsScreenOnPastOldDelay() throws Exception {
        keepScreenOn().setBoolean(false);
        main = MainScreen.start();
        Host.idle(10_000);
        MainScreen.tap(main.get(), main.get().findViewById(R.id.toolbar));

        // The settings screen stores 30 s and sets the timer up again, as its save does.
        main.get().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putInt(UserSettings.SETTING_AUTO_TURN_OFF_SCREEN_DELAY_MILIS, 30_000).commit();
        ScreenManager.instance().stopTurnOffScreenTimer();
        ScreenManager.instance().setup(main.get());
        ScreenManager.instance().startTurnOffScreenTimer(main.get());
        Host.idle(10_000);
        assertEquals(200, brightness());
    }

    private static int brightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    private static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
