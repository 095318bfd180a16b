/*
 * Declares an empty public class with no fields or methods.
 */
package com.zaldavan.orm.lib.ci.plugin.jpush;

public class JsConst {
}
