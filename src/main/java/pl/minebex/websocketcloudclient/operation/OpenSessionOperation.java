/*
 * Sends the "open_<sessionType>_session" action through PerformActionOperation, waits for the
 * reply, and records on the session whether the open succeeded. For example, sessionType "x" sends
 * the action "open_x_session". It requires an open socket and does nothing when the session is
 * already marked open.
 */
package pl.minebex.websocketcloudclient.operation;

import com.neovisionaries.ws.client.WebSocketState;

import java.util.Map;

import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.CloudResponse;
import pl.minebex.websocketcloudclient.session.WebSocketSessionProvider;

public class OpenSessionOperation extends PerformActionOperation {

    public OpenSessionOperation(WebSocketSessionProvider session, String sessionType, Map<String, Object> parameters) {
        // No listener is passed, the operation waits for the reply, and waitForDisconnect starts
        // as false.
        super(session, "open_" + sessionType + "_session", parameters, false, null, true);
    }

    @Override
    public CloudResponse performOperation() throws Exception {
        if (session.getSocket().getState() != WebSocketState.OPEN) {
            throw new CloudError(CloudError.Code.DISCONNECTED);
        }

        if (session.isSessionOpen()) {
            // A null result makes call() report nothing for a session that is already open.
            return null;
        }

        return super.performOperation();
    }

    @Override
    protected void handleResponse(CloudResponse response) {
        super.handleResponse(response);

        // No matching reply means a timeout or a disconnect, and the base class has already
        // recorded that error.
        if (this.response == null) {
            return;
        }

        if (this.response != null && response.isSuccess()) {
            session.setSessionOpen(true, null);
        } else {
            session.setSessionOpen(false, CloudError.from(response));
            // A refused open stops later replies from waking the wait in onTextMessage, so the
            // wait ends on disconnect or timeout.
            waitForDisconnect = true;
            setError(this.response != null ? new CloudError(CloudError.Code.CANT_OPEN_SESSION, response) : CloudError.from(response));
        }
    }
}
