/*
 * Looks up this app's resources by name and type through getIdentifier, which returns 0 for names
 * that do not exist. Each getRes call wraps the context in a new lookup object.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 按名称查找资源，名称不存在时 id 为 0、字符串为 ""
 */
public class ResUtils {
    private Context context;

    private ResUtils(Context context) {
        this.context = context;
    }

    public static ResUtils getRes(Context context) {
        return new ResUtils(context);
    }

    private int getId(String name, String type) {
        // A null name short-circuits to 0 before reaching getIdentifier.
        if (name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public String getString(String name) {
        int id = getId(name, "string");
        // An unknown or null name gives "" instead of a resource lookup exception.
        return id == 0 ? "" : context.getString(id);
    }

    public int getResIdID(String name) {
        return getId(name, "id");
    }

    public int getResLayoutID(String name) {
        return getId(name, "layout");
    }

    public int getResDrawableID(String name) {
        return getId(name, "drawable");
    }

    public int getResColorID(String name) {
        return getId(name, "color");
    }

    public Drawable getDrawable(String name) {
        int id = getResDrawableID(name);
        // Returns null for an unknown drawable name.
        return id == 0 ? null : context.getResources().getDrawable(id);
    }
}
