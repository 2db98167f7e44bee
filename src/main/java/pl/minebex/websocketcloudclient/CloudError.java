/*
 * Exception that carries a Code and, for some codes, the server response that caused it. from maps
 * a response's action name and status text to a Code, falling back to UNKNOWN_ERROR. getStatus and
 * getAttributes read only the kept response, so they return null or an empty map when none was
 * kept.
 */
package pl.minebex.websocketcloudclient;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

public class CloudError extends Exception {

    /**
     * Set only by the constructor that takes a response. It stays null for the other two
     * constructors, even when from had a response in hand.
     */
    private CloudResponse response;

    public CloudError(Code code) {
        super(code.name());
    }

    public CloudError(Code code, CloudResponse response) {
        // The message is the code name, with the status appended when present; for example,
        // PARAMETER_PARSE_ERROR, status: parameter_parse_error. Renaming an enum constant changes
        // this text.
        super(code.name() + (response != null && response.getStatus() != null?", status: "+response.getStatus():""));
        this.response = response;
    }

    public CloudError(Code code, Throwable throwable) {
        super(code.name(), throwable);
    }

    /**
     * response must not be null, since its action name is read at once. A disconnecting action
     * maps to PROTOCOL_ERROR only when its reason attribute is the string protocol_error; any
     * other disconnect falls through to UNKNOWN_ERROR.
     */
    public static CloudError from(CloudResponse response) {
        if ("disconnecting".equals(response.getActionName())) {
            JsonElement reason = response.getAttributes().get("reason");
            if (reason != null && !reason.isJsonNull() && "protocol_error".equals(reason.getAsString())) return new CloudError(Code.PROTOCOL_ERROR, response);
        } else {
            // The first match wins. The six checks up to invalid_login compare case-sensitively,
            // and the rest ignore case. Several statuses collapse to one code; for example,
            // invalid_password and field_password_parse_error both give INVALID_PASSWORD.
            if ("parameter_parse_error".equals(response.getStatus())) return new CloudError(Code.PARAMETER_PARSE_ERROR, response);
            // From this check down to the last status check, the response is not kept, so
            // getStatus on these errors returns null.
            if ("invalid_password".equals(response.getStatus())) return new CloudError(Code.INVALID_PASSWORD);
            if ("field_password_parse_error".equals(response.getStatus())) return new CloudError(Code.INVALID_PASSWORD);
            if ("login_not_found".equals(response.getStatus())) return new CloudError(Code.INVALID_LOGIN);
            if ("field_login_parse_error".equals(response.getStatus())) return new CloudError(Code.INVALID_LOGIN);
            if ("invalid_login".equals(response.getStatus())) return new CloudError(Code.INVALID_LOGIN);
            if ("unique_id_not_found".equalsIgnoreCase(response.getStatus())) return new CloudError(Code.NOT_FOUND_UNIQUE_ID);
            if ("resource_not_connected".equalsIgnoreCase(response.getStatus())) return new CloudError(Code.RESOURCE_NOT_CONNECTED);
            if ("account_is_not_activated".equalsIgnoreCase(response.getStatus())) return new CloudError(Code.ACCOUNT_NOT_ACTIVATED);
            if ("account_is_blocked".equalsIgnoreCase(response.getStatus())) return new CloudError(Code.ACCOUNT_BLOCKED);
            if ("account_not_exist".equalsIgnoreCase(response.getStatus())) return new CloudError(Code.ACCOUNT_NOT_EXIST);
            if ("no_response_from_resource".equalsIgnoreCase(response.getStatus())) return new CloudError(Code.RESOURCE_NOT_RESPONSE);
            if ("brute_force_protection_active".equalsIgnoreCase(response.getStatus())) return new CloudError(Code.brute_force_protection_active);
        }
        // The fallback keeps the response, so an unrecognised status stays readable through
        // getStatus and getAttributes.
        return new CloudError(Code.UNKNOWN_ERROR, response);
    }

    /**
     * Status as String if the error carries a response, otherwise null.
     */
    public String getStatus() {
        return response == null?null:response.getStatus();
    }

    /**
     * Returns a new map each call. String primitives are unwrapped and every other value keeps its
     * JSON text: "abc" becomes abc, 5 stays 5, and {"x":1} stays {"x":1}.
     */
    public Map<String, String> getAttributes() {
        Map<String, String> map = new HashMap<>();
        if (response == null) return map;
        for(Map.Entry<String, JsonElement> entry:response.getAttributes().entrySet()) {
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
                map.put(entry.getKey(), entry.getValue().getAsString());
            } else {
                map.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return map;
    }

    /**
     * from never yields DISCONNECTED, CANT_CONNECT, RESPONSE_PARSING_ERROR, OPERATION_TIMEOUT or
     * CANT_OPEN_SESSION; those must be passed to a constructor directly.
     */
    public enum Code {
        DISCONNECTED,
        CANT_CONNECT,
        RESPONSE_PARSING_ERROR,
        UNKNOWN_ERROR,
        PROTOCOL_ERROR,
        PARAMETER_PARSE_ERROR,
        OPERATION_TIMEOUT,
        CANT_OPEN_SESSION,
        INVALID_PASSWORD,
        INVALID_LOGIN,
        NOT_FOUND_UNIQUE_ID,
        RESOURCE_NOT_CONNECTED,
        ACCOUNT_NOT_ACTIVATED,
        ACCOUNT_BLOCKED,
        ACCOUNT_NOT_EXIST,
        RESOURCE_NOT_RESPONSE,
        brute_force_protection_active
    }
}
