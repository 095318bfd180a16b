/*
 * Adds the pull-up check: true only when the content cannot scroll further down, so loading more
 * starts at the end of the content.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh;

import android.view.View;

public class PtrDefaultHandler2 extends PtrDefaultHandler {

    /**
     * 内容已滚到底部时才可上拉
     */
    public static boolean checkContentCanBePulledUp(PtrFrameLayout frame, View content, View footer) {
        return !content.canScrollVertically(1);
    }
}
