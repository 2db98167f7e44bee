package pl.fenvovex.fhome.radio;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.DbConfigurator;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the Application opens the database, the launcher's splash screen
 * hands on to the panels screen, and the database is opened again on a later start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appOpensItsDatabaseAndTheSplashHandsOnToThePanels() {
        Host.onWifi("home");
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FHomeApplication);
        assertTrue(DbApplication.isDbIsOpend());
        DbApplication.daoSession().getNetworkConnectionDao().insert(connection("Home", "uuid-home"));

        // The next start opens the same files the way the app does and builds a new session.
        DbConfigurator nextStart = DbConfigurator.Factory.create(app);
        nextStart.openDatabase();
        List<NetworkConnection> rows = nextStart.getDaoSession().getNetworkConnectionDao().loadAll();
        assertEquals(1, rows.size());
        assertEquals("uuid-home", rows.get(0).getDeviceUUID());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        try {
            Host.idle(1500);
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
            Host.idle(1000);
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(PanelsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } finally {
            splash.pause().stop().destroy();
        }
    }

    @Test
    public void aStartAfterAnOldPlainDatabaseCopiesItsRowsIntoTheEncryptedOne() throws Exception {
        Host.onWifi("home");
        Application app = RuntimeEnvironment.getApplication();
        // As left by an app version before the encrypted database: only the plain file, schema 46.
        app.deleteDatabase("main-encrypted.db");
        app.deleteDatabase("main.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("main.db"), null);
        old.execSQL("CREATE TABLE NETWORK_CONNECTION (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL,"
                + " LAN_ADDRESS TEXT, PASSWORD TEXT NOT NULL, LOGIN TEXT, HOMER_VERSION TEXT, DEVICE_UUID TEXT NOT NULL UNIQUE)");
        old.execSQL("INSERT INTO NETWORK_CONNECTION (NAME, LAN_ADDRESS, PASSWORD, LOGIN, HOMER_VERSION, DEVICE_UUID)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"Old home", "127.0.0.1:1", "1234", "admin", "2.4.0", "uuid-old"});
        old.execSQL("INSERT INTO NETWORK_CONNECTION (NAME, LAN_ADDRESS, PASSWORD, LOGIN, HOMER_VERSION, DEVICE_UUID)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"Old office", "127.0.0.1:2", "1234", "admin", "2.4.0", "uuid-office"});
        old.setVersion(46);
        old.close();

        DbConfigurator start = DbConfigurator.Factory.create(app);
        start.openDatabase();

        List<NetworkConnection> rows = start.getDaoSession().getNetworkConnectionDao().loadAll();
        assertEquals(2, rows.size());
        assertEquals("Old home", rows.get(0).getName());
        assertEquals("uuid-old", rows.get(0).getDeviceUUID());
        assertEquals("2.4.0", rows.get(0).getHomerVersion());
        // The plain file keeps no copy of the data.
        SQLiteDatabase plain = SQLiteDatabase.openDatabase(app.getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor tables = plain.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"NETWORK_CONNECTION"})) {
            assertFalse(tables.moveToFirst());
        } finally {
            plain.close();
        }

        // The app on the migrated database (neither server was connected yet): the main screen
        // starts on one of them.
        Field configurator = DbApplication.class.getDeclaredField("configurator");
        configurator.setAccessible(true);
        configurator.set(app, start);
        ActivityController<PanelsActivity> main = MainScreen.start();
        try {
            assertFalse(main.get().isFinishing());
            assertTrue(NetworkConnectionManager.instance().getCurrentConnection().getName().startsWith("Old "));
        } finally {
            MainScreen.close(main);
        }
    }

    private static NetworkConnection connection(String name, String uuid) {
        NetworkConnection connection = new NetworkConnection();
        connection.setName(name);
        connection.setLanAddress("127.0.0.1");
        connection.setPassword("1234");
        connection.setDeviceUUID(uuid);
        return connection;
    }
}
