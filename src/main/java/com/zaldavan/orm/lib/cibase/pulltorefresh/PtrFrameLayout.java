/*
 * Wraps one content view from XML with an optional header and footer, and lets the user drag
 * either into view. It drives a four-state cycle: INIT, then PREPARE once the position leaves 0,
 * then LOADING after a release past the refresh offset or an auto start, then COMPLETE after
 * refreshComplete, and back to INIT when the position returns to 0. side records which edge is in
 * play, and PtrIndicator holds the pull position. PtrHandler2 decides whether a pull may start and
 * is told when loading begins; each PtrUIHandler is told of every change.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zaldavan.orm.lib.cibase.pulltorefresh.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉刷新/上拉加载更多容器: xml中的子view为内容，头部和尾部由setHeaderView/setFooterView加入
 */
public class PtrFrameLayout extends ViewGroup {

    public enum Mode {
        NONE, REFRESH, LOAD_MORE, BOTH
    }

    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * Records which edge is being pulled; it flips the sign of the position so the footer moves
     * the content up.
     */
    private static final int SIDE_NONE = 0;
    private static final int SIDE_HEADER = 1;
    private static final int SIDE_FOOTER = 2;

    private View content;
    private View header;
    private View footer;
    private PtrHandler2 ptrHandler;
    private final List<PtrUIHandler> uiHandlers = new ArrayList<>();
    private final PtrIndicator indicator = new PtrIndicator();
    private Mode mode = Mode.NONE;
    private byte status = PTR_STATUS_INIT;
    private int side = SIDE_NONE;
    /**
     * True while the current gesture moves the children instead of letting the content handle it.
     */
    private boolean pulling = false;
    private float lastY;
    private ValueAnimator animator;

