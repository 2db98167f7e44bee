/*
 * Shows a cloud connection error, passed as a serializable argument, as a message in an alert
 * dialog. For two specific error codes it adds a "try again" button that asks the panel manager to
 * check the connection again, but only when that manager uses a web socket. OK only closes the
 * dialog.
 */
package pl.fenvovex.fhome.radio.grid.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenvovex.fhomeradio.common.utils.CloudErrorUtils;

import pl.minebex.websocketcloudclient.CloudError;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;

public class ConnectionCloudInfoDialog extends DialogFragment {

    private static final String TAG = ConnectionCloudInfoDialog.class.getSimpleName();
    private static final String ARG_ERROR = "arg_error";

    public static ConnectionCloudInfoDialog getInstance(CloudError error) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_ERROR, error);
        ConnectionCloudInfoDialog connectionCloudInfoDialog = new ConnectionCloudInfoDialog();
        connectionCloudInfoDialog.setArguments(bundle);
        return connectionCloudInfoDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        // Reads the arguments but keeps nothing. The error is read again below.
        confData();

        CloudError error = null;
        if (getArguments() != null) {
            error = (CloudError) getArguments().getSerializable(ARG_ERROR);
        }
        // With no error argument the builder gets no message and no buttons, so an empty dialog is
        // created.
        if (error != null) {
            builder
                    .setMessage(CloudErrorUtils.getTextForError(error));
            Log.d(TAG, "error: " + error.getStatus() );
            // The error's message text, not its status, is compared with the code names, ignoring
            // case. Any other message shows only the OK button.
            if (CloudError.Code.RESOURCE_NOT_RESPONSE.name().equalsIgnoreCase(error.getMessage()) ||
                    CloudError.Code.RESOURCE_NOT_CONNECTED.name().equalsIgnoreCase(error.getMessage())) {
                builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast to PanelManagerV3 is reached only when isWebSocket() is true.
                        // Otherwise the button just closes the dialog.
                        if(EditorApplication.getPanelManager().isWebSocket()) {
                            PanelManagerV3 panelManager = (PanelManagerV3) EditorApplication.getPanelManager();
                            panelManager.checkConnection();
                        }
                        dialog.dismiss();
                    }
                });

            }

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        }


        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        return dialog;
    }

    private void initControls(View view) {

    }

    private void confData() {
        getArguments();
    }

    public interface ChangeNameDialogListener {
        void onChangeName(String name);
    }
}
