/*
 * Bridges JavaScript calls to the JPush SDK and sends results and push events back to page scripts
 * through execJs. Most entry points check their string-array arguments and post a Message to
 * mHandler. The onHandleMessage switch then calls the matching "Now" method, many of which parse a
 * JSON object from the first array element before calling JPushInterface. Alias and tag requests
 * are guarded by in-progress flags and are answered later, when tagAliasReceiver gets a broadcast
 * and routes it to onAliasResult or onTagResult with the saved callback arguments. Lifecycle
 * methods register and unregister that receiver and set MyReceiver.callBack to this instance, so
 * the CallBack methods at the end forward push events. onResume also replays intents stored in a
 * local database.
 */
package com.zaldavan.orm.lib.ci.plugin.jpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.json.JsonFactory;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.plugin.jpush.db.DBFunction;
import com.zaldavan.orm.lib.ci.plugin.jpush.db.DBHelper;
import com.zaldavan.orm.lib.ci.plugin.jpush.receiver.MyReceiver;
import com.zaldavan.orm.lib.ci.plugin.jpush.vo.SetTagsResultVO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript to Native bridge class
 */
public class CIPJPush extends CIPlugin implements CallBack {

	/**
	 * The one action added to receiverFilter, and it is checked again in onReceive. Broadcasts
	 * carrying any other action are ignored.
	 */
	private static final String TAG_ALIAS_ACTION = "com.jpush.tagandalias.action";

