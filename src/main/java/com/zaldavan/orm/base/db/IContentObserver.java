/*
 * Content observer that forwards every change notification, self-made or not, as empty message 1
 * to the Handler it was given; the Context argument is unused.
 */
package com.zaldavan.orm.base.db;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * 数据库内容观察者，需要完成视图刷新。
 *
 */
public class IContentObserver extends ContentObserver {

    private Handler handler; 
	
	public IContentObserver(Context context,Handler handler) {
		super(handler);
	    this.handler = handler;	    
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		handler.sendEmptyMessage(1);
	}
}
