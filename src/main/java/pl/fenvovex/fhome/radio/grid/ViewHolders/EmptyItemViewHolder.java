/*
 * Binds a grid slot that holds no cell. A slot marked empty for the panel gets a black background
 * with a panel-dependent alpha, and the placeholder icon shows only in edit mode on slots not
 * marked that way.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.utils.AlphaUtils;

public class EmptyItemViewHolder extends BaseViewHolder {

    private ImageView mIvIcon;
    private boolean isEmptyForPanel = false;
    public EmptyItemViewHolder(View itemView, boolean canEdit, boolean emptyForPanel) {
        super(itemView, canEdit);
        mIvIcon = itemView.findViewById(R.id.cellEmptyIcon);
        this.isEmptyForPanel = emptyForPanel;
    }

    @Override
    public void bindData(GridModel gridModel, int pHeight, int cellWidth, int pannelOrientation, boolean isLandscape) {
        super.bindData(gridModel, pHeight, cellWidth, pannelOrientation, isLandscape);
        if(isEmptyForPanel) {
            // Orientation 2 always uses half opacity; other orientations take the alpha from the
            // width and orientation, and the result becomes the alpha byte of the black
            // background.
            float panelAlpha =  pannelOrientation == 2 ? 0.5f : AlphaUtils.getPanelAlpha(cellWidth, pannelOrientation);
            mContainer.setBackgroundColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(EditorApplication.context(), R.color.black),
                    AlphaUtils.getIntAlphaValueFromPercent(panelAlpha)));
        }
        mIvIcon.setVisibility(mCanEdit && !isEmptyForPanel ? View.VISIBLE : View.GONE);
    }


}
