/*
 * Shows a full-screen live view of one camera cell, picked by the connection and object IDs in the
 * launching intent. When the panel manager is a local PanelManagerV3, an ExoPlayer pulls RTSP
 * straight from the camera's IP using the cell's credentials. Otherwise a CameraStreamLib, which
 * takes this activity as its auth, connection-info and error callbacks, fetches the camera list
 * after a 500 ms delay and requests the stream whose ID matches the cell's object ID. The
 * streamStarted flag ties that remote path to the lifecycle: onResume re-inits the library and
 * asks for the stream again, and onPause stops the event loop and sends a stop request.
 */
package pl.fenvovex.fhome.radio.grid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvovex.fhomeradio.common.utils.Constant;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.security.InvalidParameterException;
import java.util.List;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.stream.CameraInfo;
import pl.com.fenvovex.stream.CameraStreamLib;
import pl.com.fenvovex.stream.IAuthInfo;
import pl.com.fenvovex.stream.IConnectionInfo;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;

/**
 * Serves as its own IAuthInfo and IConnectionInfo, answering each query from the NetworkConnection
 * found by connectionId or from fixed constants. It is also the library's error sink, which only
 * logs.
 */
public class CameraStreamActivity extends AppCompatActivity implements IAuthInfo, IConnectionInfo, CameraStreamLib.StreamLibError {
    private final String TAG = getClass().getSimpleName();

