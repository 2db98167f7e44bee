/*
 * Launches the editor's screens through static nested helpers, each pairing the Intent extra keys
 * for a target activity with the method that builds and sends the Intent. Helpers that use
 * startActivityForResult carry a request code (1 cell choice, 2 icon choice, 5 default background,
 * 10 panel editor), which the calling activity's onActivityResult receives to tell the results
 * apart. The two camera helpers read the current network connection from NetworkConnectionManager
 * when called, so a connection must be set beforehand.
 */
package pl.fenvovex.fhome.radio.grid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.grid.BackgroundGridActivity;
import pl.fenvovex.fhome.radio.grid.CameraPreviewActivity;
import pl.fenvovex.fhome.radio.grid.CameraStreamActivity;
import pl.fenvovex.fhome.radio.grid.ChooseCellActivity;
import pl.fenvovex.fhome.radio.grid.EditorCellGridActivity;
import pl.fenvovex.fhome.radio.grid.EditorPanelGridActivity;
import pl.fenvovex.fhome.radio.grid.IconGridActivity;

public class NavigationUtils {

    /**
     * Opens ChooseCellActivity for a result with the grid position; its key string is the same as
     * EditorCellGridRequested.ARG_POSITION.
     */
    public static class ChooseCellRequested {
        public static String ARG_POSITION = "arg_position";

        public static int REQUEST_CODE = 1;

        public static void requestedActivity(Activity activity, int position) {
            Intent intent = new Intent(activity, ChooseCellActivity.class);
            intent.putExtra(ARG_POSITION, position);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Opens IconGridActivity in one of two modes sharing request code 2. ARG_TYPE holds the
     * IconGridType constant's name() as a string. Each mode sets only its own ids, so the panel
     * mode sends no position or cell id and the cell mode sends no panel id.
     */
    public static class ChooseIconRequested {
        public static String ARG_POS = "arg_pos";
        public static String ARG_CELL_ID = "arg_cell_id";
        public static String ARG_PANEL_ID = "arg_panel_id";
        public static String ARG_TYPE = "arg_type";

        public static final int REQUEST_CODE = 2;

        public static void requestedActivityPanelType(Activity activity, long currentPanelId) {
            Intent intent = new Intent(activity, IconGridActivity.class);
            intent.putExtra(ARG_PANEL_ID, currentPanelId);
            intent.putExtra(ARG_TYPE, IconGridActivity.IconGridType.PANEL.name());

            activity.startActivityForResult(intent, REQUEST_CODE);
        }

        public static void requestedActivityCellType(Activity activity, long cellId, int position) {
            Intent intent = new Intent(activity, IconGridActivity.class);
            intent.putExtra(ARG_POS, position);
            intent.putExtra(ARG_CELL_ID, cellId);
            intent.putExtra(ARG_TYPE, IconGridActivity.IconGridType.CELL.name());


            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Plain startActivity: no result comes back, hence no request code.
     */
    public static class EditorCellGridRequested {
        public static String ARG_POSITION = "arg_position";

        public static void requestedActivity(Activity activity, int position) {
            Intent intent = new Intent(activity, EditorCellGridActivity.class);
            intent.putExtra(ARG_POSITION, position);
            activity.startActivity(intent);
        }
    }

    public static class EditorPanelGridRequested {
        public static String ARG_LOAD_SERVER_PANELS_ON_START = "arg_load_server_panels_on_start";

        public static int REQUEST_CODE = 10;

        /**
         * This form puts no ARG_LOAD_SERVER_PANELS_ON_START extra at all; both forms use request
         * code 10.
         */
        public static void requestedActivity(Activity activity) {
            Intent intent = new Intent(activity, EditorPanelGridActivity.class);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }

        public static void requestedActivity(Activity activity, boolean loadServerPanelsOnStart) {
            Intent intent = new Intent(activity, EditorPanelGridActivity.class);
            intent.putExtra(ARG_LOAD_SERVER_PANELS_ON_START, loadServerPanelsOnStart);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }


    /**
     * ARG_URI_IMAGE is not put by requestedActivity, which launches with no extras.
     */
    public static class ChooseDefaultBackgroundRequested {
        public static String ARG_URI_IMAGE = "arg_image_uri";

        public static int REQUEST_CODE = 5;

        public static void requestedActivity(Activity activity) {
            Intent intent = new Intent(activity, BackgroundGridActivity.class);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    public static class CameraPreviewRequest {
        public static final String ARG_CONNECTION_ID = "connectionId";
        public static final String ARG_PANEL_ID = "panelId";
        public static final String ARG_CAMERA_ID = "cameraId";
        public static final String ARG_LAST_ADDRESS_TYPE = "lastAddressType";


        /**
         * Requires a current connection: a null result from getCurrentConnection would throw at
         * connection.getId() before anything is started. The connection id and its last address
         * type travel with the panel and camera ids.
         */
        public static void request(Context context, String cameraPanelId, String cameraId) {
            NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
            Intent intent = new Intent(context, CameraPreviewActivity.class);
            intent.putExtra(ARG_CONNECTION_ID, connection.getId());
            intent.putExtra(ARG_PANEL_ID, cameraPanelId);
            intent.putExtra(ARG_CAMERA_ID, cameraId);
            intent.putExtra(ARG_LAST_ADDRESS_TYPE, connection.getLastAddressType());

            context.startActivity(intent);
        }
    }

    public static class CameraStreamRequest {
        public static final String ARG_CONNECTION_ID = "connectionId";
        public static final String ARG_OBJECT_ID = "objectId";


        /**
         * cameraId is a Long, so putExtra stores it as a Serializable extra and a null id is sent
         * as null rather than failing on unboxing; the connection must still be non-null.
         */
        public static void request(Context context, Long cameraId) {
            NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
            Intent intent = new Intent(context, CameraStreamActivity.class);
            intent.putExtra(ARG_CONNECTION_ID, connection.getId());
            intent.putExtra(ARG_OBJECT_ID, cameraId);
            context.startActivity(intent);
        }
    }

}
