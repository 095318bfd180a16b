/*
 * Detects the soft keyboard on each global layout pass by comparing the root view's height with
 * the visible display frame. It keeps the last known state, so listeners hear only changes, never
 * a repeated open or close. The constructor registers the layout listener.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过可见区域高度的变化判断软键盘的打开与关闭
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<SoftKeyboardStateListener>();
    private final View activityRootView;
    private boolean isSoftKeyboardOpened = false;

    public SoftKeyboardStateWatcher(View activityRootView) {
        this.activityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        // heightDiff is the part of the root that falls outside the visible frame, system bars
        // included.
        int heightDiff = activityRootView.getRootView().getHeight() - r.height();
        // 超过屏幕高度的1/4视为键盘打开（状态栏、导航栏远小于此）
        boolean opened = heightDiff > activityRootView.getRootView().getHeight() / 4;
        if (opened && !isSoftKeyboardOpened) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                // The reported height is the whole diff, so it includes any bar height.
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (!opened && isSoftKeyboardOpened) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        // A listener added while the keyboard is already open gets no immediate call, only the
        // next change.
        listeners.add(listener);
    }
}
