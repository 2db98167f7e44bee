/*
 * Session from a client to one resource through the cloud, opened with the account email and the
 * resource's unique id instead of a password.
 */
package pl.minebex.websocketcloudclient.session;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class CloudClientToResourceSession extends ClientToResourceSession {
    /**
     * Konstruktor
     *
     * @param uri
     *            adres serwera
     * @param email
     *            nazwa klienta
     * @param UUID
     *            unikalne id urzadzenia
     */
    public CloudClientToResourceSession(URI uri, String email, String UUID) {
        super(uri, createOpenSessionParams(email, UUID), true);
    }

    /**
     * Builds the open-session map with the keys "email" and "unique_id".
     */
    private static Map<String, Object> createOpenSessionParams(String email, String UUID) {
        Map<String, Object> openSessionParams = new HashMap<String, Object>();
        openSessionParams.put("email", email);
        openSessionParams.put("unique_id", UUID);
        return openSessionParams;
    }
}