    public PtrFrameLayout(Context context) {
        super(context);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Only the first inflated child is the content; the header and footer are added later
            // in code.
            content = getChildAt(0);
        }
    }

    public void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFooterView(View view) {
        if (footer != null) {
            removeView(footer);
        }
        footer = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    public void setPtrHandler(PtrHandler2 handler) {
        ptrHandler = handler;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean isRefreshing() {
        return status == PTR_STATUS_LOADING;
    }

    /**
     * 当前拉出的是尾部(加载更多)
     */
    public boolean isFooterActive() {
        return side == SIDE_FOOTER;
    }

    public void autoRefresh() {
        autoStart(SIDE_HEADER);
    }

    public void autoLoadMore() {
        autoStart(SIDE_FOOTER);
    }

    /**
     * 结束刷新或加载更多，收回头部/尾部
     */
    public void refreshComplete() {
        // Does nothing unless loading is running. Otherwise handlers see COMPLETE and the view
        // slides back to 0 in 200 ms, where movePos resets the state to INIT.
        if (status != PTR_STATUS_LOADING) {
            return;
        }
        status = PTR_STATUS_COMPLETE;
        for (PtrUIHandler h : uiHandlers) {
            h.onUIRefreshComplete(this);
        }
        animateTo(0, 200);
    }

    private void autoStart(int which) {
        // Starts only from INIT and only when the chosen view exists; for example, autoRefresh
        // while loading is ignored.
        if (status != PTR_STATUS_INIT || (which == SIDE_HEADER ? header : footer) == null) {
            return;
        }
        setSide(which);
        // prepare and then begin, so handlers see both steps and the view animates open from 0 to
        // the side's height.
        prepare();
        begin();
    }

    private void setSide(int which) {
        side = which;
        indicator.setHeaderHeight(sideHeight());
    }

    private int sideHeight() {
        View v = side == SIDE_FOOTER ? footer : header;
        return v == null ? 0 : v.getMeasuredHeight();
    }

    private boolean canRefresh() {
        return mode == Mode.REFRESH || mode == Mode.BOTH;
    }

    private boolean canLoadMore() {
        return mode == Mode.LOAD_MORE || mode == Mode.BOTH;
    }

    private void prepare() {
        status = PTR_STATUS_PREPARE;
        indicator.onUIRefreshPrepare();
        for (PtrUIHandler h : uiHandlers) {
            h.onUIRefreshPrepare(this);
        }
    }

    private void begin() {
        status = PTR_STATUS_LOADING;
        for (PtrUIHandler h : uiHandlers) {
            h.onUIRefreshBegin(this);
        }
        animateTo(indicator.getHeaderHeight(), 300);
        if (ptrHandler != null) {
            if (side == SIDE_FOOTER) {
                ptrHandler.onLoadMoreBegin(this);
            } else {
                ptrHandler.onRefreshBegin(this);
            }
        }
    }

    private void reset() {
        status = PTR_STATUS_INIT;
        side = SIDE_NONE;
        for (PtrUIHandler h : uiHandlers) {
            h.onUIReset(this);
        }
    }

    private int signedPos(int pos) {
        // The indicator position stays at 0 or above on both sides; for the footer it is negated
        // when placing views.
        return side == SIDE_FOOTER ? -pos : pos;
    }

    private void movePos(int to) {
        int from = indicator.getCurrentPos();
        if (to != from) {
            // The first move away from 0 in INIT enters PREPARE and notifies the handlers.
            if (from == 0 && status == PTR_STATUS_INIT) {
                prepare();
            }
            indicator.moveTo(to);
            // Example: on the footer side, moving from 0 to 50 gives a delta of -50, so every
            // child, including the content, shifts up 50px without a new layout.
            int delta = signedPos(to) - signedPos(from);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetTopAndBottom(delta);
            }
            invalidate();
            for (PtrUIHandler h : uiHandlers) {
                h.onUIPositionChange(this, indicator.isUnderTouch(), status, indicator);
            }
        }
        // Reaching 0 after a pull or a completion returns to INIT and clears side; during LOADING
        // the state is kept.
        if (to == 0 && status != PTR_STATUS_LOADING && status != PTR_STATUS_INIT) {
            reset();
        }
    }

    private void animateTo(int to, int duration) {
        if (animator != null) {
            animator.cancel();
        }
        // When the position is already at the target no animation starts, but movePos still runs,
        // so a completion at position 0 still resets.
        if (to == indicator.getCurrentPos()) {
            movePos(to);
            return;
        }
        animator = ValueAnimator.ofInt(indicator.getCurrentPos(), to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                movePos((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void onRelease() {
        // INIT here means the drag never moved the view, so only the side is cleared.
        if (status == PTR_STATUS_INIT) {
            side = SIDE_NONE;
        } else if (status == PTR_STATUS_PREPARE && indicator.getCurrentPos() >= indicator.getOffsetToRefresh()) {
            // Released at or past the refresh offset, loading begins and the view settles at the
            // side's height.
            begin();
        } else {
            // Below the offset the view slides back to 0, where movePos resets the state.
            animateTo(0, 200);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || content == null || ptrHandler == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = e.getY();
                float dy = y - lastY;
                // A pull can start only when none is in progress, the state is INIT and no
                // animation is running; the direction of the move picks the side.
                if (!pulling && status == PTR_STATUS_INIT && (animator == null || !animator.isRunning())) {
                    if (dy > 0 && canRefresh() && header != null && ptrHandler.checkCanDoRefresh(this, content, header)) {
                        setSide(SIDE_HEADER);
                    } else if (dy < 0 && canLoadMore() && footer != null && ptrHandler.checkCanDoLoadMore(this, content, footer)) {
                        setSide(SIDE_FOOTER);
                    }
                    if (side != SIDE_NONE) {
                        pulling = true;
                        // The press point is the previous y, so this move already counts. For the
                        // footer, y is negated so an upward drag gives growing values, as a
                        // downward drag does for the header.
                        indicator.onPressDown(e.getX(), side == SIDE_FOOTER ? -lastY : lastY);
                        // A copy of the event as ACTION_CANCEL tells the children their gesture is
                        // over, so the content stops scrolling or pressing while the frame pulls.
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                lastY = y;
                if (pulling) {
                    indicator.onMove(e.getX(), side == SIDE_FOOTER ? -y : y);
                    // The new position is the old one plus the indicator's offset, clamped at 0;
                    // for example, 30 with an offset of -45 gives 0.
                    movePos(Math.max(0, indicator.getCurrentPos() + (int) indicator.getOffsetY()));
                    if (side == SIDE_NONE) {
                        // 拉回原位，本次手势不再拉动
                        pulling = false;
                        indicator.onRelease();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL end a pull the same way; when not pulling, they go on to the
                // children.
                if (pulling) {
                    pulling = false;
                    indicator.onRelease();
                    onRelease();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        // While a side is active its height is read again after measuring, so the refresh target
        // follows the view's current size.
        if (side != SIDE_NONE) {
            indicator.setHeaderHeight(sideHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // Layout uses the current pull offset, so a relayout during a pull keeps the views where
        // offsetTopAndBottom put them: the header ends at the content's top and the footer starts
        // at its bottom.
        int top = getPaddingTop() + signedPos(indicator.getCurrentPos());
        int contentHeight = 0;
        if (content != null) {
            contentHeight = content.getMeasuredHeight();
            content.layout(left, top, left + content.getMeasuredWidth(), top + contentHeight);
        }
        if (header != null) {
            header.layout(left, top - header.getMeasuredHeight(), left + header.getMeasuredWidth(), top);
        }
        if (footer != null) {
            footer.layout(left, top + contentHeight, left + footer.getMeasuredWidth(), top + contentHeight + footer.getMeasuredHeight());
        }
    }
}
