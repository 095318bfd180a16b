/*
 * Uploads stored events in two independent streams, time1 and time2, each with its own busy flag
 * and start value. A sync call checks the feature switch, the network and the root URL. It then
 * queries a batch on a new thread, packs the encrypted device info and the event JSON into an
 * HttpBean, and sends it through HttpTask with a CIMHttp callback. The callback deletes the batch
 * on success and may apply new intervals sent by the server, or raises the retry counts on a
 * failed 200 reply, and then calls the same stream again for its next batch. The loop ends when a
 * query comes back empty or a precondition fails.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaldavan.orm.base.count.OrmCountIml;
import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.HttpTask;
import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.DesUtils;
import com.zaldavan.orm.lib.ci.http.CIMHttp;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrmConnection
{
	/**
	 * A call made while its stream's flag is set returns without doing anything.
	 */
	private boolean syncingTime1 = false;
	private boolean syncingTime2 = false;
	/**
	 * Kept so the callback can pass the same start value to the next round.
	 */
	private long startTime1 = 0;
	private long startTime2 = 0;
	private OrmStore store;
	private Context context;
	private Handler handler = null;

	public OrmConnection(Context context)
	{
		this.context = context;
		store = new OrmStore(context);
		// Bound to the main looper so the upload threads can show toasts through it.
		handler = new Handler(Looper.getMainLooper())
		{

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				String msgStr = msg.obj.toString();
				RLToast.showRLToast(ORM.getInstance().getApplication(), msgStr);

			}
		};
	}

	public void showMessage(String msgStr)
	{

		// Progress messages appear only when logger.debugFlag is on.
		if (logger.debugFlag && handler != null)
		{
			Message msg = handler.obtainMessage(1, msgStr);
			handler.sendMessage(msg);
		}
	}

	public void syncTime2Logs(long startTime, long currTime, final boolean forceUpload)
	{

		if (!OrmCountIml.supprotOrmCount)
			return;
		if (syncingTime2)
			return;
		if (!NetworkUtil.getIS_CONNECTED())
		{
			showMessage(ResUtils.getRes(context).getString("cw_count_no_net"));
			syncingTime2 = false;
			return;
		}
		String rootUrl = PreferCIUtils.getInstance(context).getRootUrl();

		if (StringUtils.isNull(rootUrl))
		{
			showMessage(ResUtils.getRes(context).getString("cw_count_wait_next"));
			syncingTime2 = false;
			return;
		}
		// Set before the thread starts, so a second call arriving meanwhile returns early.
		syncingTime2 = true;
		startTime2 = startTime;
		final long time = currTime;
		new Thread()
		{

			public void run()
			{
				List<Event> events = store.queryTime2Events(startTime2, time, forceUpload);
				if (events != null && events.size() > 0)
				{
					HttpBean httpBean = new HttpBean();
					httpBean.setBaseUrl(PreferCIUtils.getInstance(context).getUploadOrmLogUrl());
					try
					{
						String deviceInfo = DeviceInfo.getInstance(context).toJson();
						logger.e("=======>deviceInfo:" + deviceInfo);
						// The device info JSON is DES-encrypted with a fixed key before it is
						// sent; if this fails, the error is logged and the request goes out
						// without the "deviceInfo" argument.
						httpBean.setArgs("deviceInfo", DesUtils.encrypt(deviceInfo, "YOUR_DES_KEY"));
					}
					catch (Exception e)
					{
						logger.e(e);
					}

					try
					{
						List<Event> logs = new ArrayList<Event>();
						JSONArray array = new JSONArray();
						for (Event event : events)
						{
							array.put(event.toJson());

							logs.add(event);
						}
						httpBean.setArgs("logs", array.toString());
						// The sent Event list travels in otherData under "ids", so the callback
						// knows which rows this response covers.
						httpBean.getOtherData().put("ids", logs);

						showMessage(String.format(ResUtils.getRes(context).getString("cw_count_n_sync"), events.size()
								+ ""));
					}
					catch (Exception e)
					{
						logger.e(e);

					}

					new HttpTask(httpBean, new CIMHttp()
					{
						@SuppressWarnings("unchecked")
						public boolean doHttpInBackground(HttpBean respBean, Object tag)
						{
							// flag is the base class's verdict on whether the upload succeeded.
							boolean flag = super.doHttpInBackground(respBean, tag);
							List<Event> logs = (List<Event>) respBean.getOtherData().get("ids");
							long lastTime = 0l;
							if (logs != null && !logs.isEmpty())
								lastTime = Long.parseLong(logs.get(logs.size() - 1).id);

							try
							{

								if (flag)// 数据上传成功
								{
									// Rows are deleted only when the response carries a "model"
									// object; a success without it leaves them to be sent again.
									JSONObject json = respBean.getResponseJson().optJSONObject("model");
									if (json != null)
									{
										JSONObject data = json.optJSONObject("data");
										if (data != null)// 修改服务器传递的设置
										{
											store.setTime1(JsonUtils.getInt(data, "time1"));
											store.setTime2(JsonUtils.getInt(data, "time2"));
										}
										// 删除日志
										store.deleteEvents(logs);
									}
								}
								else
								{
									// A failure that still returned HTTP 200 raises each row's
									// retry count. Other status codes leave the counts unchanged,
									// so those rows are retried without moving toward removal by
									// deleteOldEvents.
									if (respBean.getStatusCode() == 200)
										store.increaseRetryCount(logs);
								}
							}
							catch (Exception e)
							{
								logger.e(e);
							}
							// Clearing the flag first is what lets the recursive call below pass
							// its busy check.
							syncingTime2 = false;
							// The next round is forced only if this upload succeeded.
							syncTime2Logs(startTime2, lastTime, flag);
							showMessage(ResUtils.getRes(context).getString("cw_count_njj_complete"));
							return flag;
						}
					}, context);

				}
				else
				{
					// An empty or missing batch ends the loop and frees the stream.
					syncingTime2 = false;
				}
			}
		}.start();
	}

	/**
	 * Same flow as syncTime2Logs, run for the time1 stream with its own flag, start value, queue
	 * query and message strings.
	 */
	public void syncTime1Logs(long startTime, long currTime, final boolean forceUpload)
	{
		if (!OrmCountIml.supprotOrmCount)
			return;
		if (syncingTime1)
			return;

		if (!NetworkUtil.getIS_CONNECTED())
		{
			showMessage(ResUtils.getRes(context).getString("cw_count_no_net"));
			syncingTime1 = false;
			return;
		}
		String rootUrl = PreferCIUtils.getInstance(context).getRootUrl();

		if (StringUtils.isNull(rootUrl))
		{
			showMessage(ResUtils.getRes(context).getString("cw_count_wait_next"));
			syncingTime1 = false;
			return;
		}
		final long time = currTime;
		startTime1 = startTime;
		syncingTime1 = true;
		new Thread()
		{

			public void run()
			{
				List<Event> events = store.queryTime1Events(startTime1, time, forceUpload);

				if (events != null && events.size() > 0)
				{
					HttpBean httpBean = new HttpBean();
					httpBean.setBaseUrl(PreferCIUtils.getInstance(context).getUploadOrmLogUrl());
					try
					{
						String deviceInfo = DeviceInfo.getInstance(context).toJson();
						logger.e("=======>deviceInfo:" + deviceInfo);
						httpBean.setArgs("deviceInfo", DesUtils.encrypt(deviceInfo, "YOUR_DES_KEY"));
					}
					catch (Exception e)
					{
						logger.e(e);
					}

					try
					{
						List<Event> logs = new ArrayList<Event>();
						JSONArray array = new JSONArray();
						for (Event event : events)
						{
							array.put(event.toJson());

							logs.add(event);
						}
						httpBean.setArgs("logs", array.toString());
						httpBean.getOtherData().put("ids", logs);

						showMessage(String.format(ResUtils.getRes(context).getString("cw_count_sync"), events.size() + ""));
					}
					catch (Exception e)
					{
						logger.e(e);

					}

					new HttpTask(httpBean, new CIMHttp()
					{
						@SuppressWarnings("unchecked")
						public boolean doHttpInBackground(HttpBean respBean, Object tag)
						{
							boolean flag = super.doHttpInBackground(respBean, tag);
							List<Event> logs = (List<Event>) respBean.getOtherData().get("ids");
							long lastTime = 0l;
							if (logs != null && !logs.isEmpty())
								lastTime = Long.parseLong(logs.get(logs.size() - 1).id);

							try
							{

								if (flag)// 数据上传成功
								{
									JSONObject json = respBean.getResponseJson().optJSONObject("model");
									if (json != null)
									{
										JSONObject data = json.optJSONObject("data");
										if (data != null)// 修改服务器传递的设置
										{
											store.setTime1(JsonUtils.getInt(data, "time1"));
											store.setTime2(JsonUtils.getInt(data, "time2"));

										}
										// 删除日志
										store.deleteEvents(logs);
									}
								}
								else
								{
									if (respBean.getStatusCode() == 200)
										store.increaseRetryCount(logs);
								}
							}
							catch (Exception e)
							{
								logger.e(e);
							}
							syncingTime1 = false;
							syncTime1Logs(startTime1, lastTime, flag);
							showMessage(ResUtils.getRes(context).getString("cw_count_jj_complete"));

							return flag;
						}
					}, context);

				}
				else
				{
					syncingTime1 = false;
				}
			}
		}.start();
	}
}
