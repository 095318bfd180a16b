/*
 * Mutable holder of a list row position, stored as a view tag.
 */
package com.zaldavan.orm.base.ui.adapter;

/**
 * 列表项视图上记下的位置
 */
public class TagBean {
    public int position;

    public TagBean(int position) {
        this.position = position;
    }
}
