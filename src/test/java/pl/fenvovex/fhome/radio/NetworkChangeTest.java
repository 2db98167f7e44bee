/*
 * Robolectric test of connectivity changes on the main screen, against a HomeServer at version
 * 2.5.0 with a password; setUp saves its connection row with the matching login and password. Each
 * test fakes the network state on the shadow ConnectivityManager, sends the connectivity broadcast
 * and reads the connectionStatus strip colour. tearDown closes the screen, removes the sticky
 * NetworkStateChangedEvent so a later test's subscriber does not receive the last state, then
 * stops the server.
 */
package pl.fenvovex.fhome.radio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.event.networkstate.NetworkStateChangedEvent;
import standin.HomeServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's connectivity broadcast reaches the app's receiver, which posts
 * NetworkStateChangedEvent; the main screen shows the connection failed while the network is gone
 * and connects its web-socket server again when Wi-Fi is back.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private HomeServer server;
    private ActivityController<PanelsActivity> main;

    @Before
    public void setUp() throws Exception {
        // Started first because the saved row takes its uuid.
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--password", "1234", "--no-cloud"));
        Host.onWifi("home");
        NetworkConnection connection = Host.saveConnection("127.0.0.1", "1234", "admin", server.uuid());
        connection.setHomerVersion("2.5.0");
        connection.update();
    }

    @After
    public void tearDown() {
        if (main != null) {
            MainScreen.close(main);
        }
        EventBus.getDefault().removeStickyEvent(NetworkStateChangedEvent.class);
        // Never null here, since setUp always starts it.
        server.stop();
    }

    @Test
    public void connectivityChangeIsShownAndReconnects() throws Exception {
        main = MainScreen.start();
        // Checked straight after start, with no waiting.
        assertEquals(Color.parseColor("#60ff00"), statusColour());

        offline();
        connectivityChanged();
        // With no network the strip turns the app's red colour.
        assertEquals(ContextCompat.getColor(main.get(), R.color.red), statusColour());

        Host.onWifi("home");
        connectivityChanged();
        // Waits up to 30 seconds for the reconnection, then asserts so a timeout fails.
        Host.idleUntil(() -> Color.parseColor("#60ff00") == statusColour(), 30000);
        assertEquals(Color.parseColor("#60ff00"), statusColour());
    }

    /** Started with no network, a server known only by its LAN address is not connected, and no thread crashes. */
    @Test
    public void startWithoutNetworkLeavesALanOnlyServerUnconnected() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Records errors thrown on any thread that has no handler of its own, instead of letting
        // them go unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        offline();
        main = MainScreen.start();
        Host.idle(2000);
        assertEquals(ContextCompat.getColor(main.get(), R.color.red), statusColour());
        // Comparing with "[]" makes a failure print the collected errors.
        assertEquals("threads that crashed", "[]", crashes.toString());
    }

    private int statusColour() {
        // Casts directly, so a background that is not a ColorDrawable fails the test with an
        // exception.
        return ((ColorDrawable) main.get().findViewById(R.id.connectionStatus).getBackground()).getColor();
    }

    /** The device loses its network: Wi-Fi disconnected, no active network. */
    private static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported disconnected and, below, no network is active at all.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
    }

    /** The system's broadcast of a connectivity change. */
    private static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles half a second so the receiver and the events it posts are handled before the
        // check.
        Host.idle(500);
    }
}
