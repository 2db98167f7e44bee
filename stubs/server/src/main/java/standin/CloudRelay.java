// STAND-IN, not the real thing: the cloud relay the app reaches over wss (CloudClientSession,
// CloudAnonymousSession, CloudClientToResourceSession). It keeps cloud accounts (e-mail,
// password, activation) and their relations to devices, and relays device actions to the
// Device registered in this process under the session's unique id.
package standin;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class CloudRelay extends SocketServer {

    static class Account {
        final String password;
        final String activationToken = UUID.randomUUID().toString().replace("-", "");
        volatile boolean activated;
        /** Related devices: unique id → friendly name. */
        final Map<String, String> resources = new ConcurrentHashMap<>();

        Account(String password, boolean activated) {
            this.password = password;
            this.activated = activated;
        }
    }

    private static class Session {
        String email;
        String deviceId;
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    CloudRelay(InetSocketAddress address, SSLContext ssl) {
        super(address, ssl);
    }

    void register(Device device) {
        devices.put(device.uuid, device);
        device.cloud = this;
        device.listeners.add(text -> push(device.uuid, text));
    }

    void unregister(Device device) {
        devices.remove(device.uuid);
        device.cloud = null;
    }

    public void addAccount(String email, String password, boolean activated) {
        accounts.put(email, new Account(password, activated));
    }

    public void activateAccount(String email) {
        accounts.get(email).activated = true;
    }

    public boolean isActivated(String email) {
        Account account = accounts.get(email);
        return account != null && account.activated;
    }

    public boolean hasRelation(String email, String uniqueId) {
        Account account = accounts.get(email);
        return account != null && account.resources.containsKey(uniqueId);
    }

    /** A device's add_client_account: null when linked, otherwise the status to answer. */
    String addRelation(String email, String uniqueId, String friendlyName) {
        Account account = email == null ? null : accounts.get(email);
        if (account == null) {
            return "account_not_exist";
        }
        if (account.resources.containsKey(uniqueId)) {
            return "relation_exists";
        }
        account.resources.put(uniqueId, friendlyName == null ? "" : friendlyName);
        return null;
    }

    /** A device's delete_client_account: null when unlinked, otherwise the status to answer. */
    String removeRelation(String email, String uniqueId) {
        Account account = email == null ? null : accounts.get(email);
        if (account == null) {
            return "account_not_exist";
        }
        return account.resources.remove(uniqueId) == null ? "relation_not_found" : null;
    }

    private void push(String uniqueId, String text) {
        for (WebSocket conn : getConnections()) {
            Session session = conn.getAttachment();
            if (session != null && uniqueId.equals(session.deviceId) && conn.isOpen()) {
                conn.send(text);
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
        // The app's cloud sessions wait for a first message from the relay before they go on.
        JsonObject hello = new JsonObject();
        hello.addProperty("action_name", "welcome");
        conn.send(hello.toString());
    }

    @Override
    JsonObject onRequest(WebSocket conn, JsonObject request) {
        Session session = conn.getAttachment();
        String action = String.valueOf(Device.str(request, "action_name"));
        if (session.deviceId != null) {
            Device device = devices.get(session.deviceId);
            if (device != null) {
                return device.handle(request);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("action_name", action);
        if (request.has("request_token")) {
            reply.add("request_token", request.get("request_token"));
        }
        String status;
        try {
            status = session.deviceId != null ? "no_response_from_resource" : action(session, action, request, reply);
        } catch (RuntimeException e) {
            status = "parameter_parse_error";
        }
        reply.addProperty("status", status);
        if (action.startsWith("open_") && !"ok".equals(status)) {
            // A session that failed to open is closed, which ends the app's wait for it.
            conn.send(reply.toString());
            conn.close(1000, status);
            return null;
        }
        return reply;
    }

    private String action(Session session, String action, JsonObject request, JsonObject reply) {
        String email = Device.str(request, "email");
        Account account = email == null ? null : accounts.get(email);
        switch (action) {
            case "ping":
            case "open_anonymous_session":
                return "ok";
            case "open_client_session":
                if (account == null) {
                    return "account_not_exist";
                }
                if (!account.password.equals(Device.str(request, "password"))) {
                    return "invalid_password";
                }
                if (!account.activated) {
                    return "account_is_not_activated";
                }
                session.email = email;
                return "ok";
            case "open_client_to_resource_session":
                String uniqueId = Device.str(request, "unique_id");
                if (account == null) {
                    return "account_not_exist";
                }
                if (!account.activated) {
                    return "account_is_not_activated";
                }
                if (!account.resources.containsKey(String.valueOf(uniqueId))) {
                    return devices.containsKey(String.valueOf(uniqueId)) ? "relation_not_found" : "unique_id_not_found";
                }
                if (!devices.containsKey(uniqueId)) {
                    return "resource_not_connected";
                }
                session.email = email;
                session.deviceId = uniqueId;
                return "ok";
            case "create_client_account":
                String password = Device.str(request, "password");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                    reply.addProperty("email", "invalid_email");
                    return "parameter_parse_error";
                }
                if (password == null || password.isEmpty()) {
                    reply.addProperty("password", "password_has_invalid_length");
                    return "parameter_parse_error";
                }
                if (account != null) {
                    return "account_already_exists";
                }
                accounts.put(email, new Account(password, false));
                return "ok";
            case "get_client_activation_token":
                if (account == null) {
                    return "account_not_exist";
                }
                reply.addProperty("token", account.activationToken);
                return "ok";
            case "activate_client_account":
                if (account == null) {
                    return "account_not_exist";
                }
                if (!account.activationToken.equals(Device.str(request, "token"))) {
                    return "invalid_token";
                }
                account.activated = true;
                return "ok";
            case "get_my_resources":
                Account own = session.email == null ? null : accounts.get(session.email);
                if (own == null) {
                    return "session_not_opened";
                }
                if (own.resources.isEmpty()) {
                    return "no_resources";
                }
                int i = 0;
                for (Map.Entry<String, String> resource : own.resources.entrySet()) {
                    reply.addProperty("friendly_name_" + i, resource.getValue());
                    reply.addProperty("unique_id_" + i, resource.getKey());
                    reply.addProperty("avatar_id_" + i, "");
                    reply.addProperty("resource_type_" + i, "fhome_radio");
                    reply.addProperty("is_active_cloud_" + i, devices.containsKey(resource.getKey()));
                    i++;
                }
                return "ok";
            case "check_resource_status":
                own = session.email == null ? null : accounts.get(session.email);
                if (own == null) {
                    return "session_not_opened";
                }
                uniqueId = Device.str(request, "unique_id");
                if (!own.resources.containsKey(String.valueOf(uniqueId))) {
                    return "relation_not_found";
                }
                reply.addProperty("resource_session_status", devices.containsKey(uniqueId) ? "online" : "offline");
                return "ok";
            default:
                return "unknown_action";
        }
    }
}
