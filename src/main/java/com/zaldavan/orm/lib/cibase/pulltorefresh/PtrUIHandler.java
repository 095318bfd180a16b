/*
 * Hooks that let a header or footer view follow a PtrFrameLayout through its reset, prepare, begin
 * and complete stages, and through position changes.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh;

import com.zaldavan.orm.lib.cibase.pulltorefresh.indicator.PtrIndicator;

/**
 * 头部/尾部视图随刷新状态变化
 */
public interface PtrUIHandler {

    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator);
}
