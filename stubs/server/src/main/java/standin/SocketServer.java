// STAND-IN helper, not the real thing: a web-socket server (ws or wss) of the stand-ins that
// speaks one JSON object per text frame and starts synchronously, so callers know the port is
// bound. DeviceSocket (the home-automation server's port 56789) and CloudRelay extend it.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

abstract class SocketServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    SocketServer(InetSocketAddress address, SSLContext ssl) {
        super(address);
        setReuseAddr(true);
        if (ssl != null) {
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        }
    }

    /** Starts and returns once the port is bound; throws when binding failed. */
    void begin() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("web-socket server did not start on " + getAddress());
        }
        if (startError != null) {
            throw startError;
        }
    }

    /** Answers one parsed request frame; the reply is sent when not null. */
    abstract JsonObject onRequest(WebSocket conn, JsonObject request);

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject request;
        try {
            request = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            JsonObject notice = new JsonObject();
            notice.addProperty("action_name", "disconnecting");
            notice.addProperty("reason", "protocol_error");
            conn.send(notice.toString());
            conn.close();
            return;
        }
        JsonObject reply = onRequest(conn, request);
        if (reply != null && conn.isOpen()) {
            conn.send(reply.toString());
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
