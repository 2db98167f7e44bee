/*
 * Works inside a Material TabLayout's view tree, treating its first child as the strip that holds
 * one view per tab, to enable or disable all tab views or to fetch one by index.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

public class TabLayoutUtils {

    /**
     * enable is a boxed Boolean, unboxed by setEnabled.
     */
    public static void enableTabs(TabLayout tabLayout, Boolean enable) {

        ViewGroup slidingTabStrip = getTabViewGroup(tabLayout);

        if (slidingTabStrip != null) {


            for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
                View child = slidingTabStrip.getChildAt(i);
                if (child != null) {
                    child.setEnabled(enable);
                }
            }
        }
    }

    public static View getTabView(TabLayout tabLayout, int position) {

        ViewGroup slidingTabStrip = getTabViewGroup(tabLayout);

        // A position at or beyond the number of tab views returns null.
        if (slidingTabStrip != null && (slidingTabStrip.getChildCount() > position)) {

            return slidingTabStrip.getChildAt(position);
        }

        return null;
    }

    private static ViewGroup getTabViewGroup(TabLayout tabLayout) {

        ViewGroup slidingTabStrip = null;

        // Returns null when the layout is null, has no children, or its first child is not a
        // ViewGroup.
        if(tabLayout != null && tabLayout.getChildCount() > 0) {
            View tabView = tabLayout.getChildAt(0);
            if (tabView != null && tabView instanceof ViewGroup) {
                slidingTabStrip = (ViewGroup) tabView;
            }
        }

        return slidingTabStrip;
    }
}
