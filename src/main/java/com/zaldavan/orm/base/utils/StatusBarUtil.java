/*
 * Measures the system status bar and lays a tinted strip of that height over the top of an
 * activity's content frame.
 */
package com.zaldavan.orm.base.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class StatusBarUtil {
    private static final String TRANSLUCENT_VIEW_TAG = "orm_translucent_view";

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Reads the framework dimension by name; a platform without it yields 0.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 在状态栏位置盖一层半透明黑色，alpha 为 0 时透明
     */
    public static void addTranslucentView(Activity activity, int alpha) {
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        View view = contentView.findViewWithTag(TRANSLUCENT_VIEW_TAG);
        // The tag lets repeated calls reuse one strip instead of stacking new views.
        if (view == null) {
            view = new View(activity);
            view.setTag(TRANSLUCENT_VIEW_TAG);
            contentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getStatusBarHeight(activity)));
        }
        // Alpha runs from 0 to 255; 128 gives half-transparent black.
        view.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }
}
