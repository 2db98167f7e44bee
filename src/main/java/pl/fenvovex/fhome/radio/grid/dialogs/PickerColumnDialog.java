/*
 * Lets the user choose a grid column count on a vertical number wheel. Its range comes from the
 * min and max integer resources. The wheel can start at a given count, and the dialog can be made
 * one that can't be cancelled. OK reads the value shown under the wheel's selection and passes it
 * to an optional listener. Each getInstance overload fills in a different set of arguments, and
 * the missing ones fall back to defaults when read.
 */
package pl.fenvovex.fhome.radio.grid.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import pl.fenvovex.fhome.radio.grid.R;

public class PickerColumnDialog extends DialogFragment {

    private static final String TAG = PickerColumnDialog.class.getSimpleName();
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_CANCELABLE = "arg_cancelable";
    private static final String ARG_COLUMN_COUNT = "arg_column_count";

    private WheelVerticalView mWheelVerticalView;
    private PickerColumnDialogListener mPickerColumnDialogListener;
    private NumericWheelAdapter mNumericWheelAdapter;

    /**
     * Keeps the default cancel behaviour and starts the wheel on the given count.
     */
    public static PickerColumnDialog getInstance(String name, int columnCount) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_NAME, name);
        bundle.putInt(ARG_COLUMN_COUNT, columnCount);
        PickerColumnDialog pickerColumnDialog = new PickerColumnDialog();
        pickerColumnDialog.setArguments(bundle);
        return pickerColumnDialog;
    }

    /**
     * With cancelable false the Cancel button is left out and back or outside taps do not close
     * the dialog.
     */
    public static PickerColumnDialog getInstance(String name, boolean cancelable) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_NAME, name);
        bundle.putBoolean(ARG_CANCELABLE, cancelable);
        PickerColumnDialog pickerColumnDialog = new PickerColumnDialog();
        pickerColumnDialog.setArguments(bundle);
        return pickerColumnDialog;
    }
    /**
     * Uses all defaults: cancelable, with the wheel at its first item.
     */
    public static PickerColumnDialog getInstance(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_NAME, name);
        PickerColumnDialog pickerColumnDialog = new PickerColumnDialog();
        pickerColumnDialog.setArguments(bundle);
        return pickerColumnDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_column_picker, null);

        // Both confViews and confData must run before the builder finishes, because the OK handler
        // reads the wheel and adapter they set up.
        confViews(view);
        confData();

        builder.setView(view);
        builder
                .setTitle(R.string.add_panel_choose_column_count_title);
        if (getArguments() != null) {
            builder.setMessage(getArguments().getString(ARG_NAME));
        }

        // A missing key defaults to true, so only the boolean overload can turn cancelling off.
        boolean cancelable = getArguments().getBoolean(ARG_CANCELABLE, true);
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setCancelable(false);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (mPickerColumnDialogListener != null) {
                        // The number is parsed from the adapter's label at the current index. That
                        // gives the column count itself rather than the index. For example, if the
                        // minimum were 2, index 0 would give 2.
                        Integer column = Integer.valueOf(mNumericWheelAdapter.getItemText(mWheelVerticalView.getCurrentItem()).toString());
                        mPickerColumnDialogListener.onChooseColumn(column);
                    }

            }
        });

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    private void confViews(View view) {
        mWheelVerticalView = (WheelVerticalView) view.findViewById(R.id.dialogColumnPicker);
    }

    private void confData() {
        mWheelVerticalView.setVisibleItems(3 );
        mNumericWheelAdapter = new NumericWheelAdapter(getContext());
        mNumericWheelAdapter.setMaxValue(getResources().getInteger(R.integer.grid_column_max));
        mNumericWheelAdapter.setMinValue(getResources().getInteger(R.integer.grid_column_min));


        mNumericWheelAdapter.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        mWheelVerticalView.setViewAdapter(mNumericWheelAdapter);

        // Minus one marks "no starting count", and the wheel stays at its first item. Only
        // positive counts move it.
        int columnCount = getArguments().getInt(ARG_COLUMN_COUNT, -1);
        if (columnCount > 0) {
            // Wheel indexes start at the minimum value. For example, with a minimum of 2, a count
            // of 5 selects index 3.
            mWheelVerticalView.setCurrentItem(columnCount - getResources().getInteger(R.integer.grid_column_min));
        }

    }

    public void setPickerColumnDialogListener(PickerColumnDialogListener mPickerColumnDialogListener) {
        // A plain field that is not kept in the arguments, so a re-created fragment has no
        // listener until it is set again.
        this.mPickerColumnDialogListener = mPickerColumnDialogListener;
    }

    public interface PickerColumnDialogListener {
        void onChooseColumn(int column);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog whenever the fragment pauses. It therefore does not survive going to
        // the background, and the state-loss variant does not throw if the state has already been
        // saved.
        this.dismissAllowingStateLoss();
    }
}
