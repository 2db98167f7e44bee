/*
 * Base for operations run as a Callable. call() checks the dependency's error, runs
 * performOperation, and then either turns the recorded error into a failure callback plus a thrown
 * exception or passes a non-null result to success. As a WebSocketAdapter, each subclass registers
 * itself on the socket and overrides the callbacks it needs; the defaults here only log. The error
 * field is written by socket callbacks and read by the thread running call().
 */
package pl.minebex.websocketcloudclient.operation;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.minebex.websocketcloudclient.session.WebSocketSessionProvider;

public abstract class WebSocketOperation<V> extends WebSocketAdapter implements Callable<V> {

    private static final String TAG = WebSocketOperation.class.getSimpleName();

    /**
     * Upper bound in milliseconds for the waits in the subclasses.
     */
    protected static final long TIMEOUT = 20000; //wait timeout 20s

    protected OperationResultListener resultListener;
    protected WebSocketSessionProvider session;
    private Exception error;
    /**
     * An earlier operation whose recorded error aborts this one before it touches the socket.
     */
    private WebSocketOperation dependency;

    WebSocketOperation(WebSocketSessionProvider session, OperationResultListener completionHandler) {
        this.session = session;
        this.resultListener = completionHandler;
    }

    public V call() throws Exception {
        // For example, if a connect operation ended with CANT_CONNECT, an operation depending on
        // it reports and throws that same error without sending anything.
        if (dependency != null && dependency.getError() != null) {
            throwError(dependency.getError());
        }

        V result = performOperation();

        if (getError() != null) {
            throwError(getError());
        } else if (this.resultListener != null && result != null) {
                resultListener.success(result);
        }

        return result;
    }

    protected abstract V performOperation() throws Exception;

    Exception getError() {
        return error;
    }

    void setError(Exception error) {
        this.error = error;
    }

    public void setDependency(WebSocketOperation dependency) {
        this.dependency = dependency;
    }

    private void throwError(Exception error) throws Exception {
        // The error is stored, so an operation that depends on this one also sees it.
        this.error = error;
        if (error != null) {
            if (this.resultListener != null) {
                resultListener.failure(error);
            }
            throw error;
        }
    }

    @Override
    public void onConnected(WebSocket sock, Map<String, List<String>> headers) throws Exception {
        Log.d(TAG, "onConnected");
    }

    @Override
    public void onConnectError(WebSocket exp, WebSocketException cause) throws Exception {
        Log.d(TAG, "onConnectError");
    }

    @Override
    public void onDisconnected(WebSocket ws, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        Log.d(TAG, "onDisconnected, closedByServer: " + closedByServer);
    }

    @Override
    public void onTextMessageError(WebSocket ws, WebSocketException cause, byte[] data) throws Exception {
        Log.d(TAG, "onTextMessageError", cause);
    }

    @Override
    public void onSendError(WebSocket ws, WebSocketException cause, WebSocketFrame ws_frame) throws Exception {
        Log.d(TAG, "onSendError", cause);
    }

    @Override
    public void onUnexpectedError(WebSocket ws, WebSocketException cause) throws Exception {
        Log.d(TAG, "onUnexpectedError", cause);
    }

    @Override
    public void onTextMessage(WebSocket ws, String text) throws Exception {
        Log.d(TAG, "onTextMessage: " + text);
    }
}