	/**
	 * Saved by setAlias and read by onAliasResult when the broadcast result arrives. Each accepted
	 * setAlias call replaces it.
	 */
	private CIArgs aliasCallbackArgs = null;
	/**
	 * Saved by setTags and read by onTagResult when the broadcast result arrives. Each accepted
	 * setTags call replaces it.
	 */
	private CIArgs tagsCallbackArgs = null;
	/**
	 * Set by setAlias and cleared by onAliasResult, by postSetAlias on bad arguments, or by
	 * setAliasNow on a parse failure. While it is true, setAlias returns at once, so only one
	 * alias request is pending at a time.
	 */
	private boolean aliasInProgress = false;
	/**
	 * Same rule as aliasInProgress, applied to setTags, onTagResult, postSetTags and setTagsNow.
	 */
	private boolean tagsInProgress = false;
	/**
	 * When true, onPause keeps the tag/alias receiver registered and the push events coming.
	 */
	private boolean keepPushOnPauseEnabled = false;
	/**
	 * Tracks whether tagAliasReceiver is currently registered. onResume registers only when this
	 * is false, and onPause and onDestroy unregister only when it is true.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Taken from the activity in the constructor and null-checked before each cancel call.
	 */
	private NotificationManager notificationManager;
	private Context appContext;
	/**
	 * 接收别名设置以及标签设置的返回值
	 */
	private BroadcastReceiver tagAliasReceiver = new BroadcastReceiver() {
		
		// Routes the JPushMessage from the "message" extra to a handler chosen by the "flag"
		// extra. Only three flag values are handled, and any other flag does nothing.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String data = intent.getStringExtra("data");

			if (TAG_ALIAS_ACTION.equals(action)) {
				String flag = intent.getStringExtra("flag");
				JPushMessage jpushMsg = (JPushMessage) intent
						.getSerializableExtra("message");
				if ("onAliasOperatorResult".equals(flag)) {
					onAliasResult(jpushMsg);
				} else if ("onCheckTagOperatorResult".equals(flag)) {
					onCheckTagResult(jpushMsg);
				} else if ("onTagOperatorResult".equals(flag)) {
					onTagResult(jpushMsg);
				}
			}

		}

	};
	/**
	 * Filled in the constructor with TAG_ALIAS_ACTION. registerTagAliasReceiver uses it, so
	 * registration must come after construction.
	 */
	private IntentFilter receiverFilter = new IntentFilter();

	/**
	 * Part of the CallBack interface. Forwards a custom push message string to the page function
	 * cipJPush.onReceiveMessage.
	 */
	@Override
	public void onMessageReceived(String result) {

		execJs(new CIArgs("cipJPush.onReceiveMessage"), result);

	}

	public CIPJPush(CIInterface f_cipCxt) {
		super(f_cipCxt);
		// The system NotificationManager lets local notifications be cancelled directly as well as
		// through JPush.
		notificationManager = (NotificationManager)f_cipCxt.getCIActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		appContext = cipCxt.getCIActivity();
		receiverFilter.addAction(TAG_ALIAS_ACTION);
	}

	@ORMPluginInteface
	@Deprecated
	public String isPushStopped(String[] args, CIArgs jsArgs) {
		// Sends and returns {"result":0} when push is stopped and {"result":1} when it is running,
		// which is the reverse of the boolean. If a JSONException occurs, the fallback string
		// holds the result as the text "0" and is returned without calling execJs.
		JSONObject json = new JSONObject();
		try {
			boolean isStop = JPushInterface.isPushStopped(cipCxt.getCIActivity().getApplicationContext());
			json.put("result", isStop ?0:1);
			String re = json.toString();
			this.execJs(jsArgs, re);
			return re;
		} catch (JSONException e) {
		}
		return "{\"result\":\"0\"}";
	}

	/**
	 * 直接停止推送，不需要参数
	 */
	@ORMPluginInteface
	public void stopPush(String[] data, CIArgs cbArgs) {
		// Queues the stop on mHandler. Neither data nor cbArgs reach the SDK call, and no reply is
		// sent.
		postStopPush(data);
	}

	/**
	 * 直接恢复推送，不需要参数
	 */
	@ORMPluginInteface
	public void resumePush(String[] data, CIArgs cbArgs) {
		postResumePush(data);
	}
	
	/**
	 * 设置应用角标数字。 JavaScript caller: <br>
	 * 
	 * <pre>
	 * setBadgeNumber('1', function(result) {});
	 * </pre>
	 * 
	 * 参数：角标数字
	 */
	@ORMPluginInteface
	public void setBadgeNumber(String[] args, CIArgs cbArgs) {
		// Needs at least one argument; with none, nothing happens. A first argument that is not an
		// integer leaves badgeNum at 0, so 'abc' sets the badge to 0.
		if (args != null && args.length >= 1) {
			int badgeNum = 0;
			try {
				badgeNum = Integer.parseInt(args[0]);
			} catch (Exception ex) {
			}
			JPushInterface.setBadgeNumber(cipCxt.getCIActivity(), badgeNum);
		}
	}
	
	@ORMPluginInteface
	public String getRegistrationID(String[] args, CIArgs cbArgs) {
		return queryRegistrationId(args, cbArgs);
	}
	
	@ORMPluginInteface
	public String getConnectionState(String[] args, CIArgs cbArgs) {
		return queryConnectionState(args, cbArgs);
	}

	@ORMPluginInteface
	public void clearAllNotifications(String[] data, CIArgs cbArgs) {
		postClearAllNotifications(data);
	}

	@ORMPluginInteface
	public void clearLocalNotifications(String[] data, CIArgs cbArgs) {
		postClearLocalNotifications(data);
	}

	@ORMPluginInteface
	public void clearNotificationById(String[] data, CIArgs cbArgs) {
		postClearNotificationById(data);
	}

	/**
	 * 仅Android平台有效，上报通知已被打开。
	 * @param data
	 * @param cbArgs
	 */
	@ORMPluginInteface
	@Deprecated
	public void reportNotificationOpened(String[] data, CIArgs cbArgs) {
		postReportNotificationOpened(data);
	}

	@ORMPluginInteface
	@Deprecated
	public void setLatestNotificationNumber(String[] data, CIArgs cbArgs) {
		postSetLatestNotificationNumber(data);
	}

	@ORMPluginInteface
	@Deprecated
	public void setPushTime(String[] data, CIArgs cbArgs) {
		postSetPushTime(data);
	}

	@ORMPluginInteface
	@Deprecated
	public void setSilenceTime(String[] data, CIArgs cbArgs) {
		postSetSilenceTime(data);
	}

	@ORMPluginInteface
	@Deprecated
	public void setAliasAndTags(String[] data, CIArgs cbArgs) {
		// Unlike setAlias and setTags, this runs at once with no in-progress guard. It is answered
		// through a TagAliasCallback, not through the broadcast receiver.
		dispatchSetAliasAndTags(data, cbArgs);

	}

	/**
	 * 通常不需要客户代码显式的对 Tag 增删，只需调用 setTags 即可。
	 * 
	 * @param data
	 * @param cbArgs
	 */
	@ORMPluginInteface
	public void setTags(String[] data, CIArgs cbArgs) {
		// A call made while an earlier tags request is still pending is dropped without calling
		// its cbArgs.
		if (tagsInProgress) {
			return;
		}
		tagsInProgress = true;
		// Saved before posting so onTagResult can answer. postSetTags clears tagsInProgress itself
		// when the arguments are missing.
		tagsCallbackArgs = cbArgs;
		postSetTags(data);
	}

	@ORMPluginInteface
	public void setAlias(String[] data, CIArgs cbArgs) {
		// A call made while an earlier alias request is still pending is dropped without calling
		// its cbArgs.
		if (aliasInProgress) {
			return;
		}
		aliasInProgress = true;
		aliasCallbackArgs = cbArgs;
		postSetAlias(data);
	}

	@ORMPluginInteface
	public void addLocalNotification(String[] data, CIArgs cbArgs) {
		postLocalNotification(data);
	}

	@ORMPluginInteface
	public void removeLocalNotification(String[] data, CIArgs cbArgs) {
		postRemoveLocalNotification(data);
	}

	@ORMPluginInteface
	public void disableLocalNotificationAlertView(String[] args, CIArgs cbArgs) {

	}

	@ORMPluginInteface
	public void keepPushOnPause(String[] args, CIArgs cbArgs) {
		// Only a first argument that parses to 1 enables the flag. For example, ['1'] gives true,
		// while ['0'], ['x'] or no arguments give false. The flag is then passed to
		// setNoticeFilter under this plugin's name.
		if (args != null && args.length >= 1) {
			try {
				int _intNum = Integer.parseInt(args[0]);
				if (_intNum == 1) {
					keepPushOnPauseEnabled = true;
				} else {
					keepPushOnPauseEnabled = false;
				}
			} catch (Exception e) {
				logger.e(e);
				keepPushOnPauseEnabled = false;
			}
		} else {
			keepPushOnPauseEnabled = false;
		}

		if (keepPushOnPauseEnabled) {
			setNoticeFilter(getPluginName(), true);
		} else {
			setNoticeFilter(getPluginName(), false);
		}
	}

	/**
	 * setTags 的回调。
	 * 
	 * @param jpushMessage
	 */
	public void onTagResult(JPushMessage jpushMessage) {
		// Copies the error code as a string, the alias, and the tags (as a list, when present)
		// into SetTagsResultVO, then sends it as JSON to the callback saved by setTags.
		SetTagsResultVO result = new SetTagsResultVO();
		result.setResult(String.valueOf(jpushMessage.getErrorCode()));
		result.setAlias(jpushMessage.getAlias());
		if (jpushMessage.getTags() != null) {
			List<String> _list = new ArrayList<String>();
			Set<String> _set = jpushMessage.getTags();
			_list.addAll(_set);
			result.setTags(_list);
		}
		// Cleared before execJs, so a setTags call made from inside the JavaScript callback is not
		// dropped.
		tagsInProgress = false;
		execJs(tagsCallbackArgs, JsonFactory.getInstance().toJson(result));
	};

	/**
	 * setAlias 的回调。
	 * 
	 * @param jpushMessage
	 */

	public void onAliasResult(JPushMessage jpushMessage) {
		// Builds the same result object as onTagResult but leaves the tags unset.
		SetTagsResultVO result = new SetTagsResultVO();
		result.setResult(String.valueOf(jpushMessage.getErrorCode()));
		result.setAlias(jpushMessage.getAlias());
		aliasInProgress = false;
		execJs(aliasCallbackArgs, JsonFactory.getInstance().toJson(result));
	};

	/**
	 * Check-tag results are received here but produce no callback.
	 */
	public void onCheckTagResult(JPushMessage jpushMessage) {
	}

	@Override
	public String getPluginName() {
		// Matches the "cipJPush." prefix of the event functions called from execJs, and is passed
		// to setNoticeFilter.
		return "cipJPush";
	}

	@Override
	/**
	 * 在onCreate生命周期注册别名/标签结果的广播接收器
	 */
	public boolean onCreate() {
		// receiverRegistered is set only if registration did not throw, so onResume will try again
		// after a failure.
		try {
			registerTagAliasReceiver();
			receiverRegistered = true;
		} catch (Exception e) {
			logger.e("registerReceiver error!");
		}
		return false;
	}

	@Override
	public boolean onPause() {
		// Without keepPushOnPause, pausing detaches this page from MyReceiver and the receiver, so
		// push events and tag or alias results stop arriving until onResume.
		if (!keepPushOnPauseEnabled) {
			MyReceiver.callBack = null;
		}
		try {
			if (receiverRegistered && !keepPushOnPauseEnabled) {
				cipCxt.getCIActivity().unregisterReceiver(tagAliasReceiver);
				receiverRegistered = false;
			}
		} catch (Exception e) {
			logger.e("unregisterReceiver error!");
		}
		return false;
	}

	@Override
	/**
	 * 注销广播接收器。
	 */
	public boolean onDestroy() {
		// Clears the shared callBack only if it still points here, so a page that took it over in
		// its own onResume stays attached.
		if (MyReceiver.callBack == this) {
			MyReceiver.callBack = null;
		}
		try {
			if (receiverRegistered) {
				cipCxt.getCIActivity().unregisterReceiver(tagAliasReceiver);
				receiverRegistered = false;
			}
		} catch (Exception e) {
			logger.e("unregisterReceiver error!");
		}
		return false;
	}

	/**
	 * Runs on every resume, so JPush init is repeated each time. The replay thread starts only
	 * when MyReceiver.hasStored is set. The database is opened here but read on the worker thread.
	 */
	@Override
	public boolean onResume() {
		logger.i("start");
		// 推送交给本页面
		MyReceiver.callBack = this;
		JPushInterface.init(cipCxt.getCIActivity().getApplicationContext()); // 初始化
		if(MyReceiver.hasStored!=null){
			final Context context = cipCxt.getCIActivity();
			// Opened on the calling thread and captured by the worker thread. The finally block
			// closes it on every path, including the early return for an empty id list.
			SQLiteDatabase db = new DBHelper(cipCxt.getCIActivity(), "cipJPush.db",null,  1).getWritableDatabase();
			// 重新发送数据库中暂存的广播
			new Thread(){
				public void run() {
					try {
					List<Integer> ids = DBFunction.queryIds(db);
					if(ids.size()==0){
						return;
					}
					// Each stored id is loaded back into an Intent and rebroadcast, in the order
					// queryIds returns them.
					for(int i=0;i<ids.size();i++){
						Intent nIntent =  DBFunction.queryIntent(db, ids.get(i));
						context.sendBroadcast(nIntent);
					}
					// Sent only after every stored intent has been rebroadcast. It is not sent
					// when the list is empty.
					Intent _nIntent = new Intent();
					_nIntent.setAction("com.zaldavan.orm.cipjpush.BROADCAST_DELETE_INTENTS_IN_DB");
					_nIntent.addCategory("com.zaldavan.orm.cipjpush.transit");
					context.sendBroadcast(_nIntent);
					} finally {
						db.close();
					}
				};
			}.start();
		}
		
		// Needs both fields set. Nulling openedIntent afterwards makes this call happen once per stored
		// value, not on every resume.
		if(MyReceiver.openedIntent!=null &&  MyReceiver.hasStored!=null){
			try {
				// deliver gets the activity as context together with the stored intent.
				MyReceiver.deliver(cipCxt.getCIActivity(), MyReceiver.openedIntent);
				MyReceiver.openedIntent = null;
			} catch (Exception e1) {
				logger.e("registerReceiver error!");
			}
		}

		try {
			// This is needed after onPause unregistered the receiver. The flag stops a second
			// registration when keepPushOnPause kept it registered.
			if (!receiverRegistered) {
				registerTagAliasReceiver();
				receiverRegistered = true;
			}
		} catch (Exception e) {
			logger.e("registerReceiver error!");
		}
		return false;
	}

	private void registerTagAliasReceiver() {
		Context activity = cipCxt.getCIActivity();
		// On Android 13 (TIRAMISU) and later, the receiver is registered as not exported, so it
		// does not receive broadcasts from other apps. Earlier versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(tagAliasReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(tagAliasReceiver, receiverFilter);
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		if (msg == null) {
			return;
		}

		// Messages posted without a Bundle still give an empty Bundle from getData, so
		// getStringArray returns null for them. Their handlers do not use data.
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case MSG_STOP_PUSH:// 停止推送
			stopPushNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_RESUME_PUSH:// 恢复推送
			resumePushNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_CLEAR_ALL_NOTIFICATIONS:// 清除全部通知
			clearAllNotificationsNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_CLEAR_NOTIFICATION_BY_ID:// 根据id清除通知
			clearNotificationByIdNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_DO_NOTHING:
			doNothing(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_NO_OP:
			break;
		case MSG_REPORT_NOTIFICATION_OPENED_BY_ID:
			reportNotificationOpenedNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_SET_ALIAS:
			setAliasNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_SET_TAGS:
			setTagsNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_SET_PUSH_TIME_BY_WEEK_DAY:
			setPushTimeNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_SET_SILENCE_TIME:
			setSilenceTimeNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_SET_LATEST_NOTIFICATION_NUMBER:
			setLatestNotificationNumberNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_ADD_LOCAL_NOTIFICATION:
			scheduleLocalNotification(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_REMOVE_LOCAL_NOTIFICATION:
			removeLocalNotificationNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		case MSG_CLEAR_ALL_LOCAL_NOTIFICATIONS:// 清空本地通知(强制清除所有与本地通知)
			clearLocalNotificationsNow(bundle.getStringArray(MSG_DATA_TAG));
			break;
		default:
			// Codes not listed here go to CIPlugin's own handling.
			super.onHandleMessage(msg);
		}
	}

	/**
	 * Any code here that equals one handled by CIPlugin is caught by this switch first and never
	 * reaches the superclass.
	 */
	private static final int MSG_STOP_PUSH = 2;
	private static final int MSG_RESUME_PUSH = 3;
	private static final int MSG_DO_NOTHING = 4;
	private static final int MSG_NO_OP = 5;
	private static final int MSG_SET_ALIAS = 6;
	private static final int MSG_SET_TAGS = 7;
	private static final int MSG_REPORT_NOTIFICATION_OPENED_BY_ID = 9;
	private static final int MSG_CLEAR_ALL_NOTIFICATIONS = 10;
	private static final int MSG_CLEAR_NOTIFICATION_BY_ID = 11;
	private static final int MSG_SET_PUSH_TIME_BY_WEEK_DAY = 12;
	private static final int MSG_SET_SILENCE_TIME = 13;
	private static final int MSG_SET_LATEST_NOTIFICATION_NUMBER = 14;
	private static final int MSG_ADD_LOCAL_NOTIFICATION = 16;
	private static final int MSG_REMOVE_LOCAL_NOTIFICATION = 17;
	private static final int MSG_CLEAR_ALL_LOCAL_NOTIFICATIONS = 18;
	/**
	 * Bundle key under which each post method stores the JavaScript argument array.
	 */
	private static final String MSG_DATA_TAG = "data";

	private String queryConnectionState(String[] args, CIArgs cbArgs) {
		JSONObject json = new JSONObject();
		try {
			// Reports 0 when JPush is connected and 1 when it is not. For example, a connected
			// state sends {"result":0}.
			json.put("result", !JPushInterface.getConnectionState(appContext.getApplicationContext()) ? 1 : 0);
			String re = json.toString();
			execJs(cbArgs, re);
			return re;
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error, this fallback is returned without calling execJs.
			return "{result:0}";
		}
	}

	/**
	 * If putting the ID fails, an empty object "{}" is still sent and returned.
	 */
	private String queryRegistrationId(String[] args, CIArgs cbArgs) {
		JSONObject json = new JSONObject();
		try {
			json.put("registrationID",
					JPushInterface.getRegistrationID(cipCxt.getCIActivity().getApplicationContext()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String re = json.toString();
		execJs(cbArgs, re);
		return re;
	}

	private void postStopPush(String[] data) {
		Message msg = new Message();
		// msg.obj and msg.what are all this message carries. No Bundle is attached, so stopPushNow
		// gets null data.
		msg.obj = this;
		msg.what = MSG_STOP_PUSH;
		mHandler.sendMessage(msg);
	}

	private void stopPushNow(String[] data) {
		JPushInterface.stopPush(cipCxt.getCIActivity().getApplicationContext()); // 停止推送
	}

	private void doNothing(String[] data) {
		;
	}

	private void postResumePush(String[] data) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_RESUME_PUSH;
		mHandler.sendMessage(msg);
	}

	private void resumePushNow(String[] data) {
		JPushInterface.resumePush(cipCxt.getCIActivity().getApplicationContext()); // 恢复推送
	}


	private void postClearAllNotifications(String[] data) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_CLEAR_ALL_NOTIFICATIONS;
		mHandler.sendMessage(msg);
	}

	private void clearAllNotificationsNow(String[] data) {
		JPushInterface.clearAllNotifications(cipCxt.getCIActivity().getApplicationContext()); // 清除通知
	}

	private void postClearNotificationById(String[] data) {
		// The argument check runs on the calling thread. The handler side then reads data[0]
		// without checking it.
		if (data == null || data.length < 1) {
			errorCallback("clearNotificationById", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_CLEAR_NOTIFICATION_BY_ID;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data); // 根据id清除单条通知
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private void clearNotificationByIdNow(String[] data) {

		// Expects data[0] such as {"notificationId":5}. A missing or non-integer id logs the
		// JSONException and clears nothing.
		String paramJson = data[0];
		try {
			JSONObject json = new JSONObject(paramJson);
			int id = json.getInt("notificationId");
			JPushInterface.clearNotificationById(cipCxt.getCIActivity().getApplicationContext(), id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	private void postClearLocalNotifications(String[] data) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_CLEAR_ALL_LOCAL_NOTIFICATIONS;
		mHandler.sendMessage(msg);
	}

	private void clearLocalNotificationsNow(String[] data) {
		// JPush removes its local notifications, and cancelAll then removes every notification
		// this app is showing, whatever its source.
		JPushInterface.clearLocalNotifications(appContext.getApplicationContext());
		if(notificationManager!=null){
			notificationManager.cancelAll();
		}
	}

	@Deprecated
	private void postReportNotificationOpened(String[] data) {
		if (data == null || data.length < 1) {
			errorCallback("reportNotificationOpened", "error params!");
			return;
		}
		
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_REPORT_NOTIFICATION_OPENED_BY_ID;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	@Deprecated
	private void reportNotificationOpenedNow(String[] data) {
		// optString gives "" when msgId is absent. If parsing fails, msgId stays null and the
		// report is still sent with null.
		String paramJson = data[0];
		String msgId = null;
		try {
			JSONObject json = new JSONObject(paramJson);
			msgId = json.optString("msgId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JPushInterface.reportNotificationOpened(cipCxt.getCIActivity().getApplicationContext(), msgId);
	}

	private void postSetAlias(String[] data) {
		if (data == null || data.length < 1) {
			// Resetting the flag here keeps one bad call from blocking every later setAlias.
			aliasInProgress = false;
			errorCallback("setAlias", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_SET_ALIAS;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private void setAliasNow(String[] data) {
		String paramJson = data[0];
		try {
			// A missing "alias" key throws into the catch block, which reports the error and
			// resets the flag. On success, the result arrives later through tagAliasReceiver.
			String alias = new JSONObject(paramJson).getString("alias");
			// 别名为空时删除别名，11 为操作序号
			if (StringUtils.isNull(alias)) {
				JPushInterface.deleteAlias(cipCxt.getCIActivity(), 11);
			} else {
				JPushInterface.setAlias(cipCxt.getCIActivity().getApplicationContext(), 11, alias);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCallback("setAlias", finder.getString("cipjpush_error_toast"));
			aliasInProgress = false;
			logger.e(e);
		}
	}

	private void postSetTags(String[] data) {
		if (data == null || data.length < 1) {
			tagsInProgress = false;
			errorCallback("setTags", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_SET_TAGS;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private void setTagsNow(String[] data) {
		String paramJson = data[0];
		try {
			JSONObject json = new JSONObject(paramJson);
			Set<String> tags = new HashSet<String>();
			// Example: {"tags":["a","a","b"]} gives the set {a,b}, which is filtered and passed to
			// setTags. Both {"tags":""} and {"tags":[]} fall through to cleanTags. A missing key
			// or a non-array string throws and goes to the catch block.
			if (!StringUtils.isNull(json.getString("tags"))) {
				JSONArray tagsArr = json.getJSONArray("tags");
				if (tagsArr != null) {
					for (int i = 0; i < tagsArr.length(); i++) {
						tags.add(tagsArr.getString(i));
					}
				}
				// The set can become non-empty only from the array. Duplicates collapse in the
				// HashSet, so ["a","a"] sends just one tag.
				if (!tags.isEmpty()) {
					JPushInterface.setTags(cipCxt.getCIActivity().getApplicationContext(), 11,
							JPushInterface.filterValidTags(tags));
					return;
				}
			}
			// 标签为空时清除全部标签
			JPushInterface.cleanTags(cipCxt.getCIActivity(), 11);
		} catch (Exception e) {
			e.printStackTrace();
			// The flag is reset before errorCallback so a retry made from the error handler is
			// accepted.
			tagsInProgress = false;
			errorCallback("setTags", finder.getString("cipjpush_error_toast"));
		}
	}

	@Deprecated
	private void postSetLatestNotificationNumber(String[] args) {
		if (args == null || args.length < 1) {
			errorCallback("setLatestNotificationNumber", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_SET_LATEST_NOTIFICATION_NUMBER;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, args);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	@Deprecated
	private void setLatestNotificationNumberNow(String[] data) {
		String paramJson = data[0];
		try {
			JSONObject json = new JSONObject(paramJson);
			// Expects {"maxNum": n}. If the key is missing, the exception is logged and the limit
			// is left unchanged.
			int maxNum = json.getInt("maxNum");
			JPushInterface.setLatestNotificationNumber(appContext.getApplicationContext(), maxNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Deprecated
	private void postSetPushTime(String[] data) {
		if (data == null || data.length < 1) {
			errorCallback("setPushTime", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_SET_PUSH_TIME_BY_WEEK_DAY;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	@Deprecated
	private void setPushTimeNow(String[] data) {
		String paramJson = data[0];
		Set<Integer> days = new HashSet<Integer>();
		int startHour = 0;
		int endHour = 0;
		// A failure partway still reaches setPushTime with whatever was read by then. For example,
		// if "endHour" is missing, startHour keeps its value, endHour stays 0, and the days
		// already parsed are kept.
		try {
			JSONObject json = new JSONObject(paramJson);
			JSONArray daysArr = json.getJSONArray("weekDays");
			if (daysArr != null) {
				for (int i = 0; i < daysArr.length(); i++) {
					int day = daysArr.getInt(i);
					days.add(day);
				}
			}
			startHour = json.getInt("startHour");
			endHour = json.getInt("endHour");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JPushInterface.setPushTime(cipCxt.getCIActivity().getApplicationContext(), days, startHour, endHour);
	}

	@Deprecated
	private void postSetSilenceTime(String[] data) {
		if (data == null || data.length < 1) {
			errorCallback("setSilenceTime", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_SET_SILENCE_TIME;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	@Deprecated
	private void setSilenceTimeNow(String[] data) {
		String paramJson = data[0];
		try {
			// All four fields are required. If any one is missing, nothing is set.
			JSONObject json = new JSONObject(paramJson);
			int startHour = json.getInt("startHour");
			int startMinute = json.getInt("startMinute");
			int endHour = json.getInt("endHour");
			int endMinute = json.getInt("endMinute");
			JPushInterface.setSilenceTime(appContext.getApplicationContext(), startHour, startMinute, endHour, endMinute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dispatchSetAliasAndTags(String[] args, CIArgs cbArgs) {
		if (args == null || args.length < 1) {
			errorCallback("setAliasAndTags", "error params!");
			return;
		}
		setAliasAndTagsNow(args, cbArgs);
		return;
	}

	private void setAliasAndTagsNow(String[] data, final CIArgs callBackArgs) {
		String paramJson = data[0];
		Set<String> tags = null;
		String alias = null;
		try {
			JSONObject json = new JSONObject(paramJson);
			// If "alias" or "tags" is missing, parsing stops there: alias and tags keep whatever
			// values were read, possibly null, and setAliasAndTags is still called with them.
			alias = json.getString("alias");
			JSONArray tagsArr = json.getJSONArray("tags");
			if (tagsArr != null) {
				tags = new HashSet<String>();
				for (int i = 0; i < tagsArr.length(); i++) {
					tags.add(tagsArr.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Each call captures its own callBackArgs, so overlapping calls each get their own reply,
		// unlike the single saved field used by setAlias and setTags.
		TagAliasCallback callback = new TagAliasCallback() {

			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				SetTagsResultVO result = new SetTagsResultVO();
				result.setResult(String.valueOf(code));
				result.setAlias(alias);
				if (tags != null) {
					List<String> _list = new ArrayList<String>();
					_list.addAll(tags);
					result.setTags(_list);
				}
				execJs(callBackArgs, JsonFactory.getInstance().toJson(result));
			}
		};

		JPushInterface.setAliasAndTags(cipCxt.getCIActivity().getApplicationContext(), alias, JPushInterface.filterValidTags(tags), callback);
	}

	private void postLocalNotification(String[] data) {
		if (data == null || data.length < 1) {
			errorCallback("addLocalNotification", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_ADD_LOCAL_NOTIFICATION;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private void scheduleLocalNotification(String[] data) {
		String paramJson = data[0];
		try {
			JSONObject json = new JSONObject(paramJson);
			// builderId, notificationId and broadCastTime are required, and a missing one aborts
			// the whole call. title, content and extras default to "" when absent.
			long builderId = json.getLong("builderId");
			String title = json.optString("title");
			String content = json.optString("content");
			String extras = json.optString("extras");
			long notificationId = json.getLong("notificationId");
			long broadCastTime = json.getLong("broadCastTime");
			JPushLocalNotification jLocalNotification = new JPushLocalNotification();
			jLocalNotification.setBuilderId(builderId);
			jLocalNotification.setContent(content);
			jLocalNotification.setTitle(title);
			jLocalNotification.setNotificationId(notificationId);
			// broadCastTime is a delay in milliseconds from now. For example, 60000 schedules the
			// notification one minute after this call.
			long _broadCastTime = System.currentTimeMillis()+broadCastTime;
			logger.i("ylt", _broadCastTime+"");
			jLocalNotification.setBroadcastTime(_broadCastTime);
			jLocalNotification.setExtras(extras);
			JPushInterface.addLocalNotification(appContext.getApplicationContext(), jLocalNotification);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void postRemoveLocalNotification(String[] data) {
		if (data == null || data.length < 1) {
			errorCallback("removeLocalNotification", "error params!");
			return;
		}
		Message msg = new Message();
		msg.obj = this;
		msg.what = MSG_REMOVE_LOCAL_NOTIFICATION;
		Bundle b = new Bundle();
		b.putStringArray(MSG_DATA_TAG, data);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private void removeLocalNotificationNow(String[] data) {
		String paramJson = data[0];
		try {
			JSONObject json = new JSONObject(paramJson);
			long notificationId = json.getLong("notificationId");
			JPushInterface.removeLocalNotification(appContext.getApplicationContext(), notificationId);
			//取消notificationmanager的显示
			if(notificationManager!= null){
				// The cast keeps only the low 32 bits. An id above Integer.MAX_VALUE therefore
				// cancels a different int id than the one JPush removed.
				notificationManager.cancel((int) notificationId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionChanged(String result) {
		execJs(new CIArgs("cipJPush.onReceiveConnectionChange"), result);
	}

	@Override
	public void onRegistrationReceived(String result) {
		execJs(new CIArgs("cipJPush.onReceiveRegistration"), result);
	}

	@Override
	public void onNotificationReceived(String result) {
		execJs(new CIArgs("cipJPush.onReceiveNotification"), result);
		
	}

	@Override
	public void onNotificationOpened(String result) {
		logger.i("start");
		execJs(new CIArgs("cipJPush.onReceiveNotificationOpen"), result);
	}
}
