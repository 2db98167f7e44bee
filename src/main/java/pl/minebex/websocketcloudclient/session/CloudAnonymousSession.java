/*
 * Handles requests made before a client is logged in: account creation, activation tokens,
 * activation, and resource listing. The session counts as open as soon as the socket connects,
 * because onConnected marks it open, so an OpenSessionOperation on it returns without sending
 * anything. Each request method builds parameters, calls performAction, and converts the reply in
 * an OperationResultAdapter, with unsuccessful replies mapped through CloudError.from.
 */
package pl.minebex.websocketcloudclient.session;

import com.google.gson.JsonElement;
import com.neovisionaries.ws.client.WebSocket;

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

public class CloudAnonymousSession extends WebSocketSession {

    public CloudAnonymousSession(URI uri) {
        // An anonymous session is created with no session parameters.
        super(uri, SessionType.ANONYMOUS, null, false, true);
    }

    public void createAccount(String login, String password, String language, String name, String surname,
                                               String tel, final OperationResultListener<Void> completionHandler) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", login);
        params.put("password", password);
        params.put("language", language);

        // Optional fields are left out only when null; an empty string is still sent, unlike the
        // isEmpty checks in changePassword.
        if (name != null) {
            params.put("first_name", name);
        }

        if (surname != null) {
            params.put("last_name", surname);
        }

        if (tel != null) {
            params.put("phone", tel);
        }

        final OperationResultListener<Void> resultListener = completionHandler;
        performAction("create_client_account", params, true, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    resultListener.success(null);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void getTokenActivateAccount(String login, final OperationResultListener<String> completionHandler) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", login);

        final OperationResultListener<String> resultListener = completionHandler;
        performAction("get_client_activation_token", params, true, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    // A successful reply is expected to carry the activation token as a string
                    // attribute "token".
                    String token = ((JsonElement) response.getAttributes().get("token")).getAsString();
                    resultListener.success(token);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void activateAccount(String login, String activationToken, final OperationResultListener<Void> completionHandler) {
        Map<String, Object> params = new HashMap<>();

        params.put("email", login);
        params.put("token", activationToken);

        final OperationResultListener<Void> resultListener = completionHandler;
        performAction("activate_client_account", params, true, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    resultListener.success(null);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void getResources(String login, final OperationResultListener<List<Resource>> completionHandler) {
        // singletonMap is immutable, which works because prepareRequest copies the parameters
        // before adding its keys.
        Map<String, Object> params = Collections.<String, Object>singletonMap("email", login);

        final OperationResultListener<List<Resource>> resultListener = completionHandler;
        performAction("get_client_resources", params, true, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    List<Resource> resources;
                    try {
                        // A conversion failure becomes RESPONSE_PARSING_ERROR with the exception
                        // as cause, and the return prevents a success call afterwards.
                        resources = AttributesUtils.toList(response.getAttributes(), Resource.class, getGson());
                    } catch (Exception exception) {
                        resultListener.failure(new CloudError(CloudError.Code.RESPONSE_PARSING_ERROR, exception));
                        return;
                    }
                    resultListener.success(resources);
                } else if ("no_resources".equals(response.getStatus())) {
                    resultListener.success(Collections.<Resource>emptyList());
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    @Override
    public void onConnected(WebSocket socket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(socket, headers);
        // Opening right on connect, with no error, means no open_*_session action is ever needed
        // for this session.
        setSessionOpen(true, null);
    }
}
