/*
 * Single-method callback that receives the result data of a request.
 */
package com.zaldavan.orm.base.permission;

/**
 * 权限申请结果回调
 */
public interface Action<T> {
    void onAction(T data);
}
