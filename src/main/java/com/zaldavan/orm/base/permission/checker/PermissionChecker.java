/*
 * Contract for checking that a context holds every permission in a list.
 */
package com.zaldavan.orm.base.permission.checker;

import android.content.Context;

import java.util.List;

public interface PermissionChecker {
    /**
     * 全部已授予时为 true
     */
    boolean hasPermission(Context context, List<String> permissions);
}
