/*
 * Static Android helpers for screen units, soft keyboard, transitions, system state queries,
 * settings pages, launcher shortcuts and session teardown. Most state queries read ActivityManager
 * task or process lists and swallow exceptions, falling back to false, zero or an empty string.
 * logout runs the private cleanup helpers in a fixed order (files, downloads, chosen
 * SharedPreferences files, PreferPJUtils, the reflective NetDataResolver store, cookies,
 * LocalDataUtil) and then routes by backtype. registerShortcut builds dynamic shortcuts whose
 * intent stacks start at StartActivity, and unRegisterShortcut disables and removes them again.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zaldavan.orm.base.CIIntent;
import com.zaldavan.orm.base.dl.DlFactory;
import com.zaldavan.orm.base.http.PersistentCookieStore;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.model.JumpPageData;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;
import com.zaldavan.orm.lib.ci.cic.ui.NewCheckAppFragment;
import com.zaldavan.orm.lib.ci.cic.ui.StartActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UIUtils {

    //消息通知栏
    public static boolean areNotificationsEnabled() {
        // Uses the application object from ORM.getInstance() rather than a caller context, so no
        // Context argument is needed.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ORM.getInstance().getApplication());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Decodes with the platform default charset; any failure, such as a missing asset, is logged
     * and the method returns the empty string.
     */
    public static String assetFileToString(Context context, String filename) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filename);
            BufferedReader bufadr = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer stringbuffer = new StringBuffer();
            String temp = null;
            // readLine drops line terminators and nothing is appended in their place, so an asset
            // holding "a", newline, "b" comes back as "ab".
            while ((temp = bufadr.readLine()) != null) {
                stringbuffer.append(temp);
            }
            return stringbuffer.toString();
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }
        return "";
    }

    /**
     * The class is loaded by name at runtime, so a build without NetDataResolver still runs; a
     * missing class, method or Context constructor, or a throwing deleteAll, is logged and logout
     * carries on.
     */
    private static void deleteHttpResolver(Context context) {
        try {
            Class<?> clz = Class.forName("com.zaldavan.orm.lib.ci.plugin.NetDataResolver");
            Method method = clz.getDeclaredMethod("deleteAll");
            if (method != null) {
                Constructor<?> constructor = clz.getConstructor(Context.class);
                Object object = constructor.newInstance(context);
                method.invoke(object);
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
    }

    public static int dipToPx(Context context, float value) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // applyDimension multiplies by the display density; for example 10dp at density 1.5 gives
        // 15.0, and 10.5dp gives 15.75.
        float pxValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
        // The cast truncates toward zero rather than rounding, so 15.75 becomes 15.
        int px = (int) pxValue;
        return px;
    }

    public static void dismissInput(EditText mInput) {
        mInput.requestFocus();
        // The cursor goes to the length of the trimmed text, which is the end only when there is
        // no surrounding whitespace; for " ab " it lands at 2.
        Selection.setSelection(mInput.getText(), mInput.getText().toString().trim().length());
        //输入法控制工具
        InputMethodManager imm = (InputMethodManager) mInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // 强制隐藏输入法
        imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    /**
     * overridePendingTransition only affects the transition that was just requested, so call this
     * right after startActivity (isIn true, zooming the new screen in) or finish (isIn false,
     * zooming the old screen out).
     */
    public static void doAnimSmallToBig(Activity context, boolean isIn) {
        if (isIn) {
            context.overridePendingTransition(R.anim.orm_widget_zoom_enter, R.anim.orm_widget_hold_anim);
        } else {
            context.overridePendingTransition(R.anim.orm_widget_hold_anim, R.anim.orm_widget_zoom_exit);
        }
    }

    /**
     * Sends the user to the home screen without finishing any activity, so the app stays alive in
     * the background.
     */
    public static void doBackFalse(Context mContext) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    // 统计顶层或底层为指定Activity的任务数
    public static int getApplicationSize(Context context, Class<?> cls) {
        // Reads at most 100 tasks; a task counts once even when cls is both its top and base
        // activity. On Android 5.0 and later the list is limited to the caller's own tasks, and
        // any exception returns the count reached so far.
        int size = 0;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(100);
            if (taskInfo != null && taskInfo.size() > 0) {
                for (ActivityManager.RunningTaskInfo runningTaskInfo : taskInfo) {
                    if (cls.getName().equals(runningTaskInfo.topActivity.getClassName())
                            || cls.getName().equals(runningTaskInfo.baseActivity.getClassName())) {
                        size++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static String getForegroundProcessName() {
        ActivityManager manager = (ActivityManager) ORM.getInstance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The first process with foreground importance wins, in the order ActivityManager lists
        // them.
        List<ActivityManager.RunningAppProcessInfo> pInfo = manager.getRunningAppProcesses();
        if (pInfo != null && pInfo.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo aInfo : pInfo) {
                if (aInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return aInfo.processName;
                }
            }
        }

        // 通过使用情况统计获取最近使用的应用包名
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Fallback, only on API 22 and up: it returns empty when no activity handles the
            // usage-access settings action, when the usage-stats app op is not allowed for this
            // package, or when no stats exist in the window.
            PackageManager pm = ORM.getInstance().getApplication().getPackageManager();
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            Log.i("ProcessUtils", list.toString());
            if (list.size() <= 0) {
                return "";
            }
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(ORM.getInstance().getApplication().getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) ORM.getInstance().getApplication().getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    return "";
                }

                UsageStatsManager usageStatsManager = (UsageStatsManager) ORM.getInstance().getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
                List<UsageStats> stats = null;
                if (usageStatsManager != null) {
                    long ts = System.currentTimeMillis();
                    stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                            ts - (1000 * 60 * 60 * 24 * 7), ts);
                }
                if (stats == null || stats.isEmpty()) {
                    return "";
                }
                UsageStats recentStats = null;
                // Keeps the entry with the latest last-used time; because the comparison is
                // strict, a tie keeps the one seen first.
                for (UsageStats usageStats : stats) {
                    if ((recentStats == null) || (usageStats.getLastTimeUsed() > recentStats.getLastTimeUsed())) {
                        recentStats = usageStats;
                    }
                }
                return recentStats == null ? null : recentStats.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * 判断服务是否开启
     */
    public static boolean getServiceIsStart(Context context, String name) {
        boolean isStart = false;
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 30 running services are checked, matched on the fully qualified class
            // name; a null name throws inside the try and so yields false.
            List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(30);
            for (int i = 0; i < list.size(); i++) {
                if (name.equals(list.get(i).service.getClassName())) {
                    isStart = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isStart;
    }

    public static int getStateBarHeight(Context mActivity) {
        int height = 0;
        // getIdentifier returns 0 when the platform has no such dimen, so the height then stays 0.
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static void gotoNotificationsSet(Context context) {
        try {
            Intent intent = new Intent();
            // API 26 and up take the package in the official extra; API 21 to 25 use the
            // app_package and app_uid extras; older versions open the app-details page instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", ORM.getInstance().getPackageName());
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", ORM.getInstance().getPackageName());
                intent.putExtra("app_uid", ORM.getInstance().getApplication().getApplicationInfo().uid);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", ORM.getInstance().getPackageName(), null));
            }
            // NEW_TASK lets a non-activity context start the settings screen; any failure is only
            // logged.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public static boolean isActivityLive(Context context, Class<?> cls) {
        // Same test as getApplicationSize, but it stops at the first task whose top or base
        // activity is cls.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(100);
            if (taskInfo != null && taskInfo.size() > 0) {
                for (ActivityManager.RunningTaskInfo runningTaskInfo : taskInfo) {
                    if (cls.getName().equals(runningTaskInfo.topActivity.getClassName())
                            || cls.getName().equals(runningTaskInfo.baseActivity.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //判断应用是否在前台或者可见
    public static boolean isApplicationShowing(String packageName, Context context) {
        boolean tag = false;
        try {
            // The process name must equal packageName exactly, so processes named with a suffix
            // such as ":remote" never match; visible or foreground importance both count.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {
                    if (runningAppProcessInfo.processName.equals(packageName)) {
                        if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                                || runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            tag = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag;
    }

    public static boolean isBaseActivity(Context context, Class<?> cls) {
        // Compares cls only with the top activity of the first task returned and ignores the
        // package; isTopActivity adds the package check.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (taskInfo.size() > 0 && cls.getName().equals(taskInfo.get(0).topActivity.getClassName())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isTopActivity(Context context, Class<?> cls) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            // True only when the first task's top activity has cls's class name and belongs to
            // this app's package.
            if (taskInfo.size() > 0 && cls.getName().equals(taskInfo.get(0).topActivity.getClassName()) && context.getPackageName().equals(taskInfo.get(0).topActivity.getPackageName())) {
                return true;
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return false;
    }

    public static boolean isTopApplication(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            // True when the first task's top activity belongs to this app's package, whatever its
            // class.
            if (taskInfo.size() > 0 && context.getPackageName().equals(taskInfo.get(0).topActivity.getPackageName())) {
                return true;
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return false;
    }

    public static void logout(Activity act, int backtype) {
        try {
            // Cleanup runs in this order, and an exception in any step skips every later step and
            // the navigation, leaving the error only printed.
            DirUtils.getInstance().cleanAllFile(0);
            DlFactory.getInstance(act).stopAll(act);
            // Must run before PreferPJUtils.clean, because it reads the list of preference files
            // to wipe from PreferPJUtils.
            removeAllSharePrefernce(act);
            PreferPJUtils.getInstance(act).clean();
            deleteHttpResolver(act);
            PersistentCookieStore.getInstance(ORM.getInstance().getApplication()).removeAll();
            LocalDataUtil.getInstance().clean();
            // backtype 0 and any value outside 0 to 4 clear data only and stay on the current
            // screen; 2 exits the app; 1, 3 and 4 finish every activity and then go to the first
            // page, the app-check screen or the login page.
            if (backtype == 0) {

            } else if (backtype == 1) {
                ORM.getInstance().finishAllActivity();
                CIGlobalXmlManager.getInstance(act).jumpFirst(act);
            } else if (backtype == 2) {
                ORM.getInstance().exitApp();
            } else if (backtype == 3) {
                ORM.getInstance().finishAllActivity();
                NewCheckAppFragment.accessIn(act);
            } else if (backtype == 4) {
                ORM.getInstance().finishAllActivity();
                CIGlobalXmlManager.getInstance(act).jumpLogin(act);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playLocal(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path), "video/*");
        context.startActivity(intent);
    }

    public static void qupingfen(Activity activity) {
        // Opens this package's store page through the market scheme; with no store app installed
        // startActivity throws, uncaught.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void registerShortcut(Activity activity, List<JumpPageData> jumpPageDataList) {
        try {
            // A null or empty list leaves existing shortcuts untouched.
            if (jumpPageDataList == null || jumpPageDataList.size() <= 0) {
                return;
            }
            List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
            // This StartActivity intent is shared as the first element of every shortcut's intent
            // stack; the last intent is the one shown, with StartActivity under it in the back
            // stack.
            Intent intent = new Intent(activity, StartActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            for (int i = 0; i < jumpPageDataList.size(); i++) {
                JumpPageData data = jumpPageDataList.get(i);
                // Entries whose jump intent cannot be built are skipped.
                CIIntent cintent = CIJumpPage.getJumpIntent(activity, data);
                if (cintent != null && cintent.intent != null) {
                    // Every shortcut intent needs an action, as the StartActivity intent has.
                    cintent.intent.setAction(Intent.ACTION_VIEW);
                    Intent[] intents = new Intent[]{intent, cintent.intent};
                    // Ids come from the list position, so a skipped entry leaves a gap: if entry 2
                    // has no intent, the ids are shutcat1 and shutcat3.
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, "shutcat" + (i + 1))
                            .setShortLabel(data.label)
                            .setLongLabel(data.label)
                            .setIntents(intents);
                    // Without an icon resource the shortcut gets no icon; setIcon does not take null.
                    if (data.icon != null) {
                        builder.setIcon(data.icon);
                    }
                    shortcutInfoList.add(builder.build());
                }
            }
            // setDynamicShortcuts replaces all existing dynamic shortcuts, so it is called only
            // when at least one was built; failures such as exceeding the platform shortcut limit
            // are swallowed.
            if (shortcutInfoList.size() > 0) {
                ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(ShortcutManager.class);
                shortcutManager.setDynamicShortcuts(shortcutInfoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void removeAllSharePrefernce(Activity act) {
        // The setting holds SharedPreferences file names separated by commas: "a,b" clears files a
        // and b, while a single name is cleared directly.
        String default_share_clear = PreferPJUtils.getInstance(act).getLogoutClear();
        if (!StringUtils.isNull(default_share_clear)) {
            if (default_share_clear.contains(",")) {
                String[] val = default_share_clear.split(",");
                for (String str : val) {
                    SharedPreferences sharedPreferences = act.getSharedPreferences(str, Context.MODE_APPEND);
                    // commit writes synchronously, so each file is empty before logout moves on.
                    sharedPreferences.edit().clear().commit();
                }
            } else {
                final SharedPreferences sharedPreferences = act.getSharedPreferences(default_share_clear, Context.MODE_APPEND);
                sharedPreferences.edit().clear().commit();
            }
        }
    }

    public static void restartApp(Context context) {
        // makeRestartActivityTask builds an intent that clears the task and starts StartActivity
        // as its new root.
        Intent intent = Intent.makeRestartActivityTask(new Intent(context,
                StartActivity.class).getComponent());
        context.startActivity(intent);
        // 彻底关闭应用
        ORM.getInstance().exitApp();
    }

    public static void showInput(EditText mInput) {
        mInput.requestFocus();
        // The cursor goes to the trimmed text length, as in dismissInput(EditText).
        Selection.setSelection(mInput.getText(), mInput.getText().toString().trim().length());
        //输入法控制工具
        InputMethodManager imm = (InputMethodManager) mInput
                .getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // 强制显示输入法
        imm.showSoftInput(mInput, InputMethodManager.SHOW_FORCED);
    }

    public static int spToPx(Context context, float value) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // SP also applies the user's font scale; 14sp at density 2 with font scale 1.15 gives
        // 32.2, truncated to 32.
        float pxValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
        int px = (int) pxValue;
        return px;
    }

    public static void unRegisterShortcut(Activity activity) {
        try {
            ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(ShortcutManager.class);
            // Dynamic shortcuts are disabled before removal, so copies the user has pinned stop
            // working rather than staying usable.
            List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
            List<String> idList = new ArrayList<>();
            for (ShortcutInfo info : dynamicShortcuts) {
                idList.add(info.getId());
            }
            // The disabled message comes from R.string.cw_util_disabled and is what the launcher
            // shows for a disabled shortcut.
            shortcutManager.disableShortcuts(idList, activity.getString(R.string.cw_util_disabled));
            shortcutManager.removeDynamicShortcuts(idList);
            // Pinned shortcuts cannot be removed by the app, only disabled, so this pass covers
            // those that never appeared in the dynamic list.
            List<ShortcutInfo> shortcutInfoList = shortcutManager.getPinnedShortcuts();
            List<String> idList2 = new ArrayList<>();
            for (ShortcutInfo info : shortcutInfoList) {
                idList2.add(info.getId());
            }
            shortcutManager.disableShortcuts(idList2, activity.getString(R.string.cw_util_disabled));

            // Clears any dynamic shortcuts still left; every exception in this method is only
            // printed.
            shortcutManager.removeAllDynamicShortcuts();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard for any view's window without moving focus or the cursor, unlike the
     * EditText overload.
     */
    public static void dismissInput(View view){
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
