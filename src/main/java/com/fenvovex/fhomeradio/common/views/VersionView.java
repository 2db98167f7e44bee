/*
 * A RelativeLayout that inflates the view_version layout into itself and fills its tvVersion text
 * with the app's own version name and code, read from the package manager.
 */
package com.fenvovex.fhomeradio.common.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovex.fhomeradio.common.R;

public class VersionView extends RelativeLayout {

    private TextView mTvVer;

    public VersionView(final Context context) {
        super(context);
        this.init();
    }

    public VersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public VersionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * Inflating with attachToRoot true adds the layout's children to this view, so findViews must
     * run after it for tvVersion to be found.
     */
    private void init() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_version, this, true);

        this.findViews();
        this.bindData();
    }

    private void findViews() {
        this.mTvVer = (TextView) this.findViewById(R.id.tvVersion);
    }

    private void bindData() {
        PackageInfo pInfo;
        try {
            pInfo = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            // For version name 1.2 and code 34, this shows "v. 1.2 (build 34)".
            this.mTvVer.setText("v. " + versionName + " (build " + versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
