/*
 * The same text view as the default header, built in footer mode so it reacts only while the
 * frame's footer side is active, and using the pull-up strings.
 */
package com.zaldavan.orm.lib.cibase.pulltorefresh;

import android.content.Context;

import com.zaldavan.orm.lib.ci.R;

/**
 * 默认尾部: 以文字显示上拉、释放、加载中、加载完成
 */
public class PtrClassicDefaultFooter extends PtrClassicDefaultHeader {

    public PtrClassicDefaultFooter(Context context) {
        super(context, true, new int[]{R.string.orm_ptr_pull_up, R.string.orm_ptr_release_to_load,
                R.string.orm_ptr_loading, R.string.orm_ptr_load_complete});
    }
}
