/*
 * Base for all sessions: it owns one WebSocket connection, a single-thread queue of operations and
 * a scheduler for ping and reconnect timers. Callers queue work with performAction, which chains a
 * connect operation, an open-session operation and the action itself, so an action runs after
 * connecting and opening a session. Socket events arrive through the WebSocketAdapter callbacks.
 * These update isSessionOpen, drop the socket and may schedule a reconnect. Connection phases go
 * to one ConnectionStateListener together with the last stored throwable.
 */
package pl.minebex.websocketcloudclient.session;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pl.minebex.websocketcloudclient.CloudResponse;
import pl.minebex.websocketcloudclient.CloudResponseTypeAdapter;
import pl.minebex.websocketcloudclient.operation.ConnectOperation;
import pl.minebex.websocketcloudclient.operation.OpenSessionOperation;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.operation.PerformActionOperation;

public abstract class WebSocketSession extends WebSocketAdapter implements WebSocketSessionProvider {
    private final String TAG = WebSocketSession.class.getSimpleName();
    /**
     * Ping period in milliseconds, used both as the first delay and as the interval: 30 s.
     */
    private final static int PING_TIME_INTERVAL = 30000;
    protected final SessionType sessionType;
    /**
     * Random for each instance and used only to tell sessions apart in log lines.
     */
    protected UUID id = UUID.randomUUID();
    protected final boolean isPingEnabled;
    /**
     * Passed to each ConnectOperation this session creates.
     */
    private final boolean waitForAuthMessageOnConnect;
    /**
     * Set true through setSessionOpen; reset to false by disconnect and onDisconnected.
     */
    private boolean isSessionOpen;
    protected final Map<String, Object> openSessionParams;
    /**
     * A single-thread executor, so queued operations run one at a time in submit order; it is
     * replaced on disconnect.
     */
    protected ExecutorService operationQueue;
    private final Gson gson;
    private final URI uri;
    protected WebSocket socket;
    private ConnectionState connectionState;
    private ConnectionStateListener connectionStateListener;
    private Throwable connectionThrowable;
    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Handles to pending timers, kept so that disconnect and onDisconnected can cancel them.
     */
    private ScheduledFuture pingTask;
    private ScheduledFuture autoReConnectTask;

    WebSocketSession(URI uri, SessionType sessionType, Map<String, Object> openSessionParams, boolean isPingEnabled, boolean waitForAuthMessageOnConnect) {
        this.uri = uri;
        this.sessionType = sessionType;
        this.isPingEnabled = isPingEnabled;
        this.openSessionParams = openSessionParams;
        this.waitForAuthMessageOnConnect = waitForAuthMessageOnConnect;
        createOperationQueue();
        // Five threads for the ping and reconnect tasks.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
        // Lower-case-with-underscores naming maps a Java field such as uniqueId to the JSON key
        // unique_id, and CloudResponse gets its own adapter. HTML escaping is off, so characters
        // like < stay literal.
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(CloudResponse.class, new CloudResponseTypeAdapter())
                .create();
        Log.d(TAG + "blazej", "create socket " + id + " uri: " + uri + " sessionType: " + sessionType);
    }

    private void createWebSocket() throws IOException {
        // The socket is built but not connected here. Registering this session as a listener
        // routes all socket callbacks into this class.
        this.socket = new WebSocketFactory().createSocket(uri);

        this.socket.addListener(this);
    }



