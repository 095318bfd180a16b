/*
 * Default pull-down check: true only when the content cannot scroll further up.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh;

import android.view.View;

public class PtrDefaultHandler {

    /**
     * 内容已滚到顶部时才可下拉
     */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return !content.canScrollVertically(-1);
    }
}
