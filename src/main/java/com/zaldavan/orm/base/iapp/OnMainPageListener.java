/*
 * Three hooks called with the BaseFragmentActivity when the main page is entered, left and
 * resumed. Each returns a boolean for its caller.
 */
package com.zaldavan.orm.base.iapp;

import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;

public interface OnMainPageListener {

	/**
	 * 进入主界面的操作
	 */
	public boolean onMainPageIn(BaseFragmentActivity activity);

    /**
     * 离开主界面的操作
     */
    public boolean onMainPageOut(BaseFragmentActivity activity);

	/**
	 * 主界面恢复的操作
	 */
	public boolean onMainPageResume(BaseFragmentActivity activity);
}
