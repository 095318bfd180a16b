/*
 * Per-plugin notice settings: a mergeAll switch plus a per-method map.
 */
package com.zaldavan.orm.lib.ci.cic.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个插件的通知过滤：mergeAll 时该插件所有通知都送达页面（页面暂停或不可见时也送达），
 * 否则只送达设置了合并的方法
 */
public class NoticeFilter {
    public boolean mergeAll = false;
    private Map<String, Boolean> methods = new HashMap<String, Boolean>();

    public boolean isMerge(String methodName) {
        Boolean merge = methods.get(methodName);
        // A method that was never set returns false instead of failing on unboxing null.
        return merge != null && merge;
    }

    public void setMerge(String methodName, boolean merge) {
        methods.put(methodName, merge);
    }
}
