/*
 * Callback that reports a status flag and a message once checking is over for all plugins.
 */
package com.zaldavan.orm.base.iapp;

public interface OnAllCheckOverListener {
	
	/**
	 * 所有插件初始化完成
	 */
	public void onAllCheckOver(boolean status,String msg);
}
