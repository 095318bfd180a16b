/*
 * Front end of the event counter. init creates the store and the connection, saves the channel,
 * installs a crash hook, starts a first upload of both streams and starts OrmCountService. The
 * recorderEvent overloads all funnel into the five-argument form, which stamps an event and saves
 * it to the store. setTime compares the time elapsed since each stream's last upload with that
 * stream's interval in minutes and starts a forced upload once it is due. Methods that use store
 * or connection need init first, because both stay null until then.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.content.Context;
import android.content.Intent;

import com.zaldavan.orm.base.count.IOrmCount;
import com.zaldavan.orm.base.count.OrmCountIml;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 逻辑主类
 */
public class OrmCount implements IOrmCount
{

	private OrmStore store = null;
	private OrmConnection connection = null;
	private static OrmCount ormCount;

	/**
	 * Level values go into Event.level, log types into Event.logType; RETRY is the retry-count
	 * limit that OrmCountResolver.deleteOldEvents checks.
	 */
	public static final int LEVEL_EMERGENCY = 1;
	public static final int LEVEL_NORMAL = 2;
	public static final int LOGTYPE_POINT = 1;
	public static final int LOGTYPE_DUR = 2;
	public static final int RETRY = 3;
	static final int MAX_SIZE = 20;


	@Override
	public void cleanAllCache()
	{
		store.clearCache();
	}

	/**
	 * 启动应用程序崩溃相关功能
	 */
	public void enableCrashReporting()
	{
		if (!OrmCountIml.supprotOrmCount)
			return;
		// Setting up the catch for uncaught exceptions
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));

				Map<String, String> map = new HashMap<String, String>();
				map.put("msg", StringUtils.getEncodeText(stackTrace.toString()));
				// The trace is recorded as an "ormError" event before delegating, so it is saved
				// even if the earlier handler ends the process; the cache is cleared only if that
				// handler returns.
				recorderEvent("ormError", map);

				if (previousHandler != null)
				{
					previousHandler.uncaughtException(t, e);
				}

				store.clearCache();
			}
		});
	}

	/**
	 * 初始化计数器
	 */
	@Override
	public void init(Context context)
	{
		// Uses the channel "default".
		init(context, "default");
	}

	@Override
	public void recorderEvent(String type)
	{
		recorderEvent(type, null);
	}

	@Override
	public void setChannel(String channel)
	{

		store.setChannel(channel);
	}

	public void setServerUrl(String url)
	{

		store.setServerUrl(url);
	}

	@Override
	public void init(Context context, String channel)
	{

		store = new OrmStore(context);
		connection = new OrmConnection(context);

		setChannel(channel);
		enableCrashReporting();
		setStartTime();

		context.startService(new Intent(context, OrmCountService.class));
	}

	@Override
	public void recorderEvent(String type, Map<String, String> value)
	{
		recorderEvent(type, value, LOGTYPE_POINT);
	}

	@Override
	public void recorderEvent(String type, Map<String, String> value, int logType)
	{
		recorderEvent(type, value, logType, 0, LEVEL_NORMAL);
	}

	/**
	 * This overload always uses LOGTYPE_POINT, while the three-argument one uses duration 0 and
	 * LEVEL_NORMAL.
	 */
	@Override
	public void recorderEvent(String type, Map<String, String> value, int duration, int level)
	{
		recorderEvent(type, value, LOGTYPE_POINT, duration, level);
	}

	@Override
	public void recorderEvent(String type, Map<String, String> value, int logType, int duration, int level)
	{
		if (!OrmCountIml.supprotOrmCount)
			return;
		Event event = new Event();
		// The id must stay numeric: uploads parse it with Long.parseLong, and the resolver
		// compares it with CAST(_id AS INTEGER).
		event.id = System.nanoTime() + "";
		event.duration = duration;
		event.logType = logType;
		// A null map is replaced so the version keys can be added; a map the caller passes in is
		// changed in place.
		if (value == null)
			value = new HashMap<String, String>();
		value.put("appVersion", DeviceUtils.getUpdateClientVersion(ORM.getInstance().getApplication()));
		value.put("h5Version", PreferCIUtils.getInstance(ORM.getInstance().getApplication()).getH5Version());
		event.params = value;
		event.level = level;
		event.time = System.currentTimeMillis();
		event.type = type;
		event.userId = store.getUserId();
		logger.e("======>event:" + event);
		store.addEvent(event);
	}

	@Override
	public void setUserId(String userId)
	{
		store.setUserId(userId);

	}

	public void showMsg(String msg)
	{
		if (connection != null)
			connection.showMessage(msg);
	}

	public void setStartTime()
	{
		if (!OrmCountIml.supprotOrmCount)
			return;
		showMsg(ResUtils.getRes(ORM.getInstance().getApplication()).getString("cw_count_start"));
		store.start();
		long currTime = System.currentTimeMillis();
		store.setLastTime1(currTime);
		// Each stream's last time is stamped before its sync, so setTime measures the first
		// interval from startup. The first round passes nanoTime as the start value and 0 as
		// currTime, without forcing.
		connection.syncTime1Logs(System.nanoTime(), 0, false);
		store.setLastTime2(currTime);
		connection.syncTime2Logs(System.nanoTime(), 0, false);
	}

	@Override
	public void setTime()
	{
		if (!OrmCountIml.supprotOrmCount)
			return;

		long currentTime = System.currentTimeMillis();
		long time1 = store.getTime1();
		long time2 = store.getTime2();
		long lastTime1 = store.getLastTime1();
		long lastTime2 = store.getLastTime2();
		logger.e("====>currentTime=" + currentTime + " time1:" + time1 + "  time2:" + time2);
		// An interval of 0 or less, the value when none was stored, skips that stream.
		if (time1 > 0)
		{

			logger.e("====>currentTimeSpace=" + ((currentTime - lastTime1)) + " flag:" + (currentTime - lastTime1 >= (time1 * 60 * 1000)));
			// Intervals are in minutes: with time1 = 5, an upload is due once 300000 ms have
			// passed since lastTime1.
			if (currentTime - lastTime1 >= (time1 * 60 * 1000))
			{
				// The last time is updated even if the sync then returns early, e.g. with no
				// network, so the next try waits a full interval.
				store.setLastTime1(currentTime);
				connection.syncTime1Logs(System.nanoTime(), 0, true);
			}

		}
		if (time2 > 0)
		{
			logger.e("====>currentTimeSpace=" + ((currentTime - lastTime2)) + " flag:" + (currentTime - lastTime2 >= (time2 * 60 * 1000)));
			if (currentTime - lastTime2 >= (time2 * 60 * 1000))
			{
				store.setLastTime2(currentTime);
				connection.syncTime2Logs(System.nanoTime(), 0, true);
			}

		}
	}
}
