/*
 * Offers the client-to-resource requests. Each method builds a parameter map and hands it to
 * performAction with an OperationResultAdapter whose success checks isSuccess, pulls values out of
 * the reply attributes, and converts them with Gson into the typed result. Unsuccessful replies
 * become CloudError.from(response). Transport failures reach the caller through the adapter's
 * inherited failure forwarding. onTextMessage separately watches for "statustoucheschanged" pushes
 * and passes them to the registered notification listener.
 */
package pl.minebex.websocketcloudclient.session;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.neovisionaries.ws.client.WebSocket;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.CloudResponse;
import pl.minebex.websocketcloudclient.data.CameraConfig;
import pl.minebex.websocketcloudclient.data.StatusTouches;
import pl.minebex.websocketcloudclient.data.SystemStatus;
import pl.minebex.websocketcloudclient.data.Touches;
import pl.minebex.websocketcloudclient.operation.OperationResultAdapter;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;

public class ClientToResourceSession extends WebSocketSession {

    /**
     * Receives pushed status-touches changes; while it is null, pushes are ignored.
     */
    private NotificationListener<StatusTouches> statusTouchesChangedListener;

    /**
     * Package-private, so instances are created from inside the session package.
     */
    ClientToResourceSession(URI uri, Map<String, Object> parameters, boolean waitForAuthMessage) {
        super(uri, SessionType.CLIENT_TO_RESOURCE, parameters, true, waitForAuthMessage);
    }