    private FrameLayout streamContainer;
    private Cell cell;
    private long connectionId;
    protected View loader;
    private ExoPlayer localPlayer;
    private CameraStreamLib cameraStreamLib;
    /**
     * Set once a remote stream request path has run; onResume and onPause use it to decide whether
     * to send the stream or stop it again. It stays false in local mode, so those calls then leave
     * the library alone.
     */
    private Boolean streamStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(pl.com.fenvovex.stream.R.layout.activity_camera_stream);
        loader = findViewById(pl.com.fenvovex.stream.R.id.overlayProgress);
        streamContainer = findViewById(pl.com.fenvovex.stream.R.id.streamContainer);
        // Must run before either branch below, because both the local RTSP URI and the remote
        // stream request read the cell it loads.
        configFromIntent();
        final PanelManager panelManager = EditorApplication.getPanelManager();
        if (panelManager instanceof PanelManagerV3 && ((PanelManagerV3) panelManager).isLocal()) {
            startStreamLocal();
        } else {
            cameraStreamLib = new CameraStreamLib(this, this, this, this);
            // The list request is posted 500 ms later on this thread's looper. The flag is set and
            // the loader hidden right after the request is sent, without waiting for its response.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchCameraList();
                    streamStarted = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Both IDs default to -1, so a missing extra or any negative value throws
     * InvalidParameterException and aborts onCreate. With both present, it loads the cell by
     * object ID within that connection and echoes it into the test TextView.
     */
    private void configFromIntent() {
        final Intent intent = getIntent();
        connectionId = intent.getLongExtra("connectionId", -1);
        if (connectionId < 0) {
            throw new InvalidParameterException("Unknown connection ID for preview.");
        }

        final long cellId = intent.getLongExtra("objectId", -1);
        if (cellId < 0) {
            throw new InvalidParameterException("Unknown camera ID for preview");
        }
        cell = CellService.instance().getByObjectIdAndNetworkConnectionId(cellId, connectionId);
        Log.d(TAG, "configFromIntent, cell: " + cell.toString());
        TextView test = findViewById(pl.com.fenvovex.stream.R.id.test);
        test.setText(cell.toString());
    }

    private void fetchCameraList() {
        cameraStreamLib.sendGetCameraListRequest(new CameraStreamLib.ICameraListResponse() {
            @Override
            public void onSuccess(List<CameraInfo> cameraInfoList) {
                Log.e(TAG, "getCameraListError message: " + cameraInfoList.toString());
                for (CameraInfo allCameraInfo : cameraInfoList) {
                    // Camera IDs are strings, so the cell's object ID is compared through
                    // toString(). Every matching entry, not just the first, gets its own stream
                    // request.
                    if (allCameraInfo.cameraId.equals(cell.getObjectId().toString())) {
                        try {
                            streamStarted = true;
                            // Because the work is posted, sendStreamRequest runs later on the UI
                            // thread, and the surrounding try/catch covers only the posting
                            // itself.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cameraStreamLib.sendStreamRequest(allCameraInfo.cameraId);
                                    loader.setVisibility(View.GONE);
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "getCameraListError/start stream request: " + allCameraInfo.cameraId);
                        }
                    }
                }
                // Logs only when neither a match here nor an earlier step has set the flag.
                if (!streamStarted) {
                    Log.e(TAG, "getCameraListError/not started stream");
                }
            }

            @Override
            public void onError(String cameraListerror) {
                Log.e(TAG, "getCameraListError message: " + cameraListerror);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null in local mode, so resuming does nothing for the ExoPlayer path. On the remote path
        // init() runs on every resume, including the first, and the stream is re-requested only
        // once streamStarted is set.
        if (this.cameraStreamLib != null) {
            this.cameraStreamLib.init();
            if (streamStarted) {
                // As in onCreate, the request waits 500 ms for the library that init() starts.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraStreamLib.sendStreamRequest(cell.getObjectId().toString());
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The event loop is stopped before the stop request is sent. streamStarted stays true, so
        // the next onResume requests the stream again.
        if (this.cameraStreamLib != null) {
            this.cameraStreamLib.stopEventLoop();
        }
        if (streamStarted) {
            cameraStreamLib.sendStopStreamRequest(cell.getObjectId().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the local ExoPlayer is released here, whenever the activity is destroyed.
        if (localPlayer != null) {
            localPlayer.release();
            localPlayer = null;
        }
    }

    /**
     * This getter and the two below look the connection up by connectionId on every call and
     * answer with its device UUID, proxy password or proxy login.
     */
    @Override
    public String getResourceId() {
        return NetworkConnectionManager.instance().getConnection(connectionId).getDeviceUUID();
    }

    @Override
    public String getPasswordHash() {
        return NetworkConnectionManager.instance().getConnection(connectionId).getProxySettings().getProxyPassword();
    }

    @Override
    public String getUserName() {
        return NetworkConnectionManager.instance().getConnection(connectionId).getProxySettings().getProxyLogin();
    }

    @Override
    public boolean isLocalConnection() {
        final PanelManager panelManager = EditorApplication.getPanelManager();
        return panelManager instanceof PanelManagerV3 && ((PanelManagerV3) panelManager).isLocal();
    }

    @Override
    public String getCloudIpAddress() {
        return Constant.CAMERA_CLOUD_HOST;
    }

    @Override
    public int getCloudPort() {
        return Constant.CAMERA_CLOUD_PORT;
    }

    @Override
    public void onError(String message) {
        Log.e(TAG, "Stream lib onError message: " + message);
    }

    private void startStreamLocal() {
        Uri cameraIPURI = Uri.parse("rtsp://" + Uri.encode(cell.getCameraUserName()) + ":" + Uri.encode(cell.getCameraUserPass()) + "@" + cell.getCameraIp());
        localPlayer = new ExoPlayer.Builder(getApplicationContext()).build();
        // The RTSP timeout of 300000 ms is five minutes.
        localPlayer.setMediaSource(new RtspMediaSource.Factory().setDebugLoggingEnabled(true).
                setTimeoutMs(300000).
                createMediaSource(MediaItem.fromUri(cameraIPURI)));
        localPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Log.d(TAG, "onCameraMotionReset() isLoading: " + isLoading);
                // The loader follows the player's loading state; any playback error below shows a
                // long toast and closes the activity.
                if (isLoading) {
                    loader.setVisibility(View.VISIBLE);
                } else {
                    loader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e(TAG, "onPlayerError(), error: " + error, error);
                final Toast toast = Toast.makeText(CameraStreamActivity.this,
                        error.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.show();
                finish();
            }
        });
        localPlayer.prepare();
        localPlayer.play();
        localPlayer.setPlayWhenReady(true);

        // The view is built in code and added to the container. With the controller off and
        // RESIZE_MODE_FIT, the whole frame fits inside the container and no playback controls are
        // shown.
        final PlayerView playerView = new PlayerView(this);
        playerView.setPlayer(localPlayer);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setUseController(false);
        streamContainer.addView(playerView);
    }
}
