/*
 * Binds a text cell with a server name and an optional description; an empty or null description
 * is hidden with GONE so the name takes its space, and both texts are reset to full opacity on
 * each bind.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.models.TextGridCell;

public class ServerNameItemViewHolder extends BaseViewHolder {

    private TextView mTvText;
    private TextView mTvTextDesc;

    public ServerNameItemViewHolder(View itemView, boolean isGridSquare) {
        super(itemView, isGridSquare);
        mTvText = (TextView) itemView.findViewById(R.id.tvText);
        mTvTextDesc = (TextView) itemView.findViewById(R.id.tvTextDesc);
    }

    @Override
    public void bindData(GridModel model, int height, int mode, int position, boolean horizontal) {
        super.bindData(model, height, mode, position, horizontal);

        // The model must be a TextGridCell, or the cast throws ClassCastException.
        TextGridCell cell = (TextGridCell) model;
        String serverName = cell.getObject();
        mTvText.setText(serverName);
        mTvText.setAlpha(1f);

        if (!TextUtils.isEmpty(cell.getDescription())) {
            mTvTextDesc.setVisibility(View.VISIBLE);
            mTvTextDesc.setText(cell.getDescription());
            mTvTextDesc.setAlpha(1f);
        } else {
            mTvTextDesc.setVisibility(View.GONE);
        }
    }
}
