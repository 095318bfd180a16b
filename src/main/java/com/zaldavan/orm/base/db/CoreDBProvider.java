/*
 * Concrete provider: the upgrade pre-check accepts every table, and the post-upgrade hook does
 * nothing.
 */
package com.zaldavan.orm.base.db;

import android.database.sqlite.SQLiteDatabase;

public class CoreDBProvider extends IContentProvider{

	@Override
	protected boolean preUpgrade(SQLiteDatabase db, String table_name) {
		
		return true;
	}

	@Override
	protected void overUpgrade(SQLiteDatabase db) {
	}

}
