/*
 * A centred text view that follows PtrFrameLayout's pull events and shows one of four strings. The
 * footer flag lets the same class serve as the load-more footer: it compares itself with
 * frame.isFooterActive, so only the side being pulled changes its text.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.pulltorefresh.indicator.PtrIndicator;

/**
 * 默认头部: 以文字显示下拉、释放、刷新中、刷新完成
 */
public class PtrClassicDefaultHeader extends TextView implements PtrUIHandler {

    private final boolean footer;
    // 依次为: 拉动, 释放, 加载中, 完成
    private final int[] texts;

    public PtrClassicDefaultHeader(Context context) {
        this(context, false, new int[]{R.string.orm_ptr_pull_down, R.string.orm_ptr_release_to_refresh,
                R.string.orm_ptr_refreshing, R.string.orm_ptr_refresh_complete});
    }

    PtrClassicDefaultHeader(Context context, boolean footer, int[] texts) {
        super(context);
        this.footer = footer;
        this.texts = texts;
        // 16dp of vertical padding converted to pixels; at density 2.0 that is 32px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        setGravity(Gravity.CENTER);
        setText(texts[0]);
    }

    private boolean isMine(PtrFrameLayout frame) {
        return frame.isFooterActive() == footer;
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Reset does not check the side, so the header and the footer both return to their first
        // text.
        setText(texts[0]);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        if (isMine(frame)) {
            setText(texts[0]);
        }
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        if (isMine(frame)) {
            setText(texts[2]);
        }
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        if (isMine(frame)) {
            setText(texts[3]);
        }
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        if (isMine(frame) && isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            // While the finger is down in the prepare state, the text flips at the refresh offset:
            // with an offset of 60, position 40 shows the pull text and position 70 shows the
            // release text.
            setText(indicator.getCurrentPos() < indicator.getOffsetToRefresh() ? texts[0] : texts[1]);
        }
    }
}
