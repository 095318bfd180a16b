/*
 * Pairs an Android Intent with an int mode for the target page.
 */
package com.zaldavan.orm.base;

import android.content.Intent;

public class CIIntent {
    public Intent intent;
    public int jumpMode;//目标页面状态值

    public CIIntent(Intent intent, int jumpMode) {
        this.intent = intent;
        this.jumpMode = jumpMode;
    }
}
