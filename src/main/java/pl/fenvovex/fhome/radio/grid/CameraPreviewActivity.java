/*
 * Shows a live preview of one camera of a panel, reached over a stored network connection.
 * onCreate reads the connection, camera and panel ids from the intent, connects, and sends a HEX
 * event for the camera. When that event succeeds, the camera configuration is fetched over the web
 * socket or over REST, and the entry whose object id matches the camera id drives
 * setUpCameraControls and cameraInit. cameraInit builds an IpCameraView in LAN or PROXY mode from
 * currentAddressType, using credentials cached in SettingsUtils that the credentials dialog writes
 * under the same keys. Lifecycle callbacks stop, drop and rebuild the view, and
 * switchToConnectionType rebuilds it when the connection's address type changes.
 */
package pl.fenvovex.fhome.radio.grid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.SettingsUtils;
import com.google.gson.Gson;

import java.security.InvalidParameterException;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.model.camera.CameraConfig;
import pl.com.fenvovex.fhome.rest.model.camera.CameraConfiguration;
import pl.com.fenvovex.fhome.rest.resource.EventResource;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.com.fenvovex.fhome.rest.resource.SettingsResource;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.radio.camerastreaming.camera.IpCameraView;
import pl.fenvovex.radio.camerastreaming.socks5.Socks5Socket;

public class CameraPreviewActivity extends BaseActivity {

    private final String TAG = CameraPreviewActivity.class.getSimpleName();

    /**
     * Current camera view; onPause and cameraInit drop it before a new one is built, so null means
     * no stream exists.
     */
    private IpCameraView cam;
    private NetworkConnection connection;
    private NetworkConnectionManager networkConnectionManager;
    private EventResource eventResource;
    private SettingsResource settingsResource;
    /**
     * Passed to every IpCameraView built in cameraInit; created in onCreate after sendCameraEvent
     * has been called.
     */
    private IpCameraView.StateListener mCameraStateListener;
    private boolean loaderVisible = true;

    /**
     * Event value sent as HEX for the camera object before the configuration is requested.
     */
    final String eventValue = "0x4001";
    final long eventDelay = 5000;
    private String panelId = "";
    private String cameraId = "";

    /**
     * Address type the current view was built for; starting at UNKNOWN means the first known type
     * reported by the connection passes switchToConnectionType's equality check.
     */
    private AddressType currentAddressType = AddressType.UNKNOWN;
    /**
     * Whole config response; it is set even when no entry matches, so a later event success does
     * not fetch it again.
     */
    private CameraConfig camConf = null;
    /**
     * Entry for cameraId that has at least one image path; while it is null, cameraInit and
     * switchToConnectionType build nothing.
     */
    private CameraConfiguration camConfObject = null;

    private boolean died = false;
    private Socks5Socket bSocket = null;
    /**
     * Credentials last read from the settings cache by cameraInit.
     */
    private String camUser = "";
    private String camPass = "";

    /**
     * When true, cameraInit writes camUser and camPass into the cache before reading them back,
     * then clears the flag.
     */
    private boolean updateCreds = false;
    /**
     * Posts the delayed collapse of the expanded menu; camMenu cancels and reposts it on each tap.
     */
    private Handler hideMenu = new Handler();
    // collapses the expanded camera menu back to the menu button
    private Runnable hideMenuRun = new Runnable() {
        @Override
        public void run() {
            showMenuButton();
        }
    };
    /**
     * Flags derived from the config in setUpCameraControls; infoOnly is set when no control group
     * exists, which makes camMenu do nothing.
     */
    private boolean canFree = false;
    private boolean canPan = false;
    private boolean canPatrol = false;
    private boolean infoOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, with the screen kept on while the preview runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        eventResource = CommonApplication.getRestResourceManager().eventResource();
        settingsResource = CommonApplication.getRestResourceManager().settingsResource();

