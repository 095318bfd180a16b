/*
 * Keeps the first child of an activity's content frame sized to the visible window area. It
 * shrinks when the soft keyboard covers part of the screen and fills its parent again once the
 * keyboard closes. The constructor hooks a global-layout listener that re-runs the resize on every
 * layout pass. Callers can force a recalculation with reset, for example after a configuration
 * change.
 */
package com.zaldavan.orm.base.ui.page;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏/透明状态栏时 adjustResize 不生效：软键盘弹出时把内容高度缩到可见区域
 */
public class AndroidBug5497Workaround {
    private View childOfContent;
    /**
     * Bottom edge of the visible frame at the last resize. Setting it to 0 makes the next
     * comparison differ, so the height is recomputed.
     */
    private int usableHeightPrevious;

    public AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        if (childOfContent != null) {
            childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    resizeChildOfContent(false);
                }
            });
        }
    }

    /**
     * 重新计算内容高度，reset 为 true 时（如屏幕旋转后）不论可见高度是否变化都重算
     */
    public void resizeChildOfContent(boolean reset) {
        if (childOfContent == null) {
            return;
        }
        if (reset) {
            usableHeightPrevious = 0;
        }
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        if (usableHeightNow != usableHeightPrevious) {
            int heightSansKeyboard = childOfContent.getRootView().getHeight();
            int heightDifference = heightSansKeyboard - usableHeightNow;
            ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
            // The keyboard counts as open only when it hides more than a quarter of the root
            // height. With a root of 2000 and a visible bottom of 1200, the difference of 800
            // exceeds 500, so the height becomes 1200. With a bottom of 1950, the difference of 50
            // restores MATCH_PARENT.
            if (heightDifference > heightSansKeyboard / 4) {
                params.height = heightSansKeyboard - heightDifference;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
