/*
 * Base view holder for draggable grid items. It sizes each item to one column unit high and the
 * cell's column count wide. It shows the selection checkbox only in edit mode and clears margins
 * of empty cells in read-only mode. The item layout must contain a view with id container, and the
 * checkbox is optional.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.models.GridModel;

public class BaseViewHolder extends AbstractDraggableItemViewHolder {
    private final String TAG = BaseViewHolder.class.getSimpleName();

    public boolean mInitialized;
    private CheckBox mCheckBox;
    protected View mContainer;
    protected boolean mCanEdit;

    public BaseViewHolder(View itemView, boolean canEdit) {
        super(itemView);
        mCanEdit = canEdit;
        mContainer = itemView.findViewById(R.id.container);

        // Fails at construction time so that a layout without a container view is caught right
        // away instead of at bind time.
        if (mContainer == null) {
            throw new RuntimeException("ViewHolder must have Root name container");
        }

        // May be null. Every later use of mCheckBox checks for that.
        mCheckBox = itemView.findViewById(R.id.checkboxSelectable);
    }

    public void bindData(final GridModel cellInfo, int columnSize, int section, int position, boolean canEdit) {
        // Using the columnSize information for adapting the height.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // For example, columnSize 120 and getSizeW() 2 give a 120 by 240 item. The params are only
        // set again when they differ, so an unchanged size does not trigger a new layout.
        if (layoutParams.height != columnSize || layoutParams.width != columnSize * cellInfo.getSizeW()) {
            layoutParams.height = columnSize;
            layoutParams.width = columnSize * cellInfo.getSizeW();
            itemView.setLayoutParams(layoutParams);
        }

        if ((mContainer.getRootView()) instanceof RelativeLayout) {
            // empty cells in read-only mode get no margins
            if (!canEdit && cellInfo.getViewType() == GridModel.ViewType.EMPTY) {

                // The cast requires the root's params to come from StaggeredGridLayoutManager, or
                // a ClassCastException is thrown.
                final StaggeredGridLayoutManager.LayoutParams p =
                        (StaggeredGridLayoutManager.LayoutParams) mContainer.getRootView().getLayoutParams();

                p.leftMargin = 0;
                p.rightMargin = 0;
                p.bottomMargin = 0;
                p.topMargin = 0;

                mContainer.getRootView().setLayoutParams(p);
            }
        }

        // The canEdit passed at bind time replaces the value given to the constructor.
        mCanEdit = canEdit;
        if (mCheckBox != null) {
            if (mCanEdit) {
                mCheckBox.setVisibility(View.VISIBLE);
            } else {
                mCheckBox.setVisibility(View.GONE);
            }
        }

        // Only CELL and PANEL items show a selection state. checkSelected may hide the checkbox
        // again when the selection is null.
        if (cellInfo.getViewType() == GridModel.ViewType.CELL || cellInfo.getViewType() == GridModel.ViewType.PANEL) {
            Log.d(TAG, String.format("bindData(), is cell or panel. canEdit: %s isSelected: %s, checkBox: %s", mCanEdit, cellInfo.isSelected(), mCheckBox));
            if (mCheckBox != null && mCheckBox.getVisibility() == View.VISIBLE) {
                checkSelected(cellInfo.isSelected());
            }
        }

    }

    /**
     * A null selection hides the checkbox and unchecks it. A non-null one shows it and mirrors the
     * value.
     */
    private void checkSelected(Boolean isSelected) {
        mCheckBox.setVisibility(isSelected != null ? View.VISIBLE : View.GONE);

        if (isSelected != null) {
            Log.d(TAG, String.format("checkSelected(), isSelected: %s", isSelected));
            mCheckBox.setChecked(isSelected);
        } else {
            mCheckBox.setChecked(false);
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setInitialized(boolean mInitialized) {
        this.mInitialized = mInitialized;
    }


    /**
     * Empty hooks for subclasses to override.
     */
    public void onDispose() {
    }

    public void update(Object data, int position) {
    }
}
