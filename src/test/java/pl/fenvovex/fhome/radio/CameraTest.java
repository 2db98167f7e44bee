package pl.fenvovex.fhome.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fenvovex.fhomeradio.common.utils.Constant;
import com.fenvovex.fhomeradio.common.utils.SettingsUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.ProxySettingsService;
import pl.com.fenvovex.stream.CameraStreamLib;
import pl.com.fenvovex.stream.IAuthInfo;
import pl.com.fenvovex.stream.IConnectionInfo;
import pl.fenvovex.fhome.radio.grid.CameraPreviewActivity;
import pl.fenvovex.fhome.radio.grid.CameraStreamActivity;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;
import pl.fenvovex.radio.camerastreaming.camera.IpCameraView;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera jobs (preview of cell type 770, stream of cell type 771), from a camera cell on
 * the main screen against the server stand-in: its camconf (or the web-socket's camera config), its
 * HTTP camera behind Basic auth, the RTSP stand-in and the native stream-library stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private static final long PREVIEW_CAMERA = 204;
    private static final long STREAM_CAMERA = 205;

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<PanelsActivity> main;
    private HomeServer server;
    private NetworkConnection connection;

    @After
    public void tearDown() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        if (main != null) {
            MainScreen.close(main);
        }
        System.clearProperty("nativecamera.cameraId");
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void cameraCellOpensThePreviewWhichAsksForCredentialsAndShowsTheCamera() throws Exception {
        restServer();
        PanelsActivity home = mainScreenWith(PREVIEW_CAMERA);

        String key = "Entrance camera" + motionUrl();
        storeCredentials(home, key, "", "");

        CameraPreviewActivity preview = tap(home, "Entrance camera", CameraPreviewActivity.class);
        Host.idleUntil(() -> "0x4001".equals(server.lastEvent(PREVIEW_CAMERA)), 30000);
        assertEquals("0x4001", server.lastEvent(PREVIEW_CAMERA));

        answerCredentials("admin", "camera");
        assertEquals("admin", SettingsUtils.getInstance(preview).get(key + "_login"));
        assertEquals("camera", SettingsUtils.getInstance(preview).get(key + "_pass"));
        assertLoadsTheCamera(preview);
    }

    @Test
    public void previewAsksAgainAfterTenRefusalsAndClosesForACameraWithoutConfig() throws Exception {
        restServer();
        PanelsActivity home = startApp();
        String key = "Entrance camera" + motionUrl();
        storeCredentials(home, key, "admin", "old");

        CameraPreviewActivity preview = openPreview(home, PREVIEW_CAMERA);
        IpCameraView camera = cameraView(preview);
        for (int i = 1; i < 10; i++) {
            assertEquals(401, webViewLoads(camera));
        }
        assertNull("no dialog before the tenth refusal", credentialsDialog());
        assertEquals(401, webViewLoads(camera));
        answerCredentials("admin", "camera");
        assertEquals("camera", SettingsUtils.getInstance(preview).get(key + "_pass"));
        assertEquals(200, webViewLoads(camera));

        // cell 205 is a stream camera: camconf has no entry for it
        CameraPreviewActivity unknown = openPreview(home, STREAM_CAMERA);
        assertTrue(unknown.isFinishing());
        assertEquals(unknown.getString(R.string.camErrorWrongConfig), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewOnAWebSocketServerTakesItsConfigOverTheSocket() throws Exception {
        assertLoadsTheCamera(webSocketPreview());
    }

    /** A preview that went to the background and came back shows the camera again. */
    @Test
    public void previewComingBackShowsTheCameraAgain() throws Exception {
        CameraPreviewActivity preview = webSocketPreview();
        IpCameraView before = cameraView(preview);
        screens.get(screens.size() - 1).pause().resume();
        assertNotSame("a new camera view", before, cameraView(preview));
        assertLoadsTheCamera(preview);
    }

    /** Empty credentials typed into the dialog: the camera refuses them and the app stays open. */
    @Test
    public void previewWithEmptyCredentialsGetsTheCamerasRefusal() throws Exception {
        webSocketServer();
        PanelsActivity home = startApp();
        storeCredentials(home, "Entrance camera" + motionUrl(), "", "");

        CameraPreviewActivity preview = openPreview(home, PREVIEW_CAMERA);
        answerCredentials("", "");
        assertEquals(401, webViewLoads(cameraView(preview)));
        assertFalse(preview.isFinishing());
    }

    @Test
    public void streamCellOnTheLocalWebSocketPlaysRtspUntilThePlayerIsReady() throws Exception {
        webSocketServer();
        PanelsActivity home = mainScreenWith(STREAM_CAMERA);

        CameraStreamActivity stream = tap(home, "Garden camera", CameraStreamActivity.class);
        assertTrue(stream.isLocalConnection());
        PlayerView player = (PlayerView) ((FrameLayout) stream.findViewById(pl.com.fenvovex.stream.R.id.streamContainer)).getChildAt(0);
        assertEquals("rtsp://admin:camera@127.0.0.1", player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        Host.idleUntil(() -> player.getPlayer().getPlaybackState() == Player.STATE_READY, 30000);
        assertEquals(Player.STATE_READY, player.getPlayer().getPlaybackState());
        assertEquals(View.GONE, stream.findViewById(pl.com.fenvovex.stream.R.id.overlayProgress).getVisibility());
        assertFalse(stream.isFinishing());
    }

    @Test
    public void streamCellOffTheLocalWebSocketGoesThroughTheStreamLibrary() throws Exception {
        System.setProperty("nativecamera.cameraId", String.valueOf(STREAM_CAMERA));
        restServer();
        PanelsActivity home = mainScreenWith(STREAM_CAMERA);

        CameraStreamActivity stream = tap(home, "Garden camera", CameraStreamActivity.class);
        assertFalse(stream.isLocalConnection());
        Host.idleUntil(() -> stream.findViewById(pl.com.fenvovex.stream.R.id.overlayProgress).getVisibility() == View.GONE
                && logged("Stream lib onError message: stream started"), 30000);
        assertEquals(View.GONE, stream.findViewById(pl.com.fenvovex.stream.R.id.overlayProgress).getVisibility());
        assertTrue(logged("Stream lib onError message: stream started"));
        ActivityController<?> leaving = screens.remove(screens.size() - 1);
        leaving.pause();
        assertTrue(logged("Stream lib onError message: stream stopped"));
        leaving.stop().destroy();
    }

    @Test
    public void streamOverTheCloudUsesTheStreamLibrary() throws Exception {
        Host.onWifi("home");
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.2", "--password", "1234",
                "--cloud-account", "user@example.com:secret", "--cloud-relation", "user@example.com"));
        connection = cloudConnection(server.uuid());
        PanelsActivity home = startApp();

        assertEquals(AddressType.PROXY, NetworkConnectionManager.instance().getCurrentConnection().getLastAddressType());

        CameraStreamActivity stream = openStream(home, STREAM_CAMERA);
        assertFalse(stream.isLocalConnection());
        assertEquals(0, ((FrameLayout) stream.findViewById(pl.com.fenvovex.stream.R.id.streamContainer)).getChildCount());
    }

    /**
     * ConnectionStatus codes from the library: RESOURCE_NOT_RESPONDING reaches the error listener,
     * ESTABLISHED does not; the address is the cloud camera setting.
     */
    @Test
    public void streamLibraryReportsTheConnectionStatusOfTheCloudAddress() throws Exception {
        // the stand-in's camera port answers at the cloud camera address (the setting)
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.4.0", "--no-cloud",
                "--host", Constant.CAMERA_CLOUD_HOST, "--camera-port", String.valueOf(Constant.CAMERA_CLOUD_PORT)));
        assertNull(awaitLibraryError());
        server.stop();
        server = null;
        assertEquals("no answer from " + Constant.CAMERA_CLOUD_HOST + ":" + Constant.CAMERA_CLOUD_PORT, awaitLibraryError());
    }

    // ---- steps --------------------------------------------------------------------------------

    private void restServer() throws Exception {
        Host.onWifi("home");
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.3.0", "--password", "1234", "--rest-tls-port", "8443"));
        connection = saved("127.0.0.1:8443", null, "2.3.0");
    }

    private void webSocketServer() throws Exception {
        Host.onWifi("home");
        server = HomeServer.start(HomeServer.Options.parse("--version", "2.5.0", "--password", "1234"));
        connection = saved("127.0.0.1", "admin", "2.5.0");
    }

    /** A saved, current connection with the server version the add screen stores. */
    private NetworkConnection saved(String address, String login, String version) {
        NetworkConnection saved = Host.saveConnection(address, "1234", login, server.uuid());
        saved.setHomerVersion(version);
        NetworkConnectionManager.instance().update(saved);
        return saved;
    }

    /** A connection the user made through the cloud account (as the cloud login screen saves it). */
    private static NetworkConnection cloudConnection(String uuid) {
        NetworkConnection cloud = new NetworkConnection();
        cloud.setName("Home");
        cloud.setDeviceUUID(uuid);
        cloud.setPassword("1234");
        cloud.setLogin("admin");
        cloud.setRemoteAccessMode(ServerRemoteAccessMode.CLOUD);
        cloud.setLastAddressType(AddressType.PROXY);
        cloud.setProxySupport(true);
        cloud.setHomerVersion("2.5.2");
        ProxySettings settings = new ProxySettings();
        settings.setProxyLogin("user@example.com");
        settings.setProxyPassword("secret");
        settings.setDeviceUUID(uuid);
        ProxySettingsService.instance().save(settings);
        cloud.setProxySettings(settings);
        NetworkConnectionManager.instance().addConnection(cloud);
        NetworkConnectionManager.instance().setCurrentConnection(cloud);
        NetworkConnectionManager.instance().createProxySetting(cloud);
        return cloud;
    }

    private PanelsActivity startApp() throws Exception {
        main = MainScreen.start();
        // the server's cells are loaded (over the LAN or through the cloud)
        long connectionId = NetworkConnectionManager.instance().getCurrentConnection().getId();
        Host.idleUntil(() -> CellService.instance().getByObjectIdAndNetworkConnectionId(STREAM_CAMERA, connectionId) != null, 30000);
        return main.get();
    }

    /** The app's start, then the camera cell put on a panel of its own in the editor. */
    private PanelsActivity mainScreenWith(long objectId) throws Exception {
        startApp();
        MainScreen.makePanelsInEditor(main, new Object[]{"Cameras", objectId});
        return main.get();
    }

    /** A tap on the main screen's cell with this title; returns the screen it opens. */
    private <T extends Activity> T tap(PanelsActivity screen, String title, Class<T> type) {
        MainScreen.tap(screen, MainScreen.cell(screen, title));
        return next(screen, type);
    }

    /** The preview opened with the intent the main screen's camera cell sends. */
    private CameraPreviewActivity openPreview(PanelsActivity home, long cameraId) {
        NavigationUtils.CameraPreviewRequest.request(home, "1", String.valueOf(cameraId));
        CameraPreviewActivity preview = next(home, CameraPreviewActivity.class);
        Host.idle(2000);
        return preview;
    }

    /** The Entrance camera's preview on the web-socket server, its credentials stored, once its camera view is up. */
    private CameraPreviewActivity webSocketPreview() throws Exception {
        webSocketServer();
        PanelsActivity home = startApp();
        storeCredentials(home, "Entrance camera" + motionUrl(), "admin", "camera");
        CameraPreviewActivity preview = openPreview(home, PREVIEW_CAMERA);
        Host.idleUntil(() -> ((ViewGroup) preview.findViewById(R.id.overlay)).getChildCount() == 1, 30000);
        return preview;
    }

    private CameraStreamActivity openStream(PanelsActivity home, long objectId) {
        NavigationUtils.CameraStreamRequest.request(home, objectId);
        return next(home, CameraStreamActivity.class);
    }

    /** Credentials stored earlier for this camera (the preview keeps them in the app settings). */
    private static void storeCredentials(Activity activity, String key, String login, String password) {
        SettingsUtils.getInstance(activity).set(key + "_login", login);
        SettingsUtils.getInstance(activity).set(key + "_pass", password);
    }

    /** The stand-in camera's motion image, as the server's camera config names it. */
    private String motionUrl() {
        return "http://127.0.0.1:" + server.cameraPort() + "/motion.mjpg";
    }

    /** The preview's view loads the camera's motion image, and the camera lets it in. */
    private void assertLoadsTheCamera(CameraPreviewActivity preview) throws IOException {
        IpCameraView camera = cameraView(preview);
        assertEquals(motionUrl(), shadowOf(camera).getLastLoadedUrl());
        assertEquals(200, webViewLoads(camera));
    }

    private static Dialog credentialsDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.username) != null ? dialog : null;
    }

    private static void answerCredentials(String login, String password) {
        Host.idleUntil(() -> credentialsDialog() != null, 30000);
        Dialog dialog = credentialsDialog();
        assertNotNull("credentials dialog", dialog);
        ((EditText) dialog.findViewById(R.id.username)).setText(login);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    private static IpCameraView cameraView(CameraPreviewActivity preview) {
        ViewGroup overlay = preview.findViewById(R.id.overlay);
        assertEquals(1, overlay.getChildCount());
        return (IpCameraView) overlay.getChildAt(0);
    }

    /**
     * What the device's WebView does with the URL the view loaded: the HTTP request to the camera,
     * the auth challenge answered through the view's client, an error status reported to it.
     */
    private static int webViewLoads(WebView view) throws IOException {
        URL url = new URL(shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        int code = request(url, null);
        if (code == 401) {
            String[] answer = new String[2];
            client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    answer[0] = username;
                    answer[1] = password;
                }
            }, url.getHost(), "camera");
            code = request(url, answer[0] + ":" + answer[1]);
        }
        if (code >= 400) {
            client.onReceivedHttpError(view, null, new WebResourceResponse("text/plain", "utf-8", code, "error", null, null));
        }
        Host.idle(100);
        return code;
    }

    private static int request(URL url, String credentials) throws IOException {
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        if (credentials != null) {
            http.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        try {
            return http.getResponseCode();
        } finally {
            http.disconnect();
        }
    }

    /** Runs the stream library's event loop on the cloud camera address; the error it reports, or null. */
    private static String awaitLibraryError() throws InterruptedException {
        CountDownLatch reported = new CountDownLatch(1);
        String[] error = new String[1];
        IConnectionInfo cloudAddress = new IConnectionInfo() {
            @Override
            public boolean isLocalConnection() {
                return true;
            }

            @Override
            public String getCloudIpAddress() {
                return Constant.CAMERA_CLOUD_HOST;
            }

            @Override
            public int getCloudPort() {
                return Constant.CAMERA_CLOUD_PORT;
            }
        };
        IAuthInfo auth = new IAuthInfo() {
            @Override
            public String getUserName() {
                return "user@example.com";
            }

            @Override
            public String getPasswordHash() {
                return "secret";
            }

            @Override
            public String getResourceId() {
                return "resource";
            }
        };
        new CameraStreamLib(null, cloudAddress, auth, message -> {
            error[0] = message;
            reported.countDown();
        }).init();
        reported.await(2, TimeUnit.SECONDS);
        return error[0];
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CameraStreamActivity")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The last activity of this type that the screen started, built with its intent. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent found = null;
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity()) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        assertNotNull(type.getSimpleName() + " started", found);
        return open(type, found);
    }
}
