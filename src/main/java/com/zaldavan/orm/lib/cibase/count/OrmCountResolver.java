/*
 * Maps Event objects to rows of the orm_count table behind a ContentProvider, and reads them back.
 * Inserts, deletes and retry-count updates each go out as one applyBatch call to the authority
 * from DBFactory. Queries filter by level and an id window and return up to 50 rows, oldest first.
 * Each method logs and swallows exceptions; a failed query returns whatever rows were read before
 * the error.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldavan.orm.base.db.DBFactory;
import com.zaldavan.orm.base.db.IResolver;
import com.zaldavan.orm.base.utils.logger;

import java.util.ArrayList;
import java.util.List;

public class OrmCountResolver extends IResolver
{

	private Context context;
	private ContentResolver contentResolver;
	public static String tableName = "orm_count";
	/**
	 * _id is a text primary key holding the numeric event id; count is the retry counter.
	 */
	public static final StringBuffer createTableSql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("( ").append("_id").append(" text primary key, ").append("userId").append(" text, ").append("type").append(" text, ").append("logType").append(" int, ").append("content").append(" text, ").append("time").append(" int, ").append("duration").append(" int, ").append("count").append(" int, ").append("level").append(" int); ");
	/**
	 * This order fixes the cursor indexes readEvent reads by position, so changing one means
	 * changing the other.
	 */
	private static final String[] columns = new String[] { "userId", "_id", "type", "logType", "content", "time", "duration", "level", "count", };

	public OrmCountResolver(Context context)
	{

		this.context = context;
		contentResolver = context.getContentResolver();
	}

	public ContentValues toContentValues(Event event)
	{
		ContentValues cv = new ContentValues();

		cv.put("userId", event.userId);
		cv.put("_id", event.id);
		cv.put("type", event.type);
		cv.put("logType", event.logType);
		cv.put("content", event.getContentString());
		cv.put("time", event.time);
		cv.put("duration", event.duration);
		cv.put("level", (long) event.level);
		// New rows start at count 0, so they match the count='0' filter in queryEvents.
		cv.put("count", 0);
		return cv;
	}

	/**
	 * 保存
	 */
	public void insertEvents(List<Event> events)
	{
		if (events == null || events.isEmpty())
			return;
		try
		{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			for (Event event : events)
			{
				ops.add(ContentProviderOperation.newInsert(getContetnUri(context, tableName)).withValues(toContentValues(event)).build());
			}
			contentResolver.applyBatch(DBFactory.getInstance(context).getDbAuthority(), ops);
		}
		catch (Exception e)
		{
			logger.e(e);
		}
	}

	public void updateCounts(List<Event> events)
	{

		if (events == null || events.isEmpty())
			return;
		try
		{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			for (Event event : events)
			{
				// Writes the in-memory count plus one instead of incrementing in SQL, so each
				// Event must carry the count read from the table; e.g. an event read with count 2
				// is written back as 3.
				ops.add(ContentProviderOperation.newUpdate(getContetnUri(context, tableName)).withSelection("_id='" + event.id + "'", null).withValue("count", event.count + 1).build());
			}
			contentResolver.applyBatch(DBFactory.getInstance(context).getDbAuthority(), ops);
		}
		catch (Exception e)
		{
			logger.e(e);
		}
	}

	private Event readEvent(Cursor cursor)
	{
		Event event = new Event();
		int i = 0;
		//userId
		event.userId = cursor.getString(i++);
		//_id
		event.id = cursor.getString(i++);
		//type 
		event.type = cursor.getString(i++);
		//logType,
		event.logType = cursor.getInt(i++);
		//content,
		event.content = cursor.getString(i++);
		
		
		//time,
		event.time = cursor.getLong(i++);
		//duration,
		event.duration = cursor.getLong(i++);

		//level,
		event.level = cursor.getInt(i++);
		//count,
		event.count = cursor.getInt(i++);
		
		return event;

	}

	public List<Event> queryEvents(int level, long maxId, long minId, boolean orderByCount)
	{
		List<Event> list = new ArrayList<Event>();
		try
		{
			 
			// _id is text, so CAST makes the comparison numeric. maxId is an exclusive upper
			// bound, and minId is an exclusive lower bound that is skipped when it is 0.
			String where = "level ='" + level + "'" + " and CAST(_id AS INTEGER) < " + maxId;
			if(minId !=0)
				where +=" and CAST(_id AS INTEGER) > "+minId;
			 
			// When orderByCount is true, only rows never retried (count 0) are kept; the ordering
			// is always by time either way.
			if(orderByCount)
			 
				where +=" and count ='0'";
			
			
			
			// The limit rides on the sort clause, so e.g. level 2, maxId 900 and minId 0 returns
			// up to 50 level-2 rows with ids below 900, oldest first.
			Cursor cursor = contentResolver.query(getContetnUri(context, tableName), columns, where, null, "time asc limit 50");

			if (cursor.getCount() >0)
			{
				for (int j = 0; j < cursor.getCount(); j++)
				{
					cursor.moveToPosition(j);
					list.add(readEvent(cursor));
				}

			}
			cursor.close();
		}
		catch (Exception e)
		{
			logger.e(e);
		}

		return list;
	}

	public void deleteEvents(List<Event> events)
	{
		if (events == null || events.isEmpty())
			return;
		try
		{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			for (Event event : events)
			{
				ops.add(ContentProviderOperation.newDelete(getContetnUri(context, tableName)).withSelection("_id='" + event.id + "'", null).build());
			}
			contentResolver.applyBatch(DBFactory.getInstance(context).getDbAuthority(), ops);
		}
		catch (Exception e)
		{
			logger.e(e);
		}
	}

	public void deleteOldEvents()
	{
		try
		{

			// Removes rows whose retry count exceeds OrmCount.RETRY: a row at count 4 is deleted,
			// while one at count 3 is kept.
			contentResolver.delete(getContetnUri(context, tableName), "count >'" + OrmCount.RETRY + "'", null);
		}
		catch (Exception e)
		{
			logger.e(e);
		}
	}

}
