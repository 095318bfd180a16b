/*
 * Hook that runs an application check for an activity and reports completion through the passed
 * OnPluginCheckOverListener.
 */
package com.zaldavan.orm.base.iapp;

import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;

public interface OnAppCheckListener {

	/**
	 * 应用检查
	 */
	public boolean onAppCheck(BaseFragmentActivity activity, OnPluginCheckOverListener onAppCheckOverListener);
}
