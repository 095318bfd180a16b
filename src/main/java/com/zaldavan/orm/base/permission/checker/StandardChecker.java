/*
 * Checks permissions through ContextCompat.checkSelfPermission and returns false at the first one
 * that is not granted. Below API 23 it returns true without checking, and an empty list also
 * yields true.
 */
package com.zaldavan.orm.base.permission.checker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.List;

public class StandardChecker implements PermissionChecker {

    @Override
    public boolean hasPermission(Context context, List<String> permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
