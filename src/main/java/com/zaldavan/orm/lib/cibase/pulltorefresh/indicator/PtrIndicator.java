/*
 * Tracks a drag for the pull layout: onPressDown marks touch and the start point, each onMove
 * turns the step since the last point into a damped offset that is read with getOffsetY, and
 * onRelease ends touch. The position changes only through moveTo.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh.indicator;

/**
 * 下拉(上拉)距离的计算: 位置为内容被拉离原位的距离，头部与尾部都用正值
 */
public class PtrIndicator {

    // 拖动阻力系数
    private float resistance = 1.7f;
    // 达到刷新所需距离与头部高度之比
    private float ratioOfHeaderHeightToRefresh = 1.2f;
    private int headerHeight = 0;
    private int currentPos = 0;
    private float offsetY;
    private float lastX;
    private float lastY;
    private boolean underTouch = false;

    public void onPressDown(float x, float y) {
        underTouch = true;
        lastX = x;
        lastY = y;
    }

    public final void onMove(float x, float y) {
        // Deltas run from the previous event, not from the press point: y going from 300 to 317
        // gives 17, which is stored as 17 / 1.7 = 10.
        updatePos(x, y, x - lastX, y - lastY);
        lastX = x;
        lastY = y;
    }

    protected void updatePos(float x, float y, float offsetX, float offsetY) {
        setCurrentPos(offsetX, offsetY / resistance);
    }

    /**
     * 记下本次移动要移动的距离，由PtrFrameLayout取走
     */
    protected void setCurrentPos(float offsetX, float offsetY) {
        this.offsetY = offsetY;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void onRelease() {
        underTouch = false;
    }

    public void onUIRefreshPrepare() {
    }

    public boolean isUnderTouch() {
        return underTouch;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public void moveTo(int pos) {
        currentPos = pos;
    }

    public void setHeaderHeight(int height) {
        headerHeight = height;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * Truncates the result: a header height of 100 gives 120, and an unset height gives 0.
     */
    public int getOffsetToRefresh() {
        return (int) (headerHeight * ratioOfHeaderHeightToRefresh);
    }
}
