/*
 * Stores per-key badge counts in a private SharedPreferences file named orm_badged and prefixes
 * every key with "badged_"; a key that was never stored reads as 0. The context passed to the
 * first getInstance call is the one used for the rest of the process.
 */
package com.zaldavan.orm.base.prefer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存角标数量
 */
public class PreferBadgedUtils {
    private SharedPreferences settings;
    private static PreferBadgedUtils prefer = null;

    private PreferBadgedUtils(Context ctx) {
        settings = ctx.getSharedPreferences("orm_badged", Context.MODE_PRIVATE);
    }

    public static PreferBadgedUtils getInstance(Context ctx) {
        if (prefer == null) {
            prefer = new PreferBadgedUtils(ctx);
        }
        return prefer;
    }

    public int getBadgedCount(String key) {
        return settings.getInt("badged_" + key, 0);
    }

    public void storeBadgedCount(String key, int count) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("badged_" + key, count);
        // commit() writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }
}
