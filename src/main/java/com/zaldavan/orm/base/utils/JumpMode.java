/*
 * Plays paired activity transition animations. The opener stores a mode in the launching intent
 * with inPre and calls in right after startActivity. The opened activity reads the mode back with
 * outPre and calls out right after finish, as overridePendingTransition requires. Mode 1 slides
 * the new page up over a still one, and any other value except -1 slides horizontally.
 */
package com.zaldavan.orm.base.utils;

import android.app.Activity;
import android.content.Intent;

import com.zaldavan.orm.base.R;

/**
 * 页面切换动画：-1 无动画，1 自下而上，其他自右向左。
 * 打开时的方式记在 intent 里，关闭时按它反向播放。
 */
public class JumpMode {
    private static final String EXTRA_JUMP_MODE = "extra_jump_mode";

    public static void inPre(Intent intent, int mode) {
        if (intent != null) {
            intent.putExtra(EXTRA_JUMP_MODE, mode);
        }
    }

    public static void in(Activity activity, int mode) {
        if (mode == -1) {
            activity.overridePendingTransition(0, 0);
        } else if (mode == 1) {
            activity.overridePendingTransition(R.anim.aa_orm_slide_in_bottom, R.anim.aa_orm_hold);
        } else {
            activity.overridePendingTransition(R.anim.aa_orm_slide_in_right, R.anim.aa_orm_slide_out_left);
        }
    }

    public static int outPre(Activity activity) {
        Intent intent = activity.getIntent();
        // A missing intent or extra gives 0, which out treats as the horizontal default.
        return intent == null ? 0 : intent.getIntExtra(EXTRA_JUMP_MODE, 0);
    }

    public static void out(Activity activity, int mode) {
        if (mode == -1) {
            activity.overridePendingTransition(0, 0);
        } else if (mode == 1) {
            activity.overridePendingTransition(R.anim.aa_orm_hold, R.anim.aa_orm_slide_out_bottom);
        } else {
            activity.overridePendingTransition(R.anim.aa_orm_slide_in_left, R.anim.aa_orm_slide_out_right);
        }
    }
}
