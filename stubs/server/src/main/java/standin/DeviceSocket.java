// STAND-IN, not the real thing: the home-automation server's device web-socket (the app's fixed
// port 56789; ws for 2.5.0*, wss with a self-signed certificate for newer versions). Each text
// frame is one action answered by Device; value changes are pushed as statustoucheschanged to
// the connections that have passed a login/password check.
package standin;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

class DeviceSocket extends SocketServer {

    private final Device device;

    DeviceSocket(InetSocketAddress address, Device device, SSLContext ssl) {
        super(address, ssl);
        this.device = device;
        device.listeners.add(this::push);
    }

    private void push(String text) {
        for (WebSocket conn : getConnections()) {
            if (Boolean.TRUE.equals(conn.getAttachment()) && conn.isOpen()) {
                conn.send(text);
            }
        }
    }

    @Override
    JsonObject onRequest(WebSocket conn, JsonObject request) {
        JsonObject reply = device.handle(request);
        if (request.has("password") && "ok".equals(Device.str(reply, "status"))) {
            conn.setAttachment(Boolean.TRUE);
        }
        return reply;
    }
}
