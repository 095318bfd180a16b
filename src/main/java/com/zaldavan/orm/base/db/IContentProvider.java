/*
 * Content provider over one SQLite database whose name, version and tables come from DBFactory,
 * and it uses the last path segment of each incoming uri directly as the table name. onCreate only
 * builds the SQLiteOpenHelper, so the database is opened lazily on the first query or write.
 * Writes that change rows notify observers of the same uri, and query registers its cursor on that
 * uri, so whoever observes a returned cursor is told about later writes there. During an upgrade,
 * subclasses decide per table whether it is dropped first, and they get one final hook after all
 * tables are handled.
 */
package com.zaldavan.orm.base.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * 数据库内容提供者：建DBFactory中登记的表，uri最后一段为表名。
 */
public abstract class IContentProvider extends ContentProvider {

	private SQLiteOpenHelper dbHelper;

	/**
	 * 升级时每张表先调用，返回true则删表重建
	 */
	protected abstract boolean preUpgrade(SQLiteDatabase db, String table_name);

	/**
	 * 所有表升级完成后调用
	 */
	protected abstract void overUpgrade(SQLiteDatabase db);

	@Override
	public boolean onCreate() {
		final DBFactory factory = DBFactory.getInstance(getContext());
		// The helper's onCreate and onUpgrade run inside the first getWritableDatabase call that
		// finds the database missing or at an older version.
		dbHelper = new SQLiteOpenHelper(getContext(), factory.getDbName(), null, factory.getDbVersion()) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (ITable table : factory.getTables().values()) {
					db.execSQL(table.getTableSqlName());
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// For each registered table, preUpgrade is asked before the table's statement is
				// run again, and overUpgrade runs once after the loop.
				for (ITable table : factory.getTables().values()) {
					if (preUpgrade(db, table.getTableName())) {
						db.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
					}
					db.execSQL(table.getTableSqlName());
				}
				overUpgrade(db);
			}
		};
		return true;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A writable database is fetched even for reads, and the notification uri makes the cursor
		// observe notifyChange calls on this exact uri.
		Cursor cursor = dbHelper.getWritableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * 主键已存在时替换原记录
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE turns a key clash into delete-then-insert; SQLite reports failure as
		// -1, which becomes null here with no notification sent.
		long rowId = dbHelper.getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
		// Observers are notified only when at least one row changed, so a delete that matches
		// nothing stays silent.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * 批量操作放在一个事务里
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// super.applyBatch sends each operation through this provider's insert, update or
			// delete, and those use the same database, so the whole batch commits or rolls back
			// together; an exception skips setTransactionSuccessful and endTransaction then rolls
			// back.
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
