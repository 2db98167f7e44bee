/*
 * Java side of a native camera streaming library. The constructor stores connection, auth and
 * error callbacks, and init starts a thread that sets up the native layer and, for local
 * connections, runs its event loop. Request methods pass the IAuthInfo resource id and camera ids
 * to native calls. Results come back through nativeReceivedStatus, which routes messages to
 * StreamLibError, and through cameraInfoReceived and cameraInfoReceivedFinish, which collect
 * cameras and hand the list once to the pending ICameraListResponse.
 */
package pl.com.fenvovex.stream;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CameraStreamLib {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Built up by cameraInfoReceived and set back to null by cameraInfoReceivedFinish, so it is
     * null between camera list replies.
     */
    List<CameraInfo> cameraInfoList;
    Thread jniMainThread;
    Context context;
    IConnectionInfo iConnectionInfo;
    IAuthInfo iAuthInfo;
    /**
     * The listener for the camera list request in flight. Each sendGetCameraListRequest replaces
     * it, and it is cleared after being called once.
     */
    ICameraListResponse iCameraListResponse;

    StreamLibError streamLibError;

    
    /**
     * Context and libError may be null. A null connectionInfo throws IllegalArgumentException,
     * while a null iAuthInfo throws NullPointerException from Objects.requireNonNull.
     */
    public CameraStreamLib(Context context, IConnectionInfo connectionInfo, IAuthInfo iAuthInfo, StreamLibError libError) throws IllegalArgumentException {
        
        Log.d(TAG, "create CameraStreamLib()");
        this.context = context;
        if (connectionInfo == null) {
            throw new IllegalArgumentException("IConnectionInfo can not be null");
        }
        Objects.requireNonNull(iAuthInfo, "IAuthInfo can not be null");

        this.streamLibError = libError;
        this.iConnectionInfo = connectionInfo;
        this.iAuthInfo = iAuthInfo;

        Log.d(TAG, "create CameraStreamLib(), success");
    }
    
    /**
     * Each call starts a new thread and overwrites jniMainThread, so this object stops referencing
     * the earlier thread.
     */
    public void init() {
        Log.d(TAG, "init()");
        //create new thread, call native and run event loop
        jniMainThread = new Thread( () -> {
            initJni();
            Log.d(TAG, "init() after initJni");
            if(iConnectionInfo.isLocalConnection()) {
                Log.d(TAG, "init(), run eventLoop");
                // The address and port come from the cloud getters even on this local branch, and
                // the thread stays in this call until runEventLoopLocal returns.
                runEventLoopLocal(iConnectionInfo.getCloudIpAddress(), iConnectionInfo.getCloudPort());
                Log.d(TAG, "init(), run eventLoop finish");
            } else {
                Log.d(TAG, "init(), rn eventLoop cloud");
            }
        });
        jniMainThread.start();
        Log.d(TAG, "init(), finish");
    }
    
    public void nativeReceivedStatus(int status, String message) {
        Log.d(TAG, "nativeReceivedStatus(), status: " + status + " message: " + message);
        // Codes in the first group, stream started and stopped included, pass their message to
        // StreamLibError.onError. The second group is only logged, and any other code, such as 5,
        // matches no case and does nothing beyond the first log line.
        switch(status) {
            case ConnectionStatus.CONN_ST_BAD_EMAIL_VALUE:
            case ConnectionStatus.CONN_ST_BAD_PASSWD_VALUE:
            case ConnectionStatus.CONN_ST_UNAUTHORIZED_VALUE:
            case ConnectionStatus.CONN_ST_BAD_SESSION_ID_VALUE:
            case ConnectionStatus.CONN_ST_CAMERA_NOT_RESPONDING_VALUE:
            case ConnectionStatus.CONN_ST_CAMERA_NOT_SUPPORTED_VALUE:
            case ConnectionStatus.CONN_ST_RESOURCE_NOT_RESPONDING_VALUE:
            case ConnectionStatus.CONN_ST_RESOURCE_BANNED_VALUE:
            case ConnectionStatus.CONN_ST_RESOURCE_BLOCKED_VALUE:
            case ConnectionStatus.CONN_ST_DISCONNECTED_VALUE:
            case ConnectionStatus.CONN_ST_STREAM_STARTED_VALUE:
            case ConnectionStatus.CONN_ST_STREAM_STOPED_VALUE:
                if(streamLibError != null) {
                    streamLibError.onError(message);
                }
                break;
            case ConnectionStatus.CONN_ST_ESTABLISHED_VALUE:
            case ConnectionStatus.CONN_ST_ESTABLISHED_PTZ_VALUE:
            case ConnectionStatus.CONN_ST_SESSION_RENEWED_VALUE:
            case ConnectionStatus.CONN_ST_CAMERA_LIST_SET_VALUE:
                Log.d(TAG, "nativeReceivedStatus(), success status: " + status);
                break;
        }
    }

    /**
     * Each call adds this camera to the pending list. cameraInfoReceivedFinish delivers the whole
     * list to the listener.
     */
    public void cameraInfoReceived(String cameraId, String cameraName) {
        Log.d(TAG, "cameraInfoReceived, id " + cameraId + " camera name: " + cameraName);
        // The list is created lazily, so the first camera of a reply starts a fresh list.
        if (cameraInfoList == null) {
            cameraInfoList = new ArrayList<>();
        }
        CameraInfo cameraInfo = new CameraInfo();
        cameraInfo.cameraName = cameraName;
        cameraInfo.cameraId = cameraId;
        cameraInfoList.add(cameraInfo);
    }

    public void cameraInfoReceivedFinish() {
        Log.d(TAG, "cameraInfoReceivedFinish");
        // cameraInfoList is null here when no camera was received, so the listener must accept a
        // null list. The list is cleared right after this returns, so a listener that keeps it
        // must copy it first.
        if(iCameraListResponse != null) {
            iCameraListResponse.onSuccess(cameraInfoList);
            // Cleared so that a later reply with no pending request reaches no listener at all.
            iCameraListResponse = null;
        }
        if (cameraInfoList != null) {
            cameraInfoList.clear();
        }
        cameraInfoList = null;
    }

    public void singleNalUnitReceived(byte[] bytes, int streamTime, int streamValue, String streamCodec, String addInfo) {
        ByteBuffer.wrap(bytes);
    }

    public void sendAuthRequest() {
        // The user name, password hash and resource id are read from IAuthInfo anew on each call.
        sendAuthRequestLocal(iAuthInfo.getUserName(), iAuthInfo.getPasswordHash(), iAuthInfo.getResourceId());
    }

    public void sendStreamRequest(String cameraId) throws IllegalArgumentException {
        // TextUtils.isEmpty catches both null and an empty string, so either one throws before any
        // native call is made.
        if(TextUtils.isEmpty(cameraId)) {
            throw new IllegalArgumentException("Camera Id is incorrect");
        }
        sendStreamRequestLocal(iAuthInfo.getResourceId(), cameraId);
    }

    public void sendGetCameraListRequest(ICameraListResponse cameraListResponse) {
        Log.d(TAG, "sendGetCameraListRequest()");
        // Stored before the native request is sent, so the listener is already in place when the
        // camera list reply arrives.
        this.iCameraListResponse = cameraListResponse;
        sendGetCameraLocalList(iAuthInfo.getResourceId());
    }

    public void sendStopStreamRequest(String cameraId) {
        if(TextUtils.isEmpty(cameraId)) {
            throw new IllegalArgumentException("Camera Id is incorrect");
        }
        sendStopStreamRequestLocal(iAuthInfo.getResourceId(), cameraId);
    }

    public native void stopEventLoop();

    public native void releaseModules();

    public native void sendKeepAliveRequestLocal(String sessionId);

    public native void keepAliveRequestLocal(String sessionId, boolean cameraList);

    native void initJni();

    native void sendAuthRequestLocal(String login, String password, String reqId);

    native void sendStreamRequestLocal(String reqId, String cameraId);

    native void runEventLoopLocal(String connectIp, int port);

    native void sendGetCameraLocalList(String reqId);

    native void sendStopStreamRequestLocal(String reqId, String cameraId);

    static {
        // Runs once when the class is initialized, so the native methods are linked before any
        // instance can call them; if the library is missing, loading this class fails.
        System.loadLibrary("nativecamera-lib");
    }

    public interface ICameraListResponse {
        void onSuccess(List<CameraInfo> cameraInfoList);
        void onError(String message);
    }

    public interface StreamLibError {
        void onError(String message);
    }
}