        //get connection by id
        Intent intent = getIntent();
        networkConnectionManager = NetworkConnectionManager.instance();
        // -1 is the default when the extra is absent, so any negative id means no connection was
        // passed and the activity throws.
        long connectionId = intent.getLongExtra("connectionId", -1);
        if (connectionId < 0) {
            throw new InvalidParameterException("Unknown connection ID for preview.");
        }
        // The connection must be assigned before sendCameraEvent, because both of its success
        // handlers read the connection's last address type.
        connection = networkConnectionManager.getConnection(connectionId);
        networkConnectionManager.connect(connection);
        cameraId = intent.getStringExtra("cameraId");
        if (cameraId == null) {
            throw new InvalidParameterException("Unknown camera ID for preview");
        }
        panelId = intent.getStringExtra("panelId");
        if (panelId == null) {
            throw new InvalidParameterException("Unknown panel ID for preview");
        }

        // Starts the chain of event, then config fetch, then cameraInit.
        sendCameraEvent();
        setContentView(R.layout.activity_camera_preview);

        initCameraStateListener();
    }

    private void initCameraStateListener() {
        mCameraStateListener = new IpCameraView.StateListener() {

            @Override
            public void onHttpError(int code) {
                // 401 and 403 mean the camera refused the credentials, so the user is asked again.
                // Any other code is written to the panel log and closes the preview with the
                // wrong-config message.
                if(code == 401 || code == 403) {
                    Log.w(TAG, "camera unauthorized");
                    showCredentialsDialog();
                } else {
                    EditorApplication.getPanelManager().addLog("camera error onHttpError code: " + code, null);
                    Toast.makeText(CameraPreviewActivity.this, getString(R.string.camErrorWrongConfig), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
    }

    private void cameraInit(boolean proxy) {
        if (camConfObject != null) {
            if (cam != null) {
                cam.stopLoading();
                cam = null;
            }
            String url = "";
            if (TextUtils.isEmpty(camConfObject.getPathToMotionImg())) {
                url = camConfObject.getPathToStillImg();
            } else {
                url = camConfObject.getPathToMotionImg();
            }

            SettingsUtils settings = SettingsUtils.getInstance(this);

            final String cachePreUser = camConfObject.getName()+camConfObject.getIp()+url+"_login";
            final String cachePrePass = camConfObject.getName()+camConfObject.getIp()+url+"_pass";

            if (updateCreds) {
                updateCreds = false;
                settings.set(cachePreUser, camUser);
                settings.set(cachePrePass, camPass);
            }

            camUser = settings.get(cachePreUser);
            camPass = settings.get(cachePrePass);
            // The view draws into the overlay container, so the layout has to be set before this
            // call.
            cam =  new IpCameraView.Builder(this)
                    .login(camUser)
                    .password(camPass)
                    .mode(proxy? IpCameraView.Mode.PROXY : IpCameraView.Mode.LAN)
                    .httpStatusListener(mCameraStateListener)
                    .networkConnection(connection)
                    .cameraProperty(camConfObject)
                    .container(findViewById(R.id.overlay))
                    .get();

            // With either value empty, the stream is not started here; the credentials dialog
            // starts it after OK.
            if (TextUtils.isEmpty(camUser) || TextUtils.isEmpty(camPass)) {
                showCredentialsDialog();
            } else {
                cam.startStream();
            }
        }

    }

    /**
     * Not cancelable, so OK is the only way out. It is shown only when Dialogs.canShowDialog
     * allows it for this activity.
     */
    private void showCredentialsDialog() {
        LayoutInflater li = LayoutInflater.from(CameraPreviewActivity.this);
        @SuppressLint("InflateParams") final View dialogView = li.inflate(R.layout.credentials_dialog, null);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CameraPreviewActivity.this);
        dialogBuilder.setTitle(R.string.logging);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String user = ((EditText)dialogView.findViewById(R.id.username)).getText().toString();
                String pass = ((EditText)dialogView.findViewById(R.id.password)).getText().toString();

                SettingsUtils settings = SettingsUtils.getInstance(CameraPreviewActivity.this);
                // Same key derivation as cameraInit; the two must stay identical, or saved
                // credentials are never found on the next build.
                String url = "";
                if (TextUtils.isEmpty(camConfObject.getPathToMotionImg())) {
                    url = camConfObject.getPathToStillImg();
                } else {
                    url = camConfObject.getPathToMotionImg();
                }

                final String cachePreUser = camConfObject.getName()+camConfObject.getIp()+url+"_login";
                final String cachePrePass = camConfObject.getName()+camConfObject.getIp()+url+"_pass";
                settings.set(cachePreUser, user);
                settings.set(cachePrePass, pass);
                // cam is null after onPause; then the typed values only reach the cache, where the
                // next cameraInit reads them.
                if (cam != null) {
                    cam.setCredentials(user, pass);
                    cam.startStream();
                }
            }
        });
        dialogBuilder.setCancelable(false);
        if(Dialogs.canShowDialog(CameraPreviewActivity.this)) {
            dialogBuilder.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops loading of any view that is still held.
        if (cam != null) {
            cam.stopLoading();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and drops the view, so onResume rebuilds it through cameraInit once the config is
        // known.
        if (cam != null) {
            cam.stop();
            cam = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First follows any change of the connection's address type; switchToConnectionType may
        // itself rebuild the view.
        if (connection.getLastAddressType() !=  AddressType.UNKNOWN) {
            switchToConnectionType(connection.getLastAddressType());
        }
        // An existing view is reloaded behind a fade-in. With no view but a known config, a new
        // one is built for the current address type, in proxy mode only for PROXY.
        if (cam != null) {
            overlay();
            setContentView(R.layout.activity_camera_preview);
            cam.reload();
        }
        if (cam == null && camConfObject != null) {
            cameraInit(currentAddressType == AddressType.PROXY);
        }

    }

    private void overlay() {
        // A running animation is cleared first so the fade-in starts from the beginning.
        if (findViewById(R.id.overlay).getAnimation() != null) {
            findViewById(R.id.overlay).clearAnimation();
        }

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        findViewById(R.id.overlay).startAnimation(anim);
        loaderVisible = true;
    }

    private void sendCameraEvent() {
        // A web-socket panel manager sends the event through PanelManagerV3, and any other sends
        // it as a HEX event over REST. Both success paths take the same two steps: match the view
        // to the connection's address type, then fetch the config once. Failures are only logged,
        // so the preview then stays without a stream.
        if (EditorApplication.getPanelManager().isWebSocket()) {
            ((PanelManagerV3) EditorApplication.getPanelManager()).sendXEvent(cameraId, eventValue, new OperationResultListener<Void>() {
                @Override
                public void success(Void result) {
                    Log.d(TAG, "post event success. response" );
                    if (currentAddressType != connection.getLastAddressType()) {
                        switchToConnectionType(connection.getLastAddressType());
                    }
                    if (camConf == null) {
                        getCameraConfig();
                    }

                }

                @Override
                public void failure(Throwable throwable) {
                    Log.e(TAG, String.format("post event response error. message: [%s]", throwable.getMessage()));
                }
            });
        } else {
            eventResource.postEvent(cameraId, eventValue, "HEX", new HttpCallbackListener<BaseResponseBody>() {
                @Override
                public Class<BaseResponseBody> getResponseClass() {
                    return BaseResponseBody.class;
                }

                @Override
                public void onResponseSuccess(BaseResponseBody response, HttpStatus httpStatus, Map<String, Object> headers) {
                    Log.d(TAG, String.format("post evetn success. response: [%s], status: [%s]", response, httpStatus.getMessage()));
                    if (currentAddressType != connection.getLastAddressType()) {
                        switchToConnectionType(connection.getLastAddressType());
                    }
                    if (camConf == null) {
                        getCameraConfig();
                    }
                }

                @Override
                public void onResponseError(String message, Throwable error, HttpStatus httpStatus) {
                    Log.e(TAG, String.format("post event response error. message: [%s], error: [%s], status: [%s]", message, error.getMessage(), httpStatus.getMessage()));
                }

                @Override
                public void onRequestError(String message, Throwable error) {
                    Log.e(TAG, String.format("post event request error. message: [%s], error: [%s]", message, error.getMessage()));
                }
            }, HttpRequestAdditionalParameters.Builder.empty());
        }
    }

    /**
     * One listener serves both transports, so the socket answer is converted to the REST
     * CameraConfig type before it reaches the listener. Every error path shows the wrong-config
     * toast and finishes the activity.
     */
    private void getCameraConfig() {
        Log.d(TAG, "getCameraConfig()");

        final HttpCallbackListener<CameraConfig> cameraConfigListener = new HttpCallbackListener<CameraConfig>() {
            @Override
            public Class<CameraConfig> getResponseClass() {
                return CameraConfig.class;
            }

            @Override
            public void onResponseSuccess(CameraConfig response, HttpStatus httpStatus, Map<String, Object> headers) {
                Log.d(TAG, String.format("camera config success. response: [%s], status: [%s]", response, httpStatus.getMessage()));
                EditorApplication.getPanelManager().addLog(String.format("camera config success. response: [%s], status: [%s], search id: [%s]", response, httpStatus.getMessage(), cameraId), null);
                // Stored before the search, so even a response with no match stops later event
                // successes from fetching again.
                camConf = response;
                boolean configFound = false;
                if (CollectionUtils.isNotEmpty(response.getProperties())) {
                    // a matching entry without any image path invalidates earlier matches
                    for (CameraConfiguration cc : response.getProperties()) {
                        // When several entries match cameraId, the last one decides the result.
                        if (cameraId.equals(cc.getObjectId())) {
                            camConfObject = cc;
                            if (!camConfObject.getPathToMotionImg().equals("") || !camConfObject.getPathToStillImg().equals("")) {
                                configFound = true;
                            } else {
                                camConfObject = null;
                                configFound = false;
                            }
                        }
                    }
                }
                // Controls are set up on the UI thread. With no valid entry, the whole menu holder
                // is removed from its parent layout.
                if (camConfObject != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUpCameraControls();
                        }
                    });
                } else {
                    ((RelativeLayout)((LinearLayout)findViewById(R.id.camMenuHolder)).getParent()).removeView((LinearLayout)findViewById(R.id.camMenuHolder));
                }
                // Any address type other than PROXY, UNKNOWN included, starts in LAN mode.
                if (configFound && currentAddressType != AddressType.PROXY) {
                    cameraInit(false);
                } else if (configFound && currentAddressType == AddressType.PROXY) {
                    cameraInit(true);
                }
                if (!configFound) {
                    Toast.makeText(CameraPreviewActivity.this, getString(R.string.camErrorWrongConfig), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onResponseError(String message, Throwable error, HttpStatus httpStatus) {
                Log.e(TAG, String.format("camera config response error. "), error);
                EditorApplication.getPanelManager().addLog(String.format("camera config response error. "), error);
                Toast.makeText(CameraPreviewActivity.this, getString(R.string.camErrorWrongConfig), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onRequestError(String message, Throwable error) {
                Log.e(TAG, String.format("camera config request error. message: [%s]", message));
                EditorApplication.getPanelManager().addLog(String.format("camera config request error. message: [%s]", message), null);
                Toast.makeText(CameraPreviewActivity.this, getString(R.string.camErrorWrongConfig), Toast.LENGTH_LONG).show();
                finish();
            }

        };
        // A web-socket server has no REST camconf: its manager asks for the config over the socket.
        if (EditorApplication.getPanelManager().isWebSocket()) {
            ((PanelManagerV3) EditorApplication.getPanelManager()).getCameraConfig(new OperationResultListener<pl.minebex.websocketcloudclient.data.CameraConfig>() {
                @Override
                public void success(final pl.minebex.websocketcloudclient.data.CameraConfig result) {
                    // Posted to the UI thread because the shared listener touches views, shows
                    // toasts and may finish the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the socket's answer has camconf's JSON shape
                            Gson gson = new Gson();
                            // Serialising the socket object and parsing it as the REST class maps
                            // fields by JSON name. The 200 status and null headers only fill the
                            // listener's signature.
                            cameraConfigListener.onResponseSuccess(gson.fromJson(gson.toJson(result), CameraConfig.class), HttpStatus.Factory.get(200, "OK"), null);
                        }
                    });
                }

                @Override
                public void failure(final Throwable throwable) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Socket failures go through the request-error path, so they end with
                            // the same toast and finish.
                            cameraConfigListener.onRequestError(throwable.getMessage(), throwable);
                        }
                    });
                }
            });
        } else {
            // The REST request goes through the connection chosen in onCreate.
            settingsResource.cameraConfig(cameraConfigListener, connection, HttpRequestAdditionalParameters.Builder.empty());
        }
    }

    /**
     * Returns early when the type has not changed. Otherwise the current view stops loading, and
     * with a known config a new one is built: LAN gives LAN mode and PROXY gives proxy mode. Any
     * other type leaves the stopped view in place.
     */
    private void switchToConnectionType(AddressType addressType) {
        if (addressType.equals(currentAddressType)) {
            return;
        }
        currentAddressType = addressType;

        if (cam != null) {
            cam.stopLoading();
        }

        if (camConfObject != null) {
            if (currentAddressType.equals(AddressType.LAN)) {
                cameraInit(false);
            } else if (currentAddressType.equals(AddressType.PROXY)) {
                cameraInit(true);
            }
        }
    }

    private void showMenuButton() {
        // Collapses the expanded buttons back to the single menu button, but only when pan or
        // patrol is possible.
        if (canPan || canPatrol) {
            findViewById(R.id.camMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.camFree).setVisibility(View.GONE);
            findViewById(R.id.camPan).setVisibility(View.GONE);
            findViewById(R.id.camPatrol).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for info-only cameras. Otherwise it expands the menu into the available control
     * buttons and schedules the collapse in 5000 ms; removing the pending callback first makes
     * each tap restart the full countdown instead of queueing several collapses.
     */
    public void camMenu(final View button) {
        if (!infoOnly) {
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            if (canFree) {
                findViewById(R.id.camFree).setVisibility(View.VISIBLE);
            }
            if (canPan) {
                findViewById(R.id.camPan).setVisibility(View.VISIBLE);
            }
            if (canPatrol) {
                findViewById(R.id.camPatrol).setVisibility(View.VISIBLE);
            }
            hideMenu.removeCallbacks(hideMenuRun);
            hideMenu.postDelayed(hideMenuRun, 5000);
        }
    }

    private void setUpCameraControls() {
        // The title becomes the camera's configured name when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(camConfObject.getName());
        }
        // Any single turn direction is enough to enable free movement; patrol and pan are enabled
        // by a non-empty mode.
        if (!TextUtils.isEmpty(camConfObject.getTurnLeft()) || !TextUtils.isEmpty(camConfObject.getTurnRight()) || !TextUtils.isEmpty(camConfObject.getTurnUp()) || !TextUtils.isEmpty(camConfObject.getTurnDown())) {
            canFree = true;
        }
        if (!TextUtils.isEmpty(camConfObject.getPatrolMode())) {
            canPatrol = true;
        }
        if (!TextUtils.isEmpty(camConfObject.getPanMode())) {
            canPan = true;
        }

        // Worked cases: free only gives 3-1-1 = 1, but canFree leads to the menu button. Patrol
        // only gives 2-1 = 1 without free, so the patrol button shows directly with no menu.
        // Nothing enabled gives 2-1-1 = 0 and info-only. All three give 3 and the menu button.
        int controlGroupCount = 3;
        if (!canFree) {
            controlGroupCount = 2;
        }

        if (!canPatrol) {
            controlGroupCount--;
        }

        if (!canPan) {
            controlGroupCount--;
        }

        if (controlGroupCount < 1) {
            // With no control group, the menu button is hidden and camMenu is made inert.
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            infoOnly = true;
        } else {
            if (controlGroupCount == 1 && !canFree) {
                // Exactly one group, and not free movement: that group's button is shown directly
                // instead of behind the menu.
                findViewById(R.id.camMenu).setVisibility(View.GONE);
                infoOnly = false;
                if (canFree) {
                    findViewById(R.id.camFree).setVisibility(View.VISIBLE);
                }
                if (canPatrol) {
                    findViewById(R.id.camPatrol).setVisibility(View.VISIBLE);
                }
                if (canPan) {
                    findViewById(R.id.camPan).setVisibility(View.VISIBLE);
                }
            } else {
                // Two or more groups, or free movement alone, start collapsed behind the menu
                // button.
                findViewById(R.id.camMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.camFree).setVisibility(View.GONE);
                findViewById(R.id.camPatrol).setVisibility(View.GONE);
                findViewById(R.id.camPan).setVisibility(View.GONE);
            }
        }
    }
}
