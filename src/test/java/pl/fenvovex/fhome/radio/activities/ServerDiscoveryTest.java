/*
 * Tests the app's LAN server search end to end under Robolectric. Each test puts the device on
 * Wi-Fi and starts a HomeServer that answers over SSDP, mDNS or both. It then either drives the
 * settings screen's find row and login, or calls HomerSearcher directly. Foreign answerers, a UPnP
 * television and an mDNS service without a UUID, are kept in others, so the search has to reject
 * them while they run. tearDown closes the screens, then those answerers, then the server, so the
 * sockets each test opened are released before the next one starts.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.radio.searchserver.HomerSearchListener;
import pl.fenvovex.radio.searchserver.HomerSearcher;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.fenvovex.fhome.radio.activities.Screens.*;

/**
 * LAN discovery (SSDP and mDNS) against the stand-in's answers. Needs multicast: it runs in a network
 * namespace (surefire leaves *DiscoveryTest out of the normal run) whose LAN address the property
 * discovery.host gives; the stand-in answers from there, since the app's mDNS client (JmDNS on the
 * wildcard address) drops packets that come from a loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDiscoveryTest {

    /** The server's LAN address; the ws server version (2.5.0) needs no certificate for it. */
    private static final String HOST = System.getProperty("discovery.host", "127.0.0.1");

    private final Screens screens = new Screens();
    /**
     * Foreign devices a test starts; each is closed in tearDown after the screens and before the
     * server.
     */
    private final List<Closeable> others = new ArrayList<>();
    /**
     * Stays null if start throws, which is why tearDown checks it.
     */
    private HomeServer server;

    @After
    public void tearDown() throws IOException {
        // Screens go first, then foreign answerers, then the server, and settle runs last once
        // everything is shut.
        screens.closeAll();
        for (Closeable other : others) {
            other.close();
        }
        if (server != null) {
            server.stop();
        }
        settle();
    }

    @Test
    public void findsServerOnLanAndAddsIt() throws Exception {
        onLan();
        server = start("--host", HOST, "--version", "2.5.0", "--ssdp", "--mdns");
        ConnectionListActivity settings = screens.openSettings();

        AlertDialog found = search(settings);
        assertEquals(1, found.getListView().getAdapter().getCount());
        assertEquals("Home", text(found.getListView().getAdapter().getView(0, null, found.getListView()), android.R.id.text1));
        shadowOf(found).clickOnItem(0);
        // Gives the app time to react to the chosen server before the password step.
        Host.idle(300);
        enterPassword("1234", "admin");
        // The settings screen finishes only after login succeeds and the panels are loaded; the
        // wait gives up after the 120 limit.
        until("panels loaded, settings closed", settings::isFinishing, 120);

        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("connectionAdded", false));
        NetworkConnection added = stored(server.uuid());
        assertEquals("Home", added.getName());
        assertEquals(HOST, added.getLanAddress());
        assertEquals("2.5.0", added.getHomerVersion());
        assertEquals("admin", added.getLogin());
        assertTrue(added.isValidPassword());
        // Non-empty cells show that the panel data from the server was stored along with the
        // connection.
        assertFalse(added.getCells().isEmpty());
    }

    /** A server the list knows (same UUID) found at a new address only gets that address stored. */
    @Test
    public void searchUpdatesAddressOfKnownServer() throws Exception {
        onLan();
        server = start("--host", HOST, "--version", "2.5.0", "--ssdp", "--mdns");
        NetworkConnection home = saved("Home", "127.0.0.9", "2.5.0", "admin", server.uuid());
        ConnectionListActivity settings = screens.openSettings();

        search(settings);

        assertEquals(HOST, stored(home.getId()).getLanAddress());
        // Still exactly one connection, so the known server was updated in place, not added again.
        assertEquals(1, NetworkConnectionManager.instance().getConnections().size());
        ListView list = settings.findViewById(R.id.connectionList2);
        // Row 1 of the list shows the saved connection, whose description now gives the new
        // address.
        assertEquals(HOST, text(row(list, 1), R.id.connectionDescription));
    }

    /**
     * SSDP answers count only from devices whose UDN marks the server, named by the text in
     * brackets; mDNS services need their UUID, IP and friendlyName TXT fields.
     */
    @Test
    public void searchReadsOnlyTheServersAnswers() throws Exception {
        onLan();
        server = start("--host", HOST, "--version", "2.5.0", "--ssdp");
        // The television stays open until tearDown, so it also answers during the mDNS-only search
        // below, and that search must ignore it too.
        others.add(foreignUpnpDevice());
        NetworkConnection upnp = single(searchAll());
        assertEquals("Home", upnp.getName());
        assertEquals(HOST, upnp.getLanAddress());
        assertEquals(server.uuid(), upnp.getDeviceUUID());
        assertFalse(upnp.getMdnsConnection());
        assertEquals("2.5.0", upnp.getHomerVersion());
        // Stopping the SSDP server first lets the second search prove that the mDNS path alone
        // finds the server.
        server.stop();

        server = start("--host", HOST, "--version", "2.5.0", "--mdns");
        others.add(foreignMdnsService());
        NetworkConnection mdns = single(searchAll());
        assertEquals("Home", mdns.getName());
        assertEquals(HOST, mdns.getLanAddress());
        assertEquals(server.uuid(), mdns.getDeviceUUID());
        assertTrue(mdns.getMdnsConnection());
        assertEquals("2.5.0", mdns.getHomerVersion());
    }

    /** On Wi-Fi with a strong signal, so a search takes its shortest time (2 × 5 s). */
    private static void onLan() {
        // The RSSI is set on the WifiInfo and that info is then handed back to the WifiManager
        // shadow, so later getConnectionInfo calls report -60.
        Host.onWifi("home");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The "find" row: the search runs, then the servers found are offered. */
    private static AlertDialog search(ConnectionListActivity settings) {
        ListView list = settings.findViewById(R.id.connectionList2);
        // The find row is the third row from the end of the connection list.
        row(list, list.getAdapter().getCount() - 3).findViewById(R.id.connectionRow).performClick();
        // The title check skips any other dialog that is showing, so the wait ends only when the
        // server choice is offered.
        until("servers offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Select a server".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 120);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The servers the app's searcher reports at the end of one search. */
    private static List<NetworkConnection> searchAll() {
        List<NetworkConnection> found = new ArrayList<>();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but still has to set the flag that until polls.
        boolean[] finished = {false};
        new HomerSearcher().searchForHomer(new HomerSearchListener() {
            @Override
            public void onFindConnection(NetworkConnection connection) {
            }

            @Override
            public void onSearchFinished(List<NetworkConnection> connections) {
                // Only the final list is collected; single answers reported by onFindConnection
                // are ignored.
                found.addAll(connections);
                finished[0] = true;
            }

            @Override
            public void onUpdateProgress(int progress) {
            }
        });
        until("search finished", () -> finished[0], 120);
        return found;
    }

    private static NetworkConnection single(List<NetworkConnection> found) {
        // The message includes the whole list, so a failure shows which extra or missing answers
        // the search reported.
        assertEquals("found " + found, 1, found.size());
        return found.get(0);
    }

    /** Another UPnP root device on the LAN (a television) answering the same search. */
    private static Closeable foreignUpnpDevice() throws IOException {
        // Port 0 lets the system pick a free port; the LOCATION header below reads the real port
        // back from getAddress.
        HttpServer description = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        description.createContext("/tv.xml", exchange -> {
            // The UDN uuid:Television-1 does not mark the server, so the searcher must drop this
            // device despite its bracketed friendly name.
            byte[] xml = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<friendlyName>Television [Living room]</friendlyName><UDN>uuid:Television-1</UDN>"
                    + "<serialNumber>television-1</serialNumber></device></root>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        description.start();
        InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
        // The socket is bound to the standard SSDP port and joins the SSDP multicast group on the
        // interface that owns HOST, so it hears the app's M-SEARCH requests.
        MulticastSocket socket = new MulticastSocket(group.getPort());
        socket.joinGroup(group, NetworkInterface.getByInetAddress(InetAddress.getByName(HOST)));
        byte[] answer = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nUSN: uuid:Television-1::upnp:rootdevice\r\n"
                + "LOCATION: http://" + HOST + ":" + description.getAddress().getPort() + "/tv.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[2048];
            // Closing the socket makes receive throw, and the loop then ends because isClosed is
            // now true.
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    // Only M-SEARCH requests get a reply, and it is sent unicast back to the
                    // address of the sender.
                    if (new String(buffer, 0, request.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
                        socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if close is never called.
        answering.setDaemon(true);
        answering.start();
        // Closing the socket stops the answering thread, and stop(0) shuts the HTTP server down
        // without a grace delay.
        return () -> {
            socket.close();
            description.stop(0);
        };
    }

    /** Another service of the server's mDNS type whose TXT has no UUID. */
    private static Closeable foreignMdnsService() throws IOException {
        // A separate JmDNS instance on HOST, under its own host name, so its service comes from
        // the LAN address the app listens to.
        JmDNS jmdns = JmDNS.create(InetAddress.getByName(HOST), "other-device");
        // Same service type as the server, with IP and friendlyName in the TXT record but no UUID,
        // which the searcher requires.
        jmdns.registerService(ServiceInfo.create("_wiho._tcp.local.", "Other", 56799, 0, 0,
                Map.of("IP", HOST, "friendlyName", "Server [Other]")));
        return jmdns;
    }
}
