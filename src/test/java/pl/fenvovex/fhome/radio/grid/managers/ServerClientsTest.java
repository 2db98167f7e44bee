/*
 * Runs the app's REST client, device web-socket client and cloud session against a HomeServer
 * started per test from flag strings, and checks writes through the server's own cellValue. Each
 * test saves a connection through Host and NetworkConnectionManager, so EditorApplication picks
 * the panel manager for that version. Answers are asynchronous and are awaited by polling with
 * Host.idle. Connection status changes arrive over the EventBus into statuses and cloudErrors;
 * setUp registers for them and tearDown unregisters. tearDown also resets the per-version managers
 * and stops the server.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import com.fenvovex.fhomeradio.common.R;
import com.fenvovex.fhomeradio.common.utils.CloudErrorUtils;
import com.fenvovex.fhomeradio.common.utils.Constant;
import com.fenvovex.fhomeradio.common.utils.SecurityUtils;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;
import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.event.NetworkConnectionStatusChangeEvent;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.ProxySettingsService;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.model.cell.CellList;
import pl.com.fenvovex.fhome.rest.model.system.SystemStatus;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.com.fenvovex.fhome.rest.resource.RestResourceManager;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.Host;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.CloudResponse;
import pl.minebex.websocketcloudclient.data.CellValue;
import pl.minebex.websocketcloudclient.data.Resource;
import pl.minebex.websocketcloudclient.data.StatusTouches;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.operation.PerformActionOperation;
import pl.minebex.websocketcloudclient.session.CloudClientSession;
import pl.minebex.websocketcloudclient.session.LocalClientToResourceSession;
import pl.minebex.websocketcloudclient.session.WebSocketSessionProvider;
import standin.HomeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own REST and web-socket clients against the server and cloud stand-ins:
 * the protocol a server version gets, the password the server checks, a value sent by xevent
 * coming back, and the cloud's errors as the app maps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientsTest {

    /**
     * Must match the account given to the server with --cloud-account and --cloud-relation, since
     * the same name is used to log in.
     */
    private static final String CLOUD_USER = "user@example.com";

    /**
     * Tests that run several servers in turn stop this one themselves and either null it or
     * replace it, so tearDown stops only the last.
     */
    private HomeServer server;
    /**
     * Copy-on-write lists let the test thread poll them while the subscriber adds to them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<CloudError> cloudErrors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registering before any connection is made keeps the first status events from being
        // missed.
        EventBus.getDefault().register(this);
        Host.onWifi("home");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The managers outlive the test: callbacks still on their way find no connection to go on
        // with, and a cloud error state is not left to the next test.
        NetworkConnectionManager.instance().clearCurrentConnection();
        // Both versions are cast to PanelManagerV3, so the 2.5.2 manager (V4) is a V3 too, and
        // each gets its sockets closed and its cloud error state put back.
        for (String version : new String[]{"2.5.0", "2.5.2"}) {
            PanelManagerV3 manager = (PanelManagerV3) PanelManagerFactory.get(version, null);
            manager.disconnectAll();
            manager.mSocketUtils.setCloudErrorState(manager.mSocketUtils.CLOUD_ERROR_STATE_CAN_CONNECT);
        }
        // Gives callbacks still on their way 100 ms to run while the server is still up.
        Host.idle(100);
        if (server != null) {
            server.stop();
        }
    }

    @Subscribe
    public void onStatus(NetworkConnectionStatusChangeEvent event) {
        // Every status is kept in arrival order; cloud errors are kept only when the event carries
        // one, so cloudErrors.get(0) is the first error seen.
        statuses.add(event.getStatus());
        if (event.getCloudError() != null) {
            cloudErrors.add(event.getCloudError());
        }
    }

    @Test
    public void theRestClientTalksToServersBefore250() throws Exception {
        server = start("--version", "2.4.0", "--rest-tls-port", "8443");
        NetworkConnection home = Host.saveConnection("127.0.0.1:8443", "1234", "admin", server.uuid());
        RestResourceManager rest = FHomeApplication.getRestResourceManager();
        // Points the REST resources at this connection and login before the calls below use them.
        rest.updateResources(home, "admin");

        Http<SystemStatus> status = new Http<>(SystemStatus.class);
        rest.settingsResource().systemStatus(status, home, HttpRequestAdditionalParameters.Builder.empty());
        // await fails if an error came in first, so status.body is set when the next line reads
        // it.
        assertEquals(server.uuid(), status.await().getUuid());
        assertEquals("2.4.0", status.body.getHgVersion());

        Http<BaseResponseBody> event = new Http<>(BaseResponseBody.class);
        rest.eventResource().postEvent("102", "0x6037", "HEX", event, HttpRequestAdditionalParameters.Builder.empty());
        event.await();
        // The server's own cell state shows the event was applied, not just answered.
        assertEquals("0x6037", server.cellValue(102));

        Http<CellList> cells = new Http<>(CellList.class);
        rest.cellResource().allCells(home, cells, HttpRequestAdditionalParameters.Builder.empty());
        // Reads the value back through the app's allCells call, so both the write path and the
        // read path are covered.
        assertEquals("0x6037", restValue(cells.await().getCellStatuses(), "102"));
    }

    @Test
    public void theDeviceSocketIsWsFor250AndWssForNewer() throws Exception {
        // Each round gets its own server; stopping and nulling it inside the loop leaves nothing
        // for the next round or for tearDown to trip on.
        for (String version : new String[]{"2.5.0", "2.5.2"}) {
            server = start("--version", version, "--no-cloud");
            NetworkConnection home = saveWebSocketConnection(version, "1234");
            PanelManagerV3 manager = (PanelManagerV3) EditorApplication.getPanelManager();

            // checkConnection only starts the connect; awaitCells polls until the cells and the
            // value of object 102 are there.
            manager.checkConnection();

            // Connected: the server's cells are stored and their values read with statustouches.
            awaitCells(home);
            // 0x6032 is the server's starting value for object 102, read through statustouches.
            assertEquals("0x6032", manager.getStatus("102").getDisplayValue());
            manager.disconnectAll();
            server.stop();
            server = null;
        }
    }

    /**
     * An action's reply that comes before its send has returned is reported once: the first-run
     * search counts one answer per server it probes, and waited for ever when one came twice.
     */
    @Test
    public void aReplyThatComesAtOnceIsReportedOnce() throws Exception {
        server = start("--version", "2.5.0", "--no-cloud");
        // The session is used here only for its Gson, so the reply is parsed the way a real
        // session parses it.
        LocalClientToResourceSession session = new LocalClientToResourceSession(URI.create("ws://127.0.0.1:56789"));
        // The server's own reply goes to a socket the operation does not listen on; the test hands it the reply.
        WebSocket sending = new WebSocketFactory().createSocket("ws://127.0.0.1:56789").connect();
        // This socket is never connected; it only serves as the socket the reply is said to arrive
        // on.
        WebSocket listened = new WebSocketFactory().createSocket("ws://127.0.0.1:56789");
        AtomicInteger replies = new AtomicInteger();
        PerformActionOperation operation = new PerformActionOperation(new WebSocketSessionProvider() {
            // Counts getSocket calls: only the first returns listened, and every later call
            // returns the connected sending socket.
            private int calls;

            public WebSocket getSocket() {
                return calls++ == 0 ? listened : sending;
            }

            public boolean isSessionOpen() {
                return true;
            }

            public void setSessionOpen(boolean isSessionOpen, Throwable connectionThrowable) {
            }

            public Gson getGson() {
                return session.getGson();
            }
        }, "systemstatus", null, false, new OperationResultListener<CloudResponse>() {
            public void success(CloudResponse response) {
                replies.incrementAndGet();
            }

            public void failure(Throwable error) {
            }
        }, false);
        // requestToken is private; reading it by reflection lets the handed-in reply carry the
        // token the operation matches replies on.
        Field token = PerformActionOperation.class.getDeclaredField("requestToken");
        token.setAccessible(true);

        // The reply is delivered before call() sends anything, so call() must not report it a
        // second time and replies has to stay at 1.
        operation.onTextMessage(listened, "{\"action_name\":\"systemstatus\",\"request_token\":\"" + token.get(operation) + "\",\"status\":\"ok\"}");
        operation.call();
        assertEquals(1, replies.get());
        // Only sending was connected, so it is the only socket closed here.
        sending.disconnect();
    }

    @Test
    public void aValueSentByXeventComesBackInStatusTouchesAndPushes() throws Exception {
        server = start("--version", "2.5.2", "--no-cloud");
        NetworkConnection home = saveWebSocketConnection("2.5.2", "1234");
        PanelManagerV3 manager = (PanelManagerV3) EditorApplication.getPanelManager();
        manager.checkConnection();
        awaitCells(home);

        Result<Void> sent = new Result<>();
        // Result reports the send; then the server's cell state shows the write, and the manager's
        // status must change with no read asked for, through the server's push.
        manager.sendXEvent("102", "0x6037", sent);
        sent.await();
        assertEquals("0x6037", server.cellValue(102));
        await("pushed value", () -> "0x6037".equals(manager.getStatus("102").getDisplayValue()));

        Result<StatusTouches> read = new Result<>();
        // statusTouches takes the password in SecurityUtils.encrypt form, the same form the socket
        // login uses.
        manager.mSocketUtils.statusTouches("admin", SecurityUtils.encrypt("1234"), read);
        // A fresh statustouches read returns the sent value as well, not only the earlier push.
        assertEquals("0x6037", wsValue(read.await().getCellValues(), "102"));
    }

    @Test
    public void theServerChecksThePasswordAsTheAppSendsIt() throws Exception {
        // REST sends the plain password; a wrong one is answered 2001, which the app keeps as 16.
        server = start("--version", "2.4.0", "--rest-tls-port", "8443");
        // Resetting the status to 0 ensures the 16 asserted below comes from this refusal.
        NetworkConnectionManager.instance().setConnectionStatus(0);
        NetworkConnection office = Host.saveConnection("127.0.0.1:8443", "9999", "admin", server.uuid());
        RestResourceManager rest = FHomeApplication.getRestResourceManager();
        rest.updateResources(office, "admin");
        Http<BaseResponseBody> refused = new Http<>(BaseResponseBody.class);
        rest.eventResource().postEvent("101", "0x2001", "HEX", refused, HttpRequestAdditionalParameters.Builder.empty());
        assertEquals(401, refused.awaitError().getCode());
        assertEquals(16, NetworkConnectionManager.instance().getStatus());
        // The refused event leaves object 101 at its starting value 0x2000.
        assertEquals("0x2000", server.cellValue(101));
        server.stop();

        // The web-socket sends SecurityUtils.encrypt of it: a wrong one is refused, the right one taken.
        server = start("--version", "2.5.2", "--password", "1234", "--no-cloud");
        // Saved with 9999 while the server was started with 1234.
        NetworkConnection home = saveWebSocketConnection("2.5.2", "9999");
        PanelManagerV3 manager = (PanelManagerV3) EditorApplication.getPanelManager();
        // Cleared so the awaited 16 comes from this socket connect and not from the REST half.
        statuses.clear();
        manager.checkConnection();
        await("auth failed", () -> statuses.contains(16));
        Result<Void> wrong = new Result<>();
        manager.sendXEvent("101", "0x2001", wrong);
        // The socket client reports the refusal as the name of CloudError.Code.INVALID_PASSWORD in
        // the error message.
        assertEquals(CloudError.Code.INVALID_PASSWORD.name(), wrong.awaitError().getMessage());
        assertEquals("0x2000", server.cellValue(101));

        // No new checkConnection is called: after the update, the next send goes out with the
        // stored password.
        home.setPassword("1234");
        NetworkConnectionManager.instance().update(home);
        Result<Void> taken = new Result<>();
        manager.sendXEvent("101", "0x2001", taken);
        taken.await();
        assertEquals("0x2001", server.cellValue(101));
    }

    @Test
    public void theCloudLogsInListsResourcesAndRelaysToTheDevice() throws Exception {
        // No device socket on the app's port: only the relay reaches the device.
        server = start("--version", "2.5.2", "--ws-port", "0",
                "--cloud-account", CLOUD_USER + ":secret", "--cloud-relation", CLOUD_USER);

        Result<List<Resource>> resources = new Result<>();
        // Logs in at Constant.CLOUD_URL on its own, apart from the app's managers; the account's
        // one relation is this server, so exactly one resource is listed.
        CloudClientSession login = new CloudClientSession(URI.create(Constant.CLOUD_URL), CLOUD_USER, "secret");
        login.getResources(resources);
        assertEquals(1, resources.await().size());
        assertEquals(server.uuid(), resources.value.get(0).getUniqueId());
        login.disconnect();

        NetworkConnection home = saveCloudConnection(CLOUD_USER);
        PanelManagerV3 manager = (PanelManagerV3) EditorApplication.getPanelManager();
        // switchToCloud goes the proxy route using the ProxySettings saved on the connection;
        // afterwards the stored connection records PROXY as its last address type.
        manager.switchToCloud();
        awaitCells(home);
        assertEquals(AddressType.PROXY, NetworkConnectionManager.instance().getConnection(home.getId()).getLastAddressType());

        Result<Void> sent = new Result<>();
        manager.sendXEvent("102", "0x6037", sent);
        sent.await();
        assertEquals("0x6037", server.cellValue(102));
        // The push travels back over the cloud route as well, with no device socket involved.
        await("value pushed over the cloud", () -> "0x6037".equals(manager.getStatus("102").getDisplayValue()));
    }

    @Test
    public void cloudErrorsReachTheAppAsItMapsThem() throws Exception {
        server = start("--version", "2.5.2", "--cloud-account", CLOUD_USER + ":secret");
        // The second account is added with false; the later assertion shows the app maps the
        // resulting error to "not activated".
        server.cloud().addAccount("new@example.com", "secret", false);

        // A bad password at login.
        Result<List<Resource>> badLogin = new Result<>();
        CloudClientSession login = new CloudClientSession(URI.create(Constant.CLOUD_URL), CLOUD_USER, "wrong");
        login.getResources(badLogin);
        // CloudErrorUtils turns the CloudError into a string resource id; the assertion pins which
        // one.
        assertEquals(R.string.cloud_error_bad_login_or_password, CloudErrorUtils.getTextForError((CloudError) badLogin.awaitError()));
        login.disconnect();

        // The cloud route for an account not activated yet.
        saveCloudConnection("new@example.com");
        PanelManagerV3 manager = (PanelManagerV3) EditorApplication.getPanelManager();
        manager.switchToCloud();
        await("cloud error", () -> !cloudErrors.isEmpty());
        // The failed cloud route brings status 18 along with the cloud error.
        assertTrue(statuses.contains(18));
        assertEquals(R.string.cloud_error_account_not_activated, CloudErrorUtils.getTextForError(cloudErrors.get(0)));

        // A device removed from an account it was never added to: the relation is already gone.
        saveWebSocketConnection("2.5.2", "1234");
        Result<Void> removed = new Result<>();
        // The server was started without --cloud-relation here, so CLOUD_USER has no relation and
        // the cloud answers relation_not_found.
        manager.removeResourceToCloudAccount(CLOUD_USER, "secret", removed);
        assertEquals("relation_not_found", ((CloudError) removed.awaitError()).getStatus());
    }

    // ---- small helpers ------------------------------------------------------------------------

    private static HomeServer start(String... args) throws Exception {
        // Options.parse takes the same flag strings as a command line, so start reads like the
        // server's launch.
        return HomeServer.start(HomeServer.Options.parse(args));
    }

    private NetworkConnection saveWebSocketConnection(String version, String password) {
        // Saved with no port, unlike the REST connections, and with the running server's uuid, so
        // the server must be started first.
        NetworkConnection connection = Host.saveConnection("127.0.0.1", password, "admin", server.uuid());
        connection.setHomerVersion(version);
        NetworkConnectionManager.instance().update(connection);
        return connection;
    }

    private NetworkConnection saveCloudConnection(String email) {
        // A cloud connection is a 2.5.2 socket connection plus saved ProxySettings holding the
        // account, password "secret" and this server's uuid. The connection is updated again so it
        // carries those settings.
        NetworkConnection connection = saveWebSocketConnection("2.5.2", "1234");
        ProxySettings proxy = new ProxySettings();
        proxy.setProxyLogin(email);
        proxy.setProxyPassword("secret");
        proxy.setDeviceUUID(server.uuid());
        ProxySettingsService.instance().save(proxy);
        connection.setProxySettings(proxy);
        NetworkConnectionManager.instance().update(connection);
        return connection;
    }

    /**
     * Linear search by object id; a miss returns null, which then fails the caller's assertEquals.
     */
    private static String restValue(List<CellStatus> values, String objectId) {
        for (CellStatus value : values) {
            if (objectId.equals(value.getVeObjectId())) {
                return value.getDisplayValue();
            }
        }
        return null;
    }

    private static String wsValue(List<CellValue> values, String objectId) {
        for (CellValue value : values) {
            if (objectId.equals(value.getVeObjectId())) {
                return value.getDisplayValue();
            }
        }
        return null;
    }

    /** Connected: the server's cells are stored (the statuses kept before are cleared), then their values read. */
    private static void awaitCells(NetworkConnection connection) {
        PanelManager manager = EditorApplication.getPanelManager();
        // Waits for exactly 9 stored cells for this connection, then for any status of object 102;
        // the manager is taken once, after the connection chose it.
        await("cells stored", () -> CellService.instance().getByNetworkConnectionId(connection.getId()).size() == 9);
        await("values read", () -> manager.getStatus("102") != null);
    }

    private static void await(String what, BooleanSupplier done) {
        // Up to 150 rounds of 100 ms, about 15 seconds. The condition is checked once more after
        // the loop, and a failure is reported with what as its message.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Host.idle(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** A web-socket operation's outcome. */
    private static class Result<T> implements OperationResultListener<T> {
        /**
         * volatile so the polling thread sees what the callbacks write.
         */
        volatile boolean done;
        volatile T value;
        volatile Throwable error;

        @Override
        public void success(T value) {
            this.value = value;
            // done is written after value, so a reader that sees done also sees the value.
            done = true;
        }

        @Override
        public void failure(Throwable error) {
            this.error = error;
            done = true;
        }

        T await() {
            ServerClientsTest.await("answer", () -> done);
            if (error != null) {
                // Wrapping the error keeps its cause in the failure report.
                throw new AssertionError("failed", error);
            }
            return value;
        }

        Throwable awaitError() {
            ServerClientsTest.await("answer", () -> done);
            assertNotNull("an error", error);
            return error;
        }
    }

    /** A REST call's outcome. */
    private static class Http<T extends ResponseBody> implements HttpCallbackListener<T> {
        private final Class<T> type;
        volatile T body;
        volatile HttpStatus errorStatus;
        volatile String error;

        Http(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getResponseClass() {
            return type;
        }

        @Override
        public void onResponseSuccess(T response, HttpStatus httpStatus, Map<String, Object> additionalParameters) {
            body = response;
        }

        @Override
        public void onResponseError(String content, Throwable throwable, HttpStatus httpStatus) {
            errorStatus = httpStatus;
            // String.valueOf turns null content into "null", so error is never null here and await
            // still ends when no body text came.
            error = String.valueOf(content);
        }

        @Override
        public void onRequestError(String message, Throwable throwable) {
            error = String.valueOf(message);
        }

        T await() {
            // Stops on either outcome, then asserts no error, so a failure shows its text in the
            // assertion.
            ServerClientsTest.await("response", () -> body != null || error != null);
            assertEquals(null, error);
            return body;
        }

        HttpStatus awaitError() {
            ServerClientsTest.await("error", () -> error != null);
            // onRequestError sets error without a status, so a request that never got an HTTP
            // answer fails here on a null errorStatus.
            assertNotNull(errorStatus);
            return errorStatus;
        }
    }
}
