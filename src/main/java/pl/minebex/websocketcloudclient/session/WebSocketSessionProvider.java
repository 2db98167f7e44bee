/*
 * View of a session that WebSocketSession passes to its queued operations: the socket, the
 * session-open flag and the shared Gson.
 */
package pl.minebex.websocketcloudclient.session;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;

import java.io.IOException;

public interface WebSocketSessionProvider {
    WebSocket getSocket() throws IOException;

    boolean isSessionOpen();

    void setSessionOpen(boolean isSessionOpen, Throwable connectionThrowable);

    Gson getGson();
}
