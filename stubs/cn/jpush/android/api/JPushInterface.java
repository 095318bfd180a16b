/*
 * Stand-in for JPushInterface of the JPush Android client (not served by any registry here). No push
 * server is contacted: the client's state (stopped or not, the registration id made once per
 * install, alias, tags, badge, push time and silence time) is kept in the app's preferences file
 * "jpush_client"; alias and tag operations are answered at once, through the callback or through
 * the result broadcast "com.jpush.tagandalias.action" (extras "flag" and "message") the app listens
 * for; local notifications are posted, removed and cleared through the platform NotificationManager,
 * and tapping one sends ACTION_NOTIFICATION_OPENED to the app.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import cn.jpush.android.data.JPushLocalNotification;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String RESULT_ACTION = "com.jpush.tagandalias.action";
    private static final String CHANNEL_ID = "jpush_local";
    private static final Pattern VALID_TAG = Pattern.compile("[\\w\\u4e00-\\u9fa5@!#$&*+=.|]{1,40}");

    /** Local notifications are scheduled and shown on the main thread. */
    private static Handler handler;
    private static final Map<Integer, Runnable> pending = new HashMap<Integer, Runnable>();
    private static final Set<Integer> shown = new HashSet<Integer>();

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush_client", Context.MODE_PRIVATE);
    }

    /** Makes the registration id on the first call of an install and announces it to the app. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains("registration_id")) {
            return;
        }
        // The id is random and made on the device at once, with no server asked; the real client
        // receives its registration id from the JPush server and announces it only then.
        String rid = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        prefs.edit().putString("registration_id", rid).commit();
        Intent intent = new Intent(ACTION_REGISTRATION_ID).putExtra(EXTRA_REGISTRATION_ID, rid);
        context.sendBroadcast(toApp(context, intent));
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    /** Always false: no push server is connected. */
    public static boolean getConnectionState(Context context) {
        return false;
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        // Only the flag is stored and nothing here reads it but isPushStopped, whereas the real
        // client stops its push service.
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    public static void setBadgeNumber(Context context, int num) {
        // Only stored; the real client also sets the launcher badge on devices that support it.
        prefs(context).edit().putInt("badge", num).commit();
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
        // Only stored; show never limits how many notifications stay in the bar, as the real
        // client does.
        prefs(context).edit().putInt("latest_notification_number", maxNum).commit();
    }

    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
        // Only stored; show here posts a notification at any hour or day.
        prefs(context).edit().putString("push_days", weekDays == null ? "" : TextUtils.join(",", weekDays))
                .putInt("push_start_hour", startHour).putInt("push_end_hour", endHour).commit();
    }

    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        // Only stored, as text: 22, 30, 7, 5 gives "22:30-07:05"; notifications here are not
        // silenced in that window, unlike in the real client.
        prefs(context).edit().putString("silence_time",
                String.format("%02d:%02d-%02d:%02d", startHour, startMinute, endHour, endMinute)).commit();
    }

    /** Reporting goes to the push server, which is not there. */
    public static void reportNotificationOpened(Context context, String msgId) {
    }

    /**
     * The sequence is ignored and the result always has error code 0; the real client sends the
     * alias to the server and answers later, possibly with an error.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).commit();
        sendResult(context, "onAliasOperatorResult", new JPushMessage(0, alias, null));
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").commit();
        sendResult(context, "onAliasOperatorResult", new JPushMessage(0, null, null));
    }

    /**
     * Tags are stored as given, with no check of their form, and the result always has error code
     * 0.
     */
    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", tags).commit();
        sendResult(context, "onTagOperatorResult", new JPushMessage(0, null, tags));
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove("tags").commit();
        sendResult(context, "onTagOperatorResult", new JPushMessage(0, null, new HashSet<String>()));
    }

    /** A null alias or tags leaves that part unchanged; the callback gets the values set. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (alias != null) {
            editor.putString("alias", alias);
        }
        if (tags != null) {
            editor.putStringSet("tags", tags);
        }
        editor.commit();
        if (callback != null) {
            // The callback runs at once on the caller's thread with code 0, even for tags
            // filterValidTags would drop; the real client answers later, after the server.
            callback.gotResult(0, alias, tags);
        }
    }

    /** Keeps the tags of 1 to 40 letters, digits, _ or Chinese characters, or of @!#$&*+=.| */
    public static Set<String> filterValidTags(Set<String> tags) {
        if (tags == null) {
            return null;
        }
        Set<String> valid = new LinkedHashSet<String>();
        for (String tag : tags) {
            if (tag != null && VALID_TAG.matcher(tag).matches()) {
                valid.add(tag);
            }
        }
        return valid;
    }

    private static void sendResult(Context context, String flag, JPushMessage message) {
        Intent intent = new Intent(RESULT_ACTION).setPackage(context.getPackageName());
        intent.putExtra("flag", flag);
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    private static Intent toApp(Context context, Intent intent) {
        return intent.setPackage(context.getPackageName());
    }

    /** Posts the notification at its broadcast time (at once if that has passed). */
    public static void addLocalNotification(Context context, final JPushLocalNotification notification) {
        final Context app = context.getApplicationContext();
        final int id = (int) notification.getNotificationId();
        Runnable post = new Runnable() {
            @Override
            public void run() {
                pending.remove(id);
                show(app, id, notification);
            }
        };
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(pending.put(id, post));
        handler.postDelayed(post, Math.max(0, notification.getBroadcastTime() - System.currentTimeMillis()));
    }

    public static void removeLocalNotification(Context context, long notificationId) {
        int id = (int) notificationId;
        if (handler != null) {
            handler.removeCallbacks(pending.remove(id));
        }
        clearNotificationById(context, id);
    }

    public static void clearLocalNotifications(Context context) {
        if (handler != null) {
            for (Runnable post : pending.values()) {
                handler.removeCallbacks(post);
            }
        }
        pending.clear();
        clearAllNotifications(context);
    }

    /** Removes every notification this client has shown. */
    public static void clearAllNotifications(Context context) {
        NotificationManager manager = manager(context);
        for (Integer id : shown) {
            manager.cancel(id);
        }
        shown.clear();
    }

    public static void clearNotificationById(Context context, int notificationId) {
        manager(context).cancel(notificationId);
        shown.remove(notificationId);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void show(Context context, int id, JPushLocalNotification notification) {
        NotificationManager manager = manager(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent opened = toApp(context, new Intent(ACTION_NOTIFICATION_OPENED))
                .putExtra(EXTRA_NOTIFICATION_TITLE, notification.getTitle())
                .putExtra(EXTRA_ALERT, notification.getContent())
                .putExtra(EXTRA_EXTRA, notification.getExtras())
                .putExtra(EXTRA_NOTIFICATION_ID, id);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getContent())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, opened, flags));
        manager.notify(id, builder.build());
        shown.add(id);
    }
}
