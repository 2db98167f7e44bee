/*
 * Asks the user for a new name in an alert dialog that starts with the old name selected and the
 * keyboard open. OK passes the text to an optional listener, after cutting it to an optional
 * maximum length and showing a snackbar when it was too long. Cancel only closes the dialog. Name
 * and title travel in the fragment arguments. The listener and maximum length are plain fields,
 * set by the caller after getInstance.
 */
package pl.fenvovex.fhome.radio.grid.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.utils.TextUtils;
import com.google.android.material.snackbar.Snackbar;

import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.fenvovex.fhome.radio.grid.R;

public class ChangeNameDialog extends DialogFragment {

    private static final String TAG = "ChangeNameDialog";
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_TITLE = "arg_title";

    private EditText mEtName;

    /**
     * A plain field rather than an argument, so it is not kept when the system re-creates the
     * fragment and must be set again.
     */
    private ChangeNameDialogListener mChangeNameDialogListener;
    /**
     * Null means no limit. Set through setEditTextMaxLength.
     */
    private Integer maxLenght;
    public static ChangeNameDialog getInstance(String name, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_NAME, name);
        bundle.putString(ARG_TITLE, title);
        ChangeNameDialog changeNameDialog = new ChangeNameDialog();
        changeNameDialog.setArguments(bundle);
        return changeNameDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view has to exist before confData runs, because confData writes into the EditText
        // that initControls looks up.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_change_name, null);

        initControls(view);
        confData();

        builder.setView(view);
        builder
                .setTitle(getArguments().getString(ARG_TITLE))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mChangeNameDialogListener != null) {
                            // The check and the cut happen only when a listener is set. Without
                            // one, OK just closes the dialog. The cut text is put back into the
                            // field, so the listener gets the shortened name.
                            if (maxLenght!= null && mEtName.getText().length()> maxLenght) {
                                mEtName.setText(TextUtils.ellipsize(mEtName.getText().toString(), maxLenght)); // nazwa skracana do maksymalnej dlugosci

                                Context context = CommonApplication.context();
                                SnackbarWrapper.make(getActivity(), context.getString(R.string.dialog_change_name_text_truncated), Snackbar.LENGTH_SHORT)
                                        .show();
                            }

                            mChangeNameDialogListener.onChangeName(mEtName.getText().toString());
                        }
                        dialog.dismiss();
                    }
                });

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Asks for the soft keyboard as soon as the dialog window shows, so the user can type into
        // the selected name right away.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    private void initControls(View view) {
        mEtName = (EditText) view.findViewById(R.id.etAlias);

    }

    /**
     * Sets the max length of the name.
     * @param lenght maksymalna dlugosc znakow
     */
    public void setEditTextMaxLength(int lenght)
    {
        maxLenght = lenght;
    }

    private void confData() {

        if (getArguments() != null) {
            mEtName.setText(getArguments().getString(ARG_NAME));
            // Selects the whole name, so the first key pressed replaces it and the user does not
            // need to clear it.
            mEtName.setSelection(0, mEtName.getText().length()); // Selections for the name
        }
    }

    public void setChangeNameDialogListener(ChangeNameDialogListener mChangeNameDialogListener) {
        this.mChangeNameDialogListener = mChangeNameDialogListener;
    }

    public interface ChangeNameDialogListener {
        void onChangeName(String name);
    }
}
