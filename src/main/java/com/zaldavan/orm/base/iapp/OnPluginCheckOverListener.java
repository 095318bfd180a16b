/*
 * Callback for one plugin's check result, carrying goon, whether it was the last plugin, and a
 * message.
 */
package com.zaldavan.orm.base.iapp;

public interface OnPluginCheckOverListener {
	
	/**
	 * 插件检查完成
	 */
	public void onPluginCheckOver(boolean goon, boolean isLast, String msg);
}
