/*
 * Pair of hooks that receive the Application at start and at end, each returning a boolean.
 */
package com.zaldavan.orm.base.iapp;

import android.app.Application;

public interface OnAppStartListener {
	
	/**
	 * 应用启动时的操作
	 */
	public boolean onAppStart(Application app);

	/**
	 * 应用结束时的操作
	 */
	public boolean onAppOver(Application app);
}
