/*
 * Opens the session's socket and blocks the calling thread until a socket callback wakes it or
 * TIMEOUT milliseconds pass. The operation registers itself as a socket listener only for the
 * duration of that wait. The callbacks run on the socket's threads, record any error through
 * setError, and wake the waiter through the shared lock. After waking, the absence of an error
 * combined with a socket that is not open becomes CANT_CONNECT, so a timeout counts as a failure.
 * When waitForAuthMessage is true, onConnected does not wake the waiter, so the wait ends on the
 * first text message or a failure.
 */
package pl.minebex.websocketcloudclient.operation;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.List;
import java.util.Map;

import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.session.WebSocketSessionProvider;

public class ConnectOperation extends WebSocketOperation<Void> {

    private final Object lock = new Object();
    /**
     * When true, a completed handshake alone does not end the wait; the first text message from
     * the server does.
     */
    private final boolean waitForAuthMessage;

    public ConnectOperation(WebSocketSessionProvider session, boolean waitForAuthMessage) {
        super(session, null);
        this.waitForAuthMessage = waitForAuthMessage;
    }

    @Override
    public Void performOperation() throws Exception {

        // An already open socket returns at once with no error, and the null result means call()
        // reports no success.
        if (session.getSocket().getState() == WebSocketState.OPEN) {
            return null;
        }

        session.getSocket().addListener(this);

        // Connecting under the lock keeps a fast onConnected from notifying before the wait.
        synchronized (lock) {
            session.getSocket().connectAsynchronously();
            try {
                // Returns after a notify, after 20 s, or spuriously; the state check below covers
                // each case the same way.
                lock.wait(TIMEOUT);
            } catch (InterruptedException e) {
                throw e;
            } finally {
                // Runs even when interrupted, so later socket events never reach this finished
                // operation.
                session.getSocket().removeListener(this);
            }
        }

        // An error already set by a callback wins, so onConnectError's cause is kept rather than
        // replaced by a bare CANT_CONNECT.
        if (getError() == null && session.getSocket().getState() != WebSocketState.OPEN) {
            setError(new CloudError(CloudError.Code.CANT_CONNECT));
        }

        return null;
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        if (!waitForAuthMessage) {
            // Without the auth-message rule, the handshake itself is the signal; otherwise the
            // wake comes from onTextMessage.
            synchronized (lock) { lock.notify(); }
        }
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
        super.onConnectError(websocket, exception);
        // The library's exception is kept as the cause of CANT_CONNECT.
        setError(new CloudError(CloudError.Code.CANT_CONNECT, exception));
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        // A disconnect during the wait becomes DISCONNECTED, which call() then reports and throws.
        setError(new CloudError(CloudError.Code.DISCONNECTED));
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        super.onTextMessage(websocket, text);
        // Any text message wakes the waiter, and its content is not inspected.
        synchronized (lock) {
            lock.notify();
        }
    }
}
