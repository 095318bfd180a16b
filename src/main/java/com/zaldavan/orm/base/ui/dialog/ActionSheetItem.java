/*
 * Plain data holder for one sheet entry parsed from JSON.
 */
package com.zaldavan.orm.base.ui.dialog;

/**
 * 操作表的一项
 */
public class ActionSheetItem {
    public String title;
    public String color;
    public String img;
}
