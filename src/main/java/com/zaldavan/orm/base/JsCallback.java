/*
 * Single-method callback receiving the string result of executed JS.
 */
package com.zaldavan.orm.base;

public interface JsCallback {
    void onReceiveValue(String value);
}
