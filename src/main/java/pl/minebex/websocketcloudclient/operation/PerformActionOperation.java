/*
 * Sends one JSON action request over the session socket, tagged with the action name and a random
 * request token, and can block for up to TIMEOUT until a reply carrying the same token and action
 * arrives. Socket callbacks run on other threads. onTextMessage parses every incoming message,
 * handleResponse picks out the matching reply and passes it to resultListener, and onDisconnected
 * records DISCONNECTED. Both callbacks wake the waiting thread through lock. A "disconnecting"
 * message sets an error and makes the operation wait for the real disconnect instead of waking at
 * once.
 */
package pl.minebex.websocketcloudclient.operation;

import android.util.Log;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.HashMap;
import java.util.Map;

import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.CloudResponse;
import pl.minebex.websocketcloudclient.session.WebSocketSessionProvider;

public class PerformActionOperation extends WebSocketOperation<CloudResponse> {

    private static final String TAG = WebSocketOperation.class.getSimpleName();

    private final Object lock = new Object();

    private String actionName;
    private String requestToken;
    private Map<String, Object> parameters;
    private boolean waitForResponse;

    /**
     * When true, incoming replies do not wake the waiter, and only a disconnect or the timeout
     * ends the wait.
     */
    protected boolean waitForDisconnect;
    /**
     * Set on a socket thread by handleResponse and read by the waiting thread after it wakes.
     */
    protected CloudResponse response;

    public PerformActionOperation(WebSocketSessionProvider session, String actionName, Map<String, Object> parameters,
                                  boolean waitForDisconnect, OperationResultListener completionHandler, boolean waitForResponse) {
        super(session, completionHandler);
        this.actionName = actionName;
        this.parameters = parameters;
        this.waitForDisconnect = waitForDisconnect;
        this.waitForResponse = waitForResponse;
        // Eight uppercase hex digits between 00000001 and 7FFFFFFF; for example, Math.random() =
        // 0.5 gives 0.5 * 2147483647 + 1, which truncates to 1073741824, or "40000000".
        this.requestToken = String.format("%08X", (int)(Math.random() * (double) Integer.MAX_VALUE + 1.d));
    }

    @Override
    public CloudResponse performOperation() throws Exception {
        // The listener is registered before sending, so a very fast reply is not missed.
        session.getSocket().addListener(this);
        // onTextMessage also locks on lock, so it cannot handle a reply or notify until wait()
        // releases the lock here.
        synchronized (lock) {
            try {
                sendMessage(prepareRequest());
            } catch (Exception e) {
                // A send failure such as DISCONNECTED unregisters the listener and leaves call()
                // as a thrown exception, without a failure callback.
                session.getSocket().removeListener(this);
                throw e;
            }

            // Without waiting, the listener stays registered until onTextMessage sees the matching
            // reply and removes it.
            if (waitForResponse) {
                try {
                    lock.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    throw e;
                } finally {
                    session.getSocket().removeListener(this);
                }
            }
        }

        // No reply and no error recorded by a callback means the 20 s wait ran out.
        if (waitForResponse && getError() == null && response == null) {
            setError(new CloudError(CloudError.Code.OPERATION_TIMEOUT));
        }

        // Without the wait, handleResponse reports the reply, also one that came before this
        // returns, so call() is given nothing to report a second time.
        return waitForResponse ? response : null;
    }

    private Map<String, Object> prepareRequest() {
        // The parameters are copied, so a caller's immutable map such as the singletonMap in
        // getResources is never written to. The two added keys override any same-named parameters.
        Map<String, Object> request = parameters != null ? new HashMap<String, Object>(parameters) : new HashMap<String, Object>();
        request.put("action_name", actionName);
        request.put("request_token", requestToken);
        return request;
    }

    private void sendMessage(Map<String, Object> message) throws Exception {

        // Precondition: the socket must be open, or the request fails as DISCONNECTED before
        // anything is sent.
        if (session.getSocket().getState() != WebSocketState.OPEN) {
            throw new CloudError(CloudError.Code.DISCONNECTED);
        }

        String jsonString = session.getGson().toJson(message);
        // the request may carry credentials, so only the action is logged
        Log.d(TAG, "sent: " + actionName);
        session.getSocket().sendText(jsonString);
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        synchronized (lock) {
            // A disconnect is recorded only when nothing came first, so a received reply or a
            // "disconnecting" error is kept.
            if (response == null && getError() == null) {
                setError(new CloudError(CloudError.Code.DISCONNECTED));
            }
            lock.notify();
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        super.onTextMessage(websocket, text);
        synchronized (lock) {
            Gson gson = this.session.getGson();
            // Every text message is parsed here, including replies to other requests and server
            // pushes.
            CloudResponse response = gson.fromJson(text, CloudResponse.class);
            handleResponse(response);
            // In non-waiting mode, the operation unregisters itself once its own reply has been
            // handled.
            if (!waitForResponse && this.response != null) {
                websocket.removeListener(this);
            }
            // The waiter wakes only when a result or an error exists, the operation is not waiting
            // for a disconnect, and the message has an action name other than the status-touches
            // push. For example, a "disconnecting" message sets an error but also sets
            // waitForDisconnect, so the wake comes from onDisconnected.
            if ((this.response != null || getError() != null) && (waitForDisconnect == false) && (response.getActionName() != null) && !response.getActionName().equalsIgnoreCase("statustoucheschanged")) {
                lock.notify();
            }
        }
    }

    protected void handleResponse(CloudResponse response) {
        // A reply matches only when both the token and the action name are equal, and the action
        // comparison is case-sensitive.
        if (response.getRequestToken() != null && response.getRequestToken().equals(requestToken) && response.getActionName().equals(actionName)) {
            this.response = response;
            if (this.resultListener != null) {
                Log.d("CellManager", "handleResponse request token:" + requestToken + " action : " + actionName + " response token: " + response.getRequestToken() + " response action: " + response.getActionName());
                // The listener is called on the socket thread as soon as the reply arrives.
                this.resultListener.success(this.response);
            }
        } else if ("disconnecting".equals(response.getActionName())) {
            // The server has announced it is closing, so the operation holds the wait open until
            // the actual disconnect.
            waitForDisconnect = true;
            setError(CloudError.from(response));
        }
    }
}
