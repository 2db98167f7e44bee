/*
 * Client-account session that logs in with email and password and offers two queued requests:
 * listing the account's resources and checking whether one resource is online. Each request goes
 * through performAction of WebSocketSession, which queues connect, session opening and the action
 * in that order. The reply is then turned into a typed result for the caller's listener. Parsing
 * failures and unsuccessful replies reach the listener as CloudError values.
 */
package pl.minebex.websocketcloudclient.session;

import com.google.gson.JsonElement;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.minebex.websocketcloudclient.AttributesUtils;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.CloudResponse;
import pl.minebex.websocketcloudclient.data.Resource;
import pl.minebex.websocketcloudclient.operation.OperationResultAdapter;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;

public class CloudClientSession extends WebSocketSession {

    /**
     * Konstruktor
     *
     * @param uri      adres serwera
     * @param email    nazwa klienta
     * @param password haslo klienta
     */
    public CloudClientSession(URI uri, String email, String password) {
        // Passes CLIENT as session type and true both for pinging and for waiting for an auth
        // message on connect.
        super(uri, SessionType.CLIENT, createOpenSessionParams(email, password), true, true);
    }

    /**
     * The map is sent as the open-session parameters, under the keys "email" and "password".
     */
    private static Map<String, Object> createOpenSessionParams(String email, String password) {
        Map<String, Object> openSessionParams = new HashMap<String, Object>();
        openSessionParams.put("email", email);
        openSessionParams.put("password", password);
        return openSessionParams;
    }

    public void getResources(final OperationResultListener<List<Resource>> completionHandler) {
        performAction("get_my_resources", null, new OperationResultAdapter<CloudResponse>(completionHandler) {
            @Override
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    List<Resource> resources;
                    try {
                        // Any exception while converting the attributes into Resource objects with
                        // the session's snake_case Gson is reported as RESPONSE_PARSING_ERROR. The
                        // return that follows keeps success from also being called.
                        resources = AttributesUtils.toList(response.getAttributes(), Resource.class, getGson());
                    } catch (Exception e) {
                        completionHandler.failure(new CloudError(CloudError.Code.RESPONSE_PARSING_ERROR, e));
                        return;
                    }

                    completionHandler.success(resources);
                } else if ("no_resources".equals(response.getStatus())) {
                    completionHandler.success(Collections.<Resource>emptyList());
                } else {
                    completionHandler.failure(CloudError.from(response));
                }
            }
        });
    }

    public void checkResourceStatus(String uniqueId, final OperationResultListener<Boolean> completionHandler) {
        // The unique id travels as the "unique_id" attribute, and checkOpen is false.
        performAction("check_resource_status", Collections.singletonMap("unique_id", (Object) uniqueId), false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            @Override
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    // Only the exact status string "online" yields true; for example "offline"
                    // yields false.
                    String status = ((JsonElement) response.getAttributes().get("resource_session_status")).getAsString();
                    completionHandler.success("online".equals(status));
                } else {
                    completionHandler.failure(CloudError.from(response));
                }
            }
        });
    }
}
