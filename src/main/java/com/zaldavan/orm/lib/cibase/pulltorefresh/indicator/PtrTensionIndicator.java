/*
 * Turns finger travel since press-down into a damped header offset. The drag is halved and the
 * pull grows linearly up to an effective header height of four fifths of the real one. Past that
 * it gains only a small capped bonus. onPressDown records the start point and offset that
 * updatePos builds on, while onRelease and onUIRefreshPrepare store an offset and ratio that
 * computeScrollRatio scales once touch ends.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh.indicator;

public class PtrTensionIndicator extends PtrIndicator {

    // 拖动阻力系数
    private float resistance = 0.5f;
    // 有效头部高度(头部高度的4/5)
    private float headerHeight = 0.0f;
    // 当前下拉比例
    private float heightRatio;
    private int savedOffset;
    private float savedRatio = -1;
    // 按下时的Y坐标
    private float startPos;
    // 按下时的当前偏移
    private float baseOffset;

    @Override
    protected void updatePos(float x, float y, float offsetX, float offsetY) {
        // Drags above the press point fall back to the parent's handling.
        if (y < startPos) {
            super.updatePos(x, y, offsetX, offsetY);
            return;
        }
        // 获取偏移量
        float offset = (y - startPos) * resistance + baseOffset;
        float currentRatio = offset / headerHeight;
        if (currentRatio < 0) {
            setCurrentPos(offsetX, 0);
            return;
        }
        heightRatio = currentRatio;
        float radio = Math.abs(currentRatio);
        float h1 = Math.min(1f, radio);
        float diff = offset - headerHeight;
        diff = Math.min(headerHeight * 2, diff);
        float h2 = Math.max(0, diff / headerHeight);
        h2 = h2 / 4;
        h2 = (float)(h2 - Math.pow(h2, 2));
        // Example: a header of 100 gives headerHeight 80, and a 240 px drag from offset 0 gives
        // offset 120, h1 1, diff 40 and h2 0.125 - 0.015625, so pos is 88; diff is capped at 160,
        // so pos never passes 100, the real header height.
        int pos = (int) (h1 * headerHeight + 2 * h2 * headerHeight / 2);
        setCurrentPos(x, pos - (int) getCurrentPos());
    }

    @Override
    public void onPressDown(float x, float y) {
        super.onPressDown(x, y);
        startPos = y;
        baseOffset = getCurrentPos();
    }

    @Override
    public void setHeaderHeight(int height) {
        super.setHeaderHeight(height);
        headerHeight = height * 4.0f / 5;
    }

    @Override
    public int getOffsetToRefresh() {
        return getHeaderHeight();
    }

    @Override
    public int getHeaderHeight() {
        return (int) headerHeight;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        savedOffset = getCurrentPos();
        savedRatio = heightRatio;
    }

    @Override
    public void onUIRefreshPrepare() {
        savedOffset = getCurrentPos();
        savedRatio = computeScrollRatio();
    }

    public float computeScrollRatio() {
        if (isUnderTouch()) {
            return heightRatio;
        } else {
            // savedRatio starts at -1, so before any save the ratio is position over refresh
            // offset; after a save the stored ratio is scaled by how far the position moved, e.g.
            // 1.5 saved at 88 becomes 0.75 at 44.
            float ratio = savedRatio <= 0 ? getCurrentPos() * 1.0f / getOffsetToRefresh() : savedRatio * getCurrentPos() / savedOffset;
            return ratio;
        }
    }
}
