/*
 * Sets a cell to one of two encoded values with a pair of toggle buttons. A tap stores the choice
 * in the cell's status and marks the matching toggle. It then hands the change to ValueDialog for
 * debounced sending, reports the close and dismisses, so each dialog takes one choice. setCellData
 * must run before the dialog is created.
 */
package pl.fenvovex.fhome.radio.grid.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.utils.Utils;

public class ValueYesNoDialog extends ValueDialog {
    private final String TAG = ValueYesNoDialog.class.getSimpleName();

    private TextView mTvTitle;
    private ToggleButton mBtnYes;
    private ToggleButton mBtnNo;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_value_yes_no, null);

        initControls(view);
        initEvents();

        builder.setView(view);

        // Only the title comes from the cell.
        bindData(mCell);

        return builder.create();
    }

    private void initControls(View view) {
        mTvTitle = (TextView) view.findViewById(R.id.dialogValueTitle);
        mBtnYes = (ToggleButton) view.findViewById(R.id.dialogValueButtonYes);
        mBtnNo = (ToggleButton) view.findViewById(R.id.dialogValueButtonNo);
    }

    private void initEvents() {
        mBtnNo.setOnClickListener(onClickListener);
        mBtnYes.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without cell data (setCellData not called) clicks are ignored.
            if (mCell == null || mCellStatusStatus == null) {
                Log.d(TAG, "onClick - mCell is null");
                return;
            }

            String v2;
            // Yes stores the encoded value 1.0 and No stores 2.0. Both toggles are set by hand so
            // exactly one shows as checked.
            if (v.getId() == R.id.dialogValueButtonYes) {
                v2 = Utils.encodeCellValue(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), 1.0, mCell.getPreset(), mCell.getTypeNumber());
                mCellStatusStatus.setDisplayValue(v2);
                mBtnYes.setChecked(true);
                mBtnNo.setChecked(false);
                notifyValueChanged();
                updateActionTime();
            } else if (v.getId() == R.id.dialogValueButtonNo) {
                v2 = Utils.encodeCellValue(Utils.getIntegerValue(mCellStatusStatus.getDisplayValue()), 2.0, mCell.getPreset(), mCell.getTypeNumber());
                mCellStatusStatus.setDisplayValue(v2);
                mBtnNo.setChecked(true);
                mBtnYes.setChecked(false);
                notifyValueChanged();
                updateActionTime();

            }
            // Runs for both buttons. On LAN the value change is still waiting out its 300 ms
            // delay, so the close reaches the listener first, and the pending send still fires
            // after dismissal.
            notifyClosed();
            dismiss();
        }
    };

    /**
     * Requires a non-null cell. When the panel manager has no status yet, a new one of the cell's
     * display type is used, as ValueSliderDialog does.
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

        if (mCellStatusStatus == null) {
            return;
        }

    }
}
