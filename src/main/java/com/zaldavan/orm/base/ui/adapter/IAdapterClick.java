/*
 * Empty default click and long-click handlers; IAdapter passes -1 as groupPosition and
 * childPosition.
 */
package com.zaldavan.orm.base.ui.adapter;

import android.view.View;

/**
 * IAdapter 列表项的点击与长按，按需重写
 */
public abstract class IAdapterClick {

    public void onAdapterViewClick(View view, int position, int groupPosition, int childPosition) {
    }

    public void onAdapterViewLongClick(View view, int position, int groupPosition, int childPosition) {
    }
}
