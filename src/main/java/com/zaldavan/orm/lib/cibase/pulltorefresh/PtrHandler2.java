/*
 * Callbacks a pull-to-refresh layout uses to ask whether refresh or load-more may start, and to
 * announce that each has begun.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh;

import android.view.View;

/**
 * 下拉刷新与上拉加载更多的回调
 */
public interface PtrHandler2 {

    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer);

    void onRefreshBegin(PtrFrameLayout frame);

    void onLoadMoreBegin(PtrFrameLayout frame);
}
