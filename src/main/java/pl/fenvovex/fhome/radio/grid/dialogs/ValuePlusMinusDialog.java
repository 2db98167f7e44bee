/*
 * Shows a cell's value with plus and minus buttons and an OK button. setCellData must be called
 * before the dialog is created: it loads the cell's status from the panel manager, and
 * onCreateDialog then shows the name and the signed value. Each tap moves the value one step
 * within the cell's minimum and maximum and rounds it to one decimal. It then writes the value
 * into the status, refreshes the text, and hands the change to ValueDialog for debounced sending.
 * OK reports the close and dismisses.
 */
package pl.fenvovex.fhome.radio.grid.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.utils.Utils;

public class ValuePlusMinusDialog extends ValueDialog {
    private static final String TAG = ValuePlusMinusDialog.class.getSimpleName();

    private TextView mTvTitle;
    private TextView mTvValue;
    private Button mPlus;
    private Button mMinus;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_value_plus_minus, null);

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

        // Must run after initControls, since it writes into the text views. It reads mCell, so
        // setCellData has to have been called first.
        bindData(mCell);

        return builder.create();
    }

    private void initControls(View view) {
        mTvTitle = (TextView) view.findViewById(R.id.dialogValueTitle);
        mTvValue = (TextView) view.findViewById(R.id.dialogValue);
        mPlus = (Button) view.findViewById(R.id.dialogPlus);
        mMinus = (Button) view.findViewById(R.id.dialogMinus);
    }

    private void initEvents() {
        mMinus.setOnClickListener(onClickListener);
        mPlus.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A dialog shown without setCellData ignores taps.
            if (mCell == null) {
                Log.d(TAG, "onClick - mCell is null");
                return;
            }

            double max = Utils.decodeCellValueToDouble(mCell.getMaximum(), mCell.getTypeNumber());
            double min = Utils.decodeCellValueToDouble(mCell.getMinimum(), mCell.getTypeNumber());
            // Unboxed on the next line, so the cell must have a step set.
            Integer step1 = mCell.getStep();
            double step = Utils.decodeCellValueToDouble(step1.intValue(), mCell.getTypeNumber().longValue());

            // Rounds the step to one decimal: a decoded step of 0.25 gives round(2.5) = 3, and 3 /
            // 10 = 0.3.
            step = (double) Math.round(step * 10) / 10;

            Log.d(TAG, "onClick(), step: " + step);

            if (v.getId() == R.id.dialogPlus) {
                double value = Utils.getDoubleValue(mCellStatusStatus.getDisplayValue(), mCell.getTypeNumber());

                // The step is added only below the maximum, then the result is clamped. Value
                // 21.8, step 0.5 and max 22 give 22.3, clamped to 22.0. At the maximum the value
                // stays put but is still re-encoded and sent.
                if (value < max) {
                    value += step;
                }

                if (value > max) {
                    value = max;
                }

                // Removes floating drift from the addition, so 0.1 + 0.2 = 0.30000000000000004
                // becomes 0.3.
                value = (double) Math.round(value * 10) / 10;

                //update status
                String v2 = Utils.encodeCellValue(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), value, mCell.getPreset(), mCell.getTypeNumber());
                // The same value is encoded twice: the string form is stored in the status, and
                // the integer form feeds the signed display text.
                int vv = Utils.encodeCellValueInt(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), value, mCell.getPreset(), mCell.getTypeNumber());
                mCellStatusStatus.setDisplayValue(v2);
                //update text value
                mTvValue.setText(Utils.decodeCellValueWithSign(vv, mCell.getTypeNumber()));
                notifyValueChanged();
                updateActionTime();

            } else if (v.getId() == R.id.dialogMinus) {
                double value = Utils.getDoubleValue(mCellStatusStatus.getDisplayValue(), mCell.getTypeNumber());

                // Mirrors the plus branch. With value 5.2, step 0.5 and min 5, the result is 4.7,
                // raised back to 5.0.
                if (value > min) {
                    value -= step;
                }

                if (value < min) {
                    value = min;
                }

                value = (double) Math.round(value * 10) / 10;

                String v2 = Utils.encodeCellValue(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), value, mCell.getPreset(), mCell.getTypeNumber());
                int vv = Utils.encodeCellValueInt(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), value, mCell.getPreset(), mCell.getTypeNumber());
                mCellStatusStatus.setDisplayValue(v2);

                mTvValue.setText(Utils.decodeCellValueWithSign(vv, mCell.getTypeNumber()));
                notifyValueChanged();
                updateActionTime();
            }
        }
    };

    /**
     * Returns true only when the cell is non-null and the panel manager has a status for its
     * object id. Otherwise bindData leaves the dialog blank (no cell) or dismisses it (no status).
     */
    public boolean setCellData(Cell cell) {
        mCell = cell;

        mCellStatusStatus = mCell != null ? EditorApplication.getPanelManager().getStatus(String.valueOf(mCell.getObjectId())) : null;
        return mCell != null && mCellStatusStatus != null;
    }

    private void bindData(Cell cell) {
        if (cell == null) {
            Log.d(TAG, "onClick - mCell is null");
            return;
        }

        // The name must be non-null; an empty name keeps the layout's title.
        if (cell.getName().length() > 0) {
            mTvTitle.setText(cell.getName());
        }

        if (mCellStatusStatus == null) {
            // Without a status there is no value to show, so the dialog closes itself.
            dismiss();
            return;
        }

        // Re-encodes the stored value before decoding it with its sign, the same path the buttons
        // take, so the first text matches later updates.
        double displayValue = Utils.getDoubleValue(mCellStatusStatus.getDisplayValue(), mCell.getTypeNumber());
        int vv = Utils.encodeCellValueInt(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), displayValue, mCell.getPreset(), mCell.getTypeNumber());
        mTvValue.setText(Utils.decodeCellValueWithSign(vv, mCell.getTypeNumber()));
    }
}