    public void isBatteryStatusRequired(String deviceName, final OperationResultListener<Boolean> completionHandler) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_name", deviceName);
        // success calls this alias without the adapter's null check, so completionHandler must be
        // non-null whenever a reply arrives.
        final OperationResultListener<Boolean> resultListener = completionHandler;
        performAction("isbatterystatusrequired", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    // Attribute values are Gson tree elements, hence the cast. A successful reply
                    // is expected to carry "isStatusRequired".
                    boolean isStatusRequired = ((JsonElement) response.getAttributes().get("isStatusRequired")).getAsBoolean();
                    resultListener.success(isStatusRequired);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void batteryStatus(String deviceName, int batteryLevel, final OperationResultListener<Void> completionHandler) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_name", deviceName);
        // batteryLevel is sent as a JSON number.
        params.put("battery_level", batteryLevel);
        final OperationResultListener<Void> resultListener = completionHandler;
        performAction("batterystatus", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    resultListener.success(null);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void sendXevent(String desktopId, String xeventData, String desktopLogin, String desktopPassword,
                           final OperationResultListener<Void> completionHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("cell_id", desktopId);
        params.put("value", xeventData);
        // The type is always "HEX", so xeventData is sent as hex text.
        params.put("type", "HEX");
        params.put("login", desktopLogin);
        params.put("password", desktopPassword);
        final OperationResultListener<Void> resultListener = completionHandler;
        performAction("xevent", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    resultListener.success(null);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void statusTouches(String desktopLogin, String desktopPassword,
                           final OperationResultListener<StatusTouches> completionHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("login", desktopLogin);
        params.put("password", desktopPassword);
        final OperationResultListener<StatusTouches> resultListener = completionHandler;
        performAction("statustouches", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                // A reply with isSuccess true but no "response" attribute still goes to failure
                // through CloudError.from.
                if (response.isSuccess() && response.getAttributes().get("response") != null) {
                    JsonObject statusObject = ((JsonElement) response.getAttributes().get("response")).getAsJsonObject();
                    // The nested JSON object is converted a second time into StatusTouches with
                    // the session's Gson.
                    StatusTouches statusTouches = getGson().fromJson(statusObject, StatusTouches.class);
                    resultListener.success(statusTouches);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void importConfiguration(String desktopLogin, String desktopPassword,
                           final OperationResultListener<String> completionHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("login", desktopLogin);
        params.put("password", desktopPassword);
        final OperationResultListener<String> resultListener = completionHandler;
        performAction("get_user_config", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                // The configuration comes back as one string attribute "file", and its absence
                // counts as a failure.
                if (response.isSuccess() && response.getAttributes().get("file") != null) {
                    String file = ((JsonElement) response.getAttributes().get("file")).getAsString();
                    resultListener.success(file);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void exportConfiguration(String desktopLogin, String desktopPassword, String file,
                           final OperationResultListener<String> completionHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("login", desktopLogin);
        params.put("password", desktopPassword);
        params.put("file", file);

        final OperationResultListener<String> resultListener = completionHandler;
        performAction("set_user_config", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    // An empty string signals success, because no content comes back for this
                    // action.
                    resultListener.success("");
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void changePassword(String desktopLogin, String desktopPassword, String newPasswordSha1, String newPasswordSha512,
                           final OperationResultListener<Void> completionHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("login", desktopLogin);
        params.put("password", desktopPassword);

        // TextUtils.isEmpty treats null and "" the same, so an absent hash is left out; for
        // example, passing only a SHA-512 value sends new_password_sha512 alone.
        if(!TextUtils.isEmpty(newPasswordSha1)){
            params.put("new_password_sha1", newPasswordSha1);
        }
        if(!TextUtils.isEmpty(newPasswordSha512)){
            params.put("new_password_sha512", newPasswordSha512);
        }

        final OperationResultListener<Void> resultListener = completionHandler;
        performAction("changepassword", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess()) {
                    resultListener.success(null);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void systemStatus(final OperationResultListener<SystemStatus> completionHandler) {
        final OperationResultListener<SystemStatus> resultListener = completionHandler;
        // No parameters, so the request carries only action_name and request_token after
        // prepareRequest.
        performAction("systemstatus", null, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess() && response.getAttributes().get("response") != null) {
                    JsonObject statusObject = ((JsonElement) response.getAttributes().get("response")).getAsJsonObject();
                    SystemStatus systemStatus = getGson().fromJson(statusObject, SystemStatus.class);
                    resultListener.success(systemStatus);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }
        });
    }

    public void touches(String desktopLogin, String desktopPassword,
                                final OperationResultListener<Touches> completionHandler){
        Map<String, Object> params = new HashMap<>();
        params.put("login", desktopLogin);
        params.put("password", desktopPassword);
        final OperationResultListener<Touches> resultListener = completionHandler;
        performAction("touches", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess() && response.getAttributes().get("response") != null) {
                    JsonObject statusObject = ((JsonElement) response.getAttributes().get("response")).getAsJsonObject();
                    Touches touches = getGson().fromJson(statusObject, Touches.class);
                    resultListener.success(touches);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }

            // Simply delegates, which behaves the same as the inherited forwarding.
            public void failure(Throwable throwable) {
                super.failure(throwable);
            }
        });
    }

    public void cameraConfig(String desktopLogin, String desktopPassword,
                    final OperationResultListener<CameraConfig> completionHandler) {
        Map<String, Object> params = new HashMap<>();
        params.put("login", desktopLogin);
        params.put("password", desktopPassword);
        final OperationResultListener<CameraConfig> resultListener = completionHandler;
        // handleResponse compares action names case-sensitively, so the reply must use exactly
        // "cameraConfig".
        performAction("cameraConfig", params, false, new OperationResultAdapter<CloudResponse>(completionHandler) {
            public void success(CloudResponse response) {
                if (response.isSuccess() && response.getAttributes().get("response") != null) {
                    JsonObject configObject = ((JsonElement) response.getAttributes().get("response")).getAsJsonObject();
                    CameraConfig cameraConfig = getGson().fromJson(configObject, CameraConfig.class);
                    resultListener.success(cameraConfig);
                } else {
                    resultListener.failure(CloudError.from(response));
                }
            }

            // Delegates unchanged to the adapter's forwarding to completionHandler.
            public void failure(Throwable throwable) {
                super.failure(throwable);
            }
        });
    }

    public void setStatusTouchesChangedListener(NotificationListener<StatusTouches> statusTouchesChangedListener) {
        // The field is set after openSession returns, and a push that arrives while it is still
        // null is ignored.
        openSession();
        this.statusTouchesChangedListener = statusTouchesChangedListener;
    }

    /**
     * Parses each text message only while a listener is set and forwards only
     * "statustoucheschanged" pushes, the same action PerformActionOperation declines to wake on.
     * Parse errors, or a push without a "response" attribute, are logged and swallowed so they do
     * not escape the socket callback.
     */
    public void onTextMessage(final WebSocket websocket, final String text) throws Exception {
        if (statusTouchesChangedListener != null) {
            try{
                Gson gson = getGson();
                CloudResponse response = gson.fromJson(text, CloudResponse.class);

                // The constant comes first, so a message without an action name is skipped rather
                // than throwing.
                if ("statustoucheschanged".equals(response.getActionName())) {
                    JsonObject statusTouchesObject = ((JsonElement) response.getAttributes().get("response")).getAsJsonObject();
                    StatusTouches statusTouches = getGson().fromJson(statusTouchesObject, StatusTouches.class);
                    statusTouchesChangedListener.notificationReceived(statusTouches);
                }
            }catch(Exception exc){
                Log.e("Actions", "exc", exc);
            }
        }
    }
}
