/*
 * Edits a cell's value with a seek bar whose positions are whole steps from the cell's minimum. A
 * cell with no range or step uses 0 to 10 in steps of 1. setCellData must run before the dialog is
 * created, and it always leaves a status to write into. bindData sizes the seek bar and sets its
 * position from the stored value. The change listener maps each position back to a value, stores
 * and shows it, and passes only user drags to ValueDialog for debounced sending. OK reports the
 * close and dismisses.
 */
package pl.fenvovex.fhome.radio.grid.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.utils.Utils;

public class ValueSliderDialog extends ValueDialog {
    private static final String TAG = ValueDialog.class.getSimpleName();

    // The range and step of a cell that has none: 0 to 10 with step 1 give 10 positions.
    private static final double DEFAULT_MAXIMUM = 10.0d;
    private static final double DEFAULT_MINIMUM = 0.0d;
    private static final double DEFAULT_STEP = 1.0d;

    private TextView mTvTitle;
    private TextView mTvValue;
    private SeekBar mSeekBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_value_slider, null);

        initControls(view);
        initEvents();

        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyClosed();
                dismiss();
            }
        });

        bindData(mCell);

        return builder.create();
    }

    private void initControls(View view) {
        mSeekBar = (SeekBar) view.findViewById(R.id.dialogValueSliderSeekBar);
        mTvTitle = (TextView) view.findViewById(R.id.dialogValueSliderTitle);
        mTvValue = (TextView) view.findViewById(R.id.dialogValueSliderValue);
    }

    private void initEvents() {
        mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mCell == null) {
                Log.d(TAG, "onProgressChanged - mCell is null");
                return;
            }

            try {
                // Each bound or step the cell lacks falls back to the defaults above.
                double max = decodeOr(mCell.getMaximum(), DEFAULT_MAXIMUM);
                double min = decodeOr(mCell.getMinimum(), DEFAULT_MINIMUM);
                double step = decodeOr(mCell.getStep(), DEFAULT_STEP);

                // Maps position to value: position 11 with step 0.5 and minimum 15 gives 11 × 0.5
                // + 15 = 20.5. The clamp only matters for a negative step, and pins the value at
                // the minimum.
                double actualValue = progress * step;
                if (actualValue < 0) {
                    actualValue = 0;
                }
                actualValue += min;

                Log.d(TAG, "onProgressChanged(), step: " + step + ", min: " + min + ", max: " + max + " actualValue: " + actualValue + "/" + progress);

                // Only fractional steps are rounded to one decimal; whole steps keep the exact
                // product.
                if (step < 1.0) {
                    actualValue = (double) Math.round(actualValue * 10) / 10;
                }

                // The status is non-null here, because setCellData creates one when the panel
                // manager has none.
                String v2 = Utils.encodeCellValue(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), actualValue, mCell.getPreset(), mCell.getTypeNumber());
                int vv = Utils.encodeCellValueInt(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), actualValue, mCell.getPreset(), mCell.getTypeNumber());
                mCellStatusStatus.setDisplayValue(v2);

                mTvValue.setText(String.valueOf(actualValue));
                mTvValue.setText(Utils.decodeCellValueWithSign(vv, mCell.getTypeNumber()));

                // Only drags notify. Calls made while binding pass false, so opening the dialog
                // writes the status and text but sends nothing. The action time is updated either
                // way.
                if (fromUser) {
                    notifyValueChanged();

                }
                updateActionTime();
            } catch (Exception e) {
                // Any failure while decoding or encoding is logged and swallowed, so a bad
                // position does not end the dialog.
                Log.e(TAG, "error onProgressChanged", e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Requires a non-null cell. When the panel manager has no status, a new one with the cell's
     * display type is created, so the listener always has a status to write to.
     */
    public void setCellData(Cell cell) {
        mCell = cell;

        mCellStatusStatus = EditorApplication.getPanelManager().getStatus(String.valueOf(mCell.getObjectId()));

        if (mCellStatusStatus == null) {
            mCellStatusStatus = new CellStatus();
            mCellStatusStatus.setDisplayType(mCell.getDisplayType());
        }
    }


    private void bindData(Cell cell) {
        if (cell == null) {
            Log.d(TAG, "bindData - mCell is null");
            return;
        }

        // The name must be non-null; an empty name keeps the layout's title.
        if (cell.getName().length() > 0) {
            mTvTitle.setText(cell.getName());
        }

        Double currentValue = null;
        if (mCellStatusStatus != null) {
            currentValue = Utils.decodeCellValueToDouble(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), mCell.getTypeNumber());
        }

        double max = decodeOr(cell.getMaximum(), DEFAULT_MAXIMUM);
        double min = decodeOr(cell.getMinimum(), DEFAULT_MINIMUM);
        double step = decodeOr(cell.getStep(), DEFAULT_STEP);

        // values scaled by 10 for the seek bar positions
        double minScaled = min * 10;
        double maxScaled = max * 10;
        double stepScaled = step * 10;

        // Positions count whole steps between the bounds after scaling by ten. The defaults give
        // (100 − 0) / 10 = 10. Min 15, max 30 and step 0.5 give (300 − 150) / 5 = 30. The cast
        // truncates any partial last step.
        int seekBarMax = (int) ((maxScaled - minScaled) / stepScaled);
        Log.d(TAG, "bindData(), step: " + step + ", min: " + min + ", max: " + max + " , " + ((currentValue != null ? currentValue : "null")) + "/" + seekBarMax);

        // setMax comes before setProgress so the position is not clamped to the seek bar's earlier
        // maximum.
        mSeekBar.setMax(seekBarMax);
        if (currentValue != null) {
            // Inverse of the listener's mapping: value 20.5 with min 15 and step 0.5 gives (205 −
            // 150) / 5 = 11. A value between positions truncates to the lower one.
            mSeekBar.setProgress((int) (((currentValue * 10) - minScaled) / stepScaled));
        } else {
            mSeekBar.setProgress(0);
        }
        // setProgress fires the listener only when the position changes. A position of 0 may leave
        // the seek bar unchanged, so the listener is called directly to fill in the text and
        // status.
        if (mSeekBar.getProgress() == 0) {
            onSeekBarChangeListener.onProgressChanged(mSeekBar, 0, false);
        }
    }

    /**
     * A field the cell has no value for, or whose value decodes to no known type, takes the
     * default.
     */
    private double decodeOr(Integer value, double defaultValue) {
        // Both the value and the type number are checked for null before decoding.
        Double decoded = value == null || mCell.getTypeNumber() == null ? null : Utils.decodeCellValueToDouble(value, mCell.getTypeNumber());
        return decoded != null ? decoded : defaultValue;
    }
}
