/*
 * Binds a panel cell: sets its title, loads its icon asynchronously and paints a black background
 * whose alpha depends on mode and position. The icon name is made to end in "_1". The requested
 * name is kept in a field so that a late load callback for a recycled holder is ignored. Each bind
 * also posts a sticky PanelAlphaChangeEvent on the default EventBus when its alpha is above the
 * one already posted, so the sticky event carries the highest alpha bound so far.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenvovex.fhomeradio.common.managers.ResourcesManager;
import com.fenvovex.fhomeradio.common.utils.UserSettings;

import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.util.ThreadUtils;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.events.PanelAlphaChangeEvent;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.utils.AlphaUtils;

public class PanelItemViewHolder extends BaseViewHolder {

    private TextView mTextView;
    private ImageView mIvIcon;
    /**
     * Name of the icon last requested; the load callback compares against it to drop results for
     * an older bind.
     */
    private String mRequestedIcon;

    public PanelItemViewHolder(View itemView, boolean isGridSquare) {
        super(itemView, isGridSquare);
        mTextView = (TextView) itemView.findViewById(R.id.panelTitle);
        mIvIcon = (ImageView) itemView.findViewById(R.id.icIcon);
        // Read once per holder, in sp, from the "cellFontSize" setting; a changed setting only
        // affects holders created afterwards.
        confFontSize();
    }

    private void confFontSize() {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                UserSettings.getInstance(EditorApplication.context()).getLong("cellFontSize"));
    }

    @Override
    public void bindData(GridModel model, int height, int mode, int position, boolean horizontal) {
        super.bindData(model, height, mode, position, horizontal);

        // The model's object must be a Panel, or the cast throws ClassCastException.
        Panel mPanel = (Panel) model.getObject();
        mTextView.setText(mPanel.getName());
        String iconName = mPanel.getIcon();
        String iconResourceName = "";
        if (iconName != null && iconName.length() > 0) {
            mIvIcon.setVisibility(View.VISIBLE);
            iconResourceName = mPanel.getIcon();
            // For example "lamp" becomes "lamp_1", while "lamp_1" is left as it is.
            if (!iconResourceName.endsWith("_1")) {
                iconResourceName = mPanel.getIcon() + "_1";
            }
            final String requestedIcon = iconResourceName;
            // The image is cleared only when the icon changes, so rebinding the same icon keeps it
            // on screen while it reloads.
            if (!requestedIcon.equals(mRequestedIcon)) {
                mIvIcon.setImageDrawable(null);
            }
            mRequestedIcon = requestedIcon;
            EditorApplication.getResourcesManager().getSpecificIcon(EditorApplication.context(), iconResourceName,
                    new ResourcesManager.IconLoadListener() {
                        @Override
                        public void onLoaded(final Drawable image, String src) {
                            // The listener may be called off the main thread, so the view update
                            // is moved to the main thread.
                            ThreadUtils.executeInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped if the holder was rebound to another icon, or to
                                    // none, before this load finished.
                                    if (requestedIcon.equals(mRequestedIcon)) {
                                        mIvIcon.setImageDrawable(image);
                                    }
                                }
                            });
                        }
                    });
        } else {
            // Cleared so any pending callback fails the equals check and is dropped.
            mRequestedIcon = null;
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            mIvIcon.setVisibility(View.INVISIBLE);
        }
        setBackground(mode, position);
    }

    private void setBackground(int mode, int position) {
        float panelAlpha;
        // Position 2 always gets 50% alpha; every other position asks AlphaUtils.
        if (position == 2) {
            panelAlpha = 0.5f;
        } else {
            panelAlpha = AlphaUtils.getPanelAlpha(mode, position);
        }
        mContainer.setBackgroundColor(
                ColorUtils.setAlphaComponent(ContextCompat.getColor(EditorApplication.context(), R.color.black),
                        AlphaUtils.getIntAlphaValueFromPercent(panelAlpha)));
        PanelAlphaChangeEvent event =
                EventBus.getDefault().getStickyEvent(PanelAlphaChangeEvent.class);
        int alpha = AlphaUtils.getIntAlphaValueFromPercent(panelAlpha);
        // Posts only when no sticky event exists or it holds a lower alpha, so a lower alpha never
        // replaces a higher one.
        if (event == null || event.getAlpha() < alpha) {
            EventBus.getDefault().postSticky(new PanelAlphaChangeEvent(alpha));
        }
    }
}
