/*
 * Shows toasts from any thread by posting to the main looper. One static toast is kept, and each
 * new show cancels it first, so only the latest message is visible.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 可在任意线程调用的提示框，同一时间只显示一个
 */
public class RLToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Toast toast = null;

    public static void showRLToast(Context context, String msg) {
        showRLToast(context, msg, LENGTH_SHORT, 0);
    }

    public static void showRLToast(final Context context, final String msg, final int len, final int gravity) {
        // A null context or a blank message is dropped before anything is posted.
        if (context == null || StringUtils.isNull(msg)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                // The toast is built from the application context, so the static field does not
                // keep an Activity alive.
                toast = Toast.makeText(context.getApplicationContext(), msg, len);
                // A gravity of 0 keeps the system's default position.
                if (gravity != 0) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.show();
            }
        });
    }

    public static void closeToast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted as well, so it runs after any show already queued from the same thread.
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            }
        });
    }
}
