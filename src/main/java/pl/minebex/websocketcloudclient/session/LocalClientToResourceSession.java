/*
 * Session to a resource reached directly, without a cloud login, used to add or remove client
 * accounts on that device. No open-session parameters are supplied, and onConnected marks the
 * session open as soon as the socket connects, which also reports CONNECTED. Both account methods
 * queue an action through performAction. Each reply is mapped to the listener as either a success
 * value or a CloudError.
 */
package pl.minebex.websocketcloudclient.session;

import com.google.gson.JsonElement;
import com.neovisionaries.ws.client.WebSocket;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.CloudResponse;
import pl.minebex.websocketcloudclient.operation.OperationResultAdapter;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;

public class LocalClientToResourceSession extends ClientToResourceSession {
    /**
     * Konstruktor
     *
     * @param uri adres serwera
     */
    public LocalClientToResourceSession(URI uri) {
        // Null open-session parameters mean no login values are supplied for this session.
        super(uri, null, false);
    }

    /**
     * Dodaje konto uzytkownika na urzadzeniu
     *
     * @param login        wygenerowany przez urzadzenie identyfikator logowania uzytkownika
     * @param email        email uzytkownika
     * @param friendlyName nazwa uzytkownika
     * @param password     haslo uzytkownika
     */
    public void addClientAccount(String login, String email, String friendlyName, String password,
                                 final OperationResultListener<String> resultListener) {
        // The four values travel as action attributes under snake_case keys; for example,
        // friendlyName goes as "friendly_name".
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("email", email);
        attributes.put("friendly_name", friendlyName);
        attributes.put("password", password);
        attributes.put("login", login);

        // checkOpen is false for this action.
        performAction("add_client_account", attributes, false, new OperationResultAdapter<CloudResponse>(resultListener) {
            @Override
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    // On success the device answers with "new_unique_id", which is handed to the
                    // listener as a string.
                    String newUUID = ((JsonElement) response.getAttributes().get("new_unique_id")).getAsString();
                    resultListener.success(newUUID);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    /**
     * Usuwa konto uzytkownika na urzadzeniu
     *
     * @param login    wygenerowany przez urzadzenie identyfikator logowania uzytkownika
     * @param email    email uzytkownika
     * @param password haslo uzytkownika
     */
    public void deleteClientAccount(String login, String email, String password, final OperationResultListener<Void> resultListener) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("email", email);
        attributes.put("password", password);
        attributes.put("login", login);

        performAction("delete_client_account", attributes, false, new OperationResultAdapter<CloudResponse>(resultListener) {
            @Override
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    // The result type is Void, so success carries null and only signals
                    // completion.
                    resultListener.success(null);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    @Override
    public void onConnected(WebSocket socket, Map<String, List<String>> headers) throws Exception {
        // Super runs first, so the base handling, including ping scheduling when enabled, happens
        // before the session is marked open.
        super.onConnected(socket, headers);
        // The null throwable clears any earlier connection error, and true moves the state to
        // CONNECTED through the base class.
        setSessionOpen(true, null);
    }
}
