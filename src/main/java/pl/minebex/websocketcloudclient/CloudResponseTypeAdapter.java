/*
 * Gson deserializer that turns a flat JSON object from the server into a CloudResponse. Four known
 * keys fill typed fields, and every other key is copied into the attributes map with its raw
 * JsonElement. Input that is not an object yields null rather than an error.
 */
package pl.minebex.websocketcloudclient;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudResponseTypeAdapter implements JsonDeserializer<CloudResponse> {

    private static final String ACTION_NAME_KEY = "action_name";
    private static final String STATUS_KEY = "status";
    private static final String SOURCE_KEY = "source";
    private static final String REQUEST_TOKEN_KEY = "request_token";

    /**
     * These keys are kept out of the attributes map. Adding a key here hides it from getAttributes
     * and from CloudError's attribute view.
     */
    private static final List<String> PREDEFINED_KEYS = Arrays.asList(ACTION_NAME_KEY, STATUS_KEY, SOURCE_KEY, REQUEST_TOKEN_KEY);

    @Override
    public CloudResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) return null;
        JsonObject jsonObject = json.getAsJsonObject();
        CloudResponse response = new CloudResponse();
        JsonElement jsonElementActionName = jsonObject.get(ACTION_NAME_KEY);
        // An absent key leaves the field unset. A present value must be a primitive, because
        // getAsString fails on objects, arrays and JSON null.
        if (jsonElementActionName != null) response.setActionName(jsonElementActionName.getAsString());
        JsonElement jsonElementStatus = jsonObject.get(STATUS_KEY);
        if (jsonElementStatus != null) response.setStatus(jsonElementStatus.getAsString());
        JsonElement jsonElementSource = jsonObject.get(SOURCE_KEY);
        if (jsonElementSource != null) {
            String strSource = jsonElementSource.getAsString();
            try {
                // The source text must match an enum constant name exactly, case included. An
                // unknown name becomes a JsonParseException, so the whole parse fails instead of
                // leaving source unset.
                CloudResponse.Source source = CloudResponse.Source.valueOf(strSource);
                response.setSource(source);
            } catch (IllegalArgumentException e) {
                throw new JsonParseException(e);
            }
        }
        JsonElement jsonElementRequestToken = jsonObject.get(REQUEST_TOKEN_KEY);
        if (jsonElementRequestToken != null) response.setRequestToken(jsonElementRequestToken.getAsString());
        Map<String, JsonElement> attributes = response.getAttributes();
        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry:entrySet) {
            // For example, {"action_name":"x","reason":"y"} gives action name x and attributes
            // {reason: y}.
            if (!PREDEFINED_KEYS.contains(entry.getKey()))
                attributes.put(entry.getKey(), entry.getValue());
        }
        return response;
    }
}
