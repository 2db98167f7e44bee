package pl.minebex.websocketcloudclient;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * One reply frame: the header fields (action_name, status, source, request_token) and every other
 * key as an attribute. Built by CloudResponseTypeAdapter.
 */
public class CloudResponse {

    private static final String STATUS_OK = "ok";

    private String actionName;
    private String status;
    private Source source;
    private String requestToken;
    private final Map<String, JsonElement> attributes = new HashMap<>();

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    /**
     * The live map; the adapter fills it in place.
     */
    public Map<String, JsonElement> getAttributes() {
        return attributes;
    }

    /**
     * A reply succeeded when its status is "ok"; errors carry their own status name, e.g.
     * "invalid_password".
     */
    public boolean isSuccess() {
        return STATUS_OK.equalsIgnoreCase(status);
    }

    /**
     * Sender of the reply. The constants are spelled as the "source" key carries them (lowercase,
     * like the session types), because the adapter parses them with valueOf.
     */
    public enum Source {
        cloud,
        client,
        resource,
        engineer
    }
}