    public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    /**
     * The listener hears only real changes; for example, CONNECTING followed by CONNECTING is
     * silent. The field is stored after notifying, so during the callback getConnectionState still
     * returns the old value.
     */
    private void setConnectionState(ConnectionState connectionState) {
        if (connectionState != this.connectionState) {
            // A local copy, so a concurrent setConnectionStateListener(null) cannot slip in
            // between the null check and the call.
            ConnectionStateListener listener = connectionStateListener;
            if (listener != null) {
                listener.onConnectionStateChanged(connectionState, connectionThrowable);
            }
        }
        this.connectionState = connectionState;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public WebSocket getSocket() throws IOException {
        // Created lazily: once disconnect, onConnectError or onDisconnected sets socket to null,
        // the next call builds a fresh socket.
        if (socket == null) {
            createWebSocket();
        }
        return socket;
    }

    @Override
    public boolean isSessionOpen() {
        return isSessionOpen;
    }

    @Override
    public void setSessionOpen(boolean sessionOpen, Throwable throwable) {
        // The throwable is overwritten on every call, so null clears an earlier error. Only
        // opening changes the connection state; closing leaves that to the socket callbacks.
        this.connectionThrowable = throwable;
        isSessionOpen = sessionOpen;
        if (sessionOpen) {
            setConnectionState(ConnectionState.CONNECTED);
        }
    }

    public Throwable getConnectionThrowable() {
        return connectionThrowable;
    }

    @Override
    public Gson getGson() {
        return gson;
    }

    /**
     * Konczy polaczenie ze serwerem i niszczy obiekty
     */
    public void disconnect() {
        // Timers are cancelled first, so no ping or reconnect fires during teardown.
        if (autoReConnectTask != null) {
            autoReConnectTask.cancel(true);
            autoReConnectTask = null;
        }

        if (pingTask != null) {
            pingTask.cancel(true);
            pingTask = null;
        }

        // shutdownNow leaves an executor unusable, so fresh ones are created; without them, later
        // scheduling and performAction calls would be rejected.
        scheduleTaskExecutor.shutdownNow();
        scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

        // Pending operations are dropped and the running one is interrupted.
        operationQueue.shutdownNow();
        createOperationQueue();
        isSessionOpen = false;
        // Only an open socket is torn down here; a socket in any other state stays referenced.
        if (socket != null && socket.getState() == WebSocketState.OPEN) {
            socket.flush();
            socket.clearExtensions();
            socket.clearHeaders();
            // Clearing the listeners detaches this session, so this close brings no onDisconnected
            // or onStateChanged callback; that is why DISCONNECTED is set explicitly below.
            socket.clearListeners();
            socket.clearProtocols();
            socket.clearUserInfo();
            socket.disconnect();
            socket = null;
            setConnectionState(ConnectionState.DISCONNECTED);
        }
        Log.d(TAG + "blazej", "disconnect socket " + id);
    }

    /**
     * Tworzy nowa kolejke
     */
    private void createOperationQueue() {
        operationQueue = Executors.newSingleThreadExecutor();
    }

    /**
     * Wykonuje dzialanie na serwerze
     */
    protected void performAction(final String action, final Map<String, Object> attributes, final OperationResultListener<CloudResponse> resultListener) {
        // Defaults: checkOpen false and the reply is not ignored.
        performAction(action, attributes, false, resultListener, false);
    }

    /**
     * Wykonuje dzialanie na serwerze
     */
    protected void performAction(final String action, final Map<String, Object> attributes, final OperationResultListener<CloudResponse> resultListener, boolean ignoreResponse) {
        // checkOpen is false, and ignoreResponse is chosen by the caller.
        performAction(action, attributes, false, resultListener, ignoreResponse);
    }

    /**
     * Wykonuje dzialanie na serwerze
     *
     * @param action     nazwa dzialania
     * @param attributes parametry dzialania
     * @param checkOpen  czy sprawdzac czy sesja jest otwarta
     */
    protected void performAction(final String action, final Map<String, Object> attributes, boolean checkOpen, final OperationResultListener<CloudResponse> resultListener) {
        // ignoreResponse is false.
        performAction(action, attributes, checkOpen, resultListener, false);
    }

    /**
     * Wykonuje dzialanie na serwerze
     *
     * @param action        nazwa dzialania
     * @param attributes    parametry dzialania
     * @param checkOpen     czy sprawdzac czy sesja jest otwarta
     * @param ignoreResponse czy ignorowac odpowiedz
     */
    protected void performAction(final String action, final Map<String, Object> attributes, boolean checkOpen, final OperationResultListener<CloudResponse> resultListener, boolean ignoreResponse) {
        // Every call queues all three steps. setDependency links each step to the one before it,
        // and the single-thread queue runs them in this submit order.
        try {
            ConnectOperation connectOperation = new ConnectOperation(this, waitForAuthMessageOnConnect);
            operationQueue.submit(connectOperation);
            OpenSessionOperation openSessionOperation = new OpenSessionOperation(this, sessionType.stringValue(), openSessionParams);
            openSessionOperation.setDependency(connectOperation);
            operationQueue.submit(openSessionOperation);

            PerformActionOperation performActionOperation = new PerformActionOperation(this, action, attributes, checkOpen, resultListener, ignoreResponse);
            performActionOperation.setDependency(openSessionOperation);
            operationQueue.submit(performActionOperation);
        } catch (Exception e) {
            // Submission errors, such as a rejected task, are only logged, and resultListener is
            // not called.
            Log.e(WebSocketSession.class.getSimpleName(), "error performAction", e);
        }
    }

    /**
     * Rozpoczyna proces otwierania polaczenia i logowania sesji
     */
    protected void openSession() {
        // Returns early when the session is already open; otherwise only the connect and
        // open-session steps are queued, with no action.
        if (isSessionOpen) {
            return;
        }
        ConnectOperation connectOperation = new ConnectOperation(this, waitForAuthMessageOnConnect);
        operationQueue.submit(connectOperation);

        OpenSessionOperation openSessionOperation = new OpenSessionOperation(this, sessionType.stringValue(), openSessionParams);
        openSessionOperation.setDependency(connectOperation);
        operationQueue.submit(openSessionOperation);
    }

    private void schedulePingTimer() {
        // The first ping goes 30 s after connecting and then every 30 s, and only while the socket
        // is OPEN.
        pingTask = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (socket != null && socket.getState() == WebSocketState.OPEN) {
                    // Passes a null listener and does not ignore the reply. Like any action, it is
                    // queued behind its own connect and open-session steps.
                    performAction("ping", null, null, false);
                }
            }
        }, PING_TIME_INTERVAL, PING_TIME_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void scheduleReConnect() {
        // At most one reconnect is pending at a time, so repeated errors during the wait do not
        // stack.
        if (autoReConnectTask != null) {
            return;
        }
        // After 10 s it reopens only if auto-reconnect is still active, then clears the handle so
        // a later error can schedule again.
        autoReConnectTask = scheduleTaskExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (isAutoReConnectActive()) {
                    openSession();
                }
                autoReConnectTask = null;
            }
        }, 10000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onConnected(WebSocket socket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(socket, headers);
        Log.d(TAG + "blazej", "onConnected() ");
        // Pinging starts when the socket connects, before the session is open.
        if (isPingEnabled) {
            schedulePingTimer();
        }
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
        super.onConnectError(websocket, exception);
        Log.e(TAG + "blazej", "onConnectError()", exception);

        // Drops the failed socket so the next getSocket call creates a new one.
        if (socket != null) {
            socket.removeListener(WebSocketSession.this);
            socket = null;
        }
        // Stored so the next setConnectionState notification and getConnectionThrowable report the
        // cause.
        connectionThrowable = new Throwable(exception);
        if (isAutoReConnectActive()) {
            scheduleReConnect();
        }
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        Log.d(TAG + "blazej", "onDisconnected(), closedByServer: " + closedByServer);
        if (pingTask != null) {
            // false lets a ping already running finish instead of interrupting it.
            pingTask.cancel(false);
            pingTask = null;
        }
        isSessionOpen = false;

        if (socket != null) {
            socket.removeListener(WebSocketSession.this);
            socket = null;
        }
        // a normal close (1000) started by the client does not trigger a reconnect
        boolean wantToClose = clientCloseFrame != null && clientCloseFrame.getCloseCode() == 1000 && !closedByServer;
        // A close started by the server, or a client close with another code such as 1001, leads
        // to a reconnect when auto-reconnect is active.
        if (!wantToClose && isAutoReConnectActive()) {
            scheduleReConnect();
        }
    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
        super.onStateChanged(websocket, newState);
        Log.d(TAG, "onStateChanged, newState: " + newState);
        // Only CONNECTING and CLOSED map directly, and other states leave the value unchanged.
        // CONNECTED comes from setSessionOpen(true) once the session is open, not from the socket
        // opening.
        switch (newState) {
            case CONNECTING:
                setConnectionState(ConnectionState.CONNECTING);
                break;
            case CLOSED:
                setConnectionState(ConnectionState.DISCONNECTED);
                break;
        }
    }

    /**
     * Returns false here, so the reconnect paths in the callbacks run only when a subclass
     * overrides this method.
     */
    protected boolean isAutoReConnectActive() {
        return false;
    }
}
