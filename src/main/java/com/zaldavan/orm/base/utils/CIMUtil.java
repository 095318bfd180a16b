package com.zaldavan.orm.base.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.zaldavan.orm.base.fit.FitFactory;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

public class CIMUtil {
    /**
     * Starts true and is cleared by showBtn, recordEventWebView or recordEvent when their
     * reflective call throws; once false, those three methods do nothing for the rest of the
     * process.
     */
    public static boolean hasCiDebug = true;
    /**
     * Default for showBtn(Activity); both record methods run only while this and hasCiDebug are
     * true.
     */
    public static boolean needX9X = false;
    /**
     * Cache for getOrmChannel; null means the asset has not been read yet.
     */
    private static String ormChannel = null;

    public static void showBtn(Activity activity) {
        showBtn(activity, CIMUtil.needX9X);
    }

    /**
     * Calls the static showBtn(Activity, Boolean) of the logging library's button class by
     * reflection; getMethod matches parameter types exactly, so the target must declare the boxed
     * Boolean, not boolean.
     */
    public static void showBtn(Activity activity, boolean needX9X) {
        try {
            if (CIMUtil.hasCiDebug) {
                logger.e("---init slog btn---");
                Class<?> ui = Class.forName("com.zaldavan.orm.lib.ci.slog.SLogButton");
                Method setNeedX9X = ui.getMethod("showBtn", Activity.class, Boolean.class);
                // A null receiver works here because the target method is static.
                setNeedX9X.invoke(null, activity, needX9X);
            }
        } catch (Exception e) {
            hasCiDebug = false;
            logger.myerror("class not found");
        }
    }

    public static void recordEventWebView(Context context, String positon, String type, String params) {

        try {
            if (CIMUtil.hasCiDebug && needX9X) {
                String module = "";
                // Splits a dotted type into module and type: "page.click" gives module "page" and
                // type "click". With no dot the module stays empty, and any part after a second
                // dot is dropped.
                if (type.contains(".")) {
                    String[] _types = type.split("\\.");
                    module = _types[0];
                    type = _types[1];
                }
                logger.e("---record--log---");
                Class<?> ser = Class.forName("com.zaldavan.orm.lib.ci.slog.sreport.SLogUtil");
                Method log = ser.getMethod("log", Context.class, String.class, String.class, String.class, String.class);

                log.invoke(null, context, positon, module, type, params);
            }
        } catch (Exception e) {
            hasCiDebug = false;
            logger.myerror("class not found");
        }
    }

    /**
     * Forwards its arguments in the order positon, type, module, params; recordEventWebView fills
     * the same two middle slots with module, then type.
     */
    public static void recordEvent(Context context, String positon, String type, String module, String params) {

        try {
            if (CIMUtil.hasCiDebug && needX9X) {
                logger.e("---record--log---");
                Class<?> ser = Class.forName("com.zaldavan.orm.lib.ci.slog.sreport.SLogUtil");
                Method log = ser.getMethod("log", Context.class, String.class, String.class, String.class, String.class);
                log.invoke(null, context, positon, type, module, params);
            }
        } catch (Exception e) {
            hasCiDebug = false;
            logger.myerror("class not found");
        }
    }

    /**
     * Tries the context's class loader first and falls back to Class.forName; returns null when
     * both fail, so callers must check the result.
     */
    public static Class<?> getClassByName(Context context, String _name) {
        Class<?> _class = getClassByName(context.getClassLoader(), _name);
        if (_class == null) {
            _class = getClassByName(_name);
        }
        return _class;
    }

    public static Class<?> getClassByName(ClassLoader classLoader, String _name) {
        try {
            return classLoader.loadClass(_name);
        } catch (Exception e) {
            logger.myerror("找不到指定的类 : " + _name);
        }
        return null;
    }

    public static Class<?> getClassByName(String _name) {
        try {
            return Class.forName(_name);
        } catch (Exception e) {
            logger.myerror("class not found");
            return null;
        }
    }

    /**
     * Reads a manifest meta-data entry as text and URL-decodes it, so "a%20b" becomes "a b" and a
     * plus sign becomes a space. If decoding fails, the raw text is kept. A missing bundle or key
     * causes an exception that is caught, and null is returned.
     */
    public static String getRLMetaDataValue(Context context, String key) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = applicationInfo.metaData.get(key).toString();
            // try2UTF8 get txt
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
            }
            return value;
        } catch (Exception e) {
            logger.myerror("Manifest中不存在 metaData ： " + key);
            return null;
        }
    }

    /**
     * Reads a resource id from the public field named by key in the platform's internal dimen
     * class and returns that dimension in pixels; returns 0 when the class or field cannot be read
     * or the id is not positive.
     */
    public static int getInternalDimensionSize(Resources res, String key) {
        int sizeResourceId = -1;
        int result = 0;
        try {
            Class<?> cla = Class.forName("com.android.internal.R$dimen");
            Object obj = cla.newInstance();
            Field field = cla.getField(key);
            sizeResourceId = Integer.parseInt(field.get(obj).toString());
            if (sizeResourceId > 0) {
                result = res.getDimensionPixelSize(sizeResourceId);
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
        return result;
    }

    public static void stopAllRunningService(Context context) {
        try {

            ActivityManager am;
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE requests the list without a count limit; only entries whose
            // package matches this app are stopped.
            List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
            if (runningServiceInfos != null) {

                for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
                    if (context.getPackageName().equals(serviceInfo.service.getPackageName())) {
                        //stop
                        logger.d("[stopService]:" + serviceInfo.service.getClassName());
                        // The service class is resolved with Class.forName; because the try wraps
                        // the whole loop, one failure here ends processing of the remaining
                        // entries.
                        Intent intent = new Intent(context, Class.forName(serviceInfo.service.getClassName()));
                        context.stopService(intent);
                    }
                }
            }
        } catch (Exception e) {
            logger.myerror("class not found");

        }
    }

    public static void killBackgroundProcesses(Context mContext, String pkgName) {
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : list) {
                    String[] pkgNameList = appProcess.pkgList;
                    // Matches on each process's package list, so killBackgroundProcesses(pkgName)
                    // runs once per matching process, not once overall.
                    if (Arrays.asList(pkgNameList).contains(pkgName)) {
                        logger.d("[killBackgroundProcesses]：" + appProcess.processName);
                        activityManager.killBackgroundProcesses(pkgName);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at
        // density 2.75 is 27.5, plus 0.5 gives 28. Negative results truncate toward zero instead,
        // so -10dp at density 1.5 gives -14.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The new thread only posts the work back to the UI thread, so every preference write, toast
     * and activity change runs there, after this method has returned.
     */
    public static void changeEntry(final BaseFragmentActivity activity, final String rootUrl, final String checkUpdateUrl, final String devUser, final String channel, final boolean needAuth) {
        try {
            new Thread() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Clearing first ensures no value from the previous entry survives
                                // next to the four new ones; the H5 installed flag is then reset
                                // to false.
                                PreferCIUtils.getInstance(activity).clean();
                                PreferCIUtils.getInstance(activity).storeX9XRootUrl(rootUrl);
                                PreferCIUtils.getInstance(activity).storeX9XCheckUpdateUrl(checkUpdateUrl);
                                PreferCIUtils.getInstance(activity).storeX9XDevUser(devUser);
                                PreferCIUtils.getInstance(activity).storeX9XChannel(channel);
                                PreferCIUtils.getInstance(activity).setH5Installed(false);

                                PreferPJUtils.getInstance(activity).clean();
                                // With needAuth, the app reopens StartActivity with extra
                                // data=false and finishes the current activity. Otherwise it shows
                                // a different toast and calls logout with code 2.
                                if (needAuth) {
                                    RLToast.showRLToast(activity, ResUtils.getRes(activity).getString("aa_change_url_status"));

                                    Intent intent = new Intent(activity, CIMUtil.getClassByName("com.zaldavan.orm.lib.ci.cic.ui.StartActivity"));
                                    intent.setPackage(activity.getPackageName());
                                    intent.putExtra("data", false);
                                    activity.startActivity(intent);
                                    activity.finish();
                                } else {
                                    RLToast.showRLToast(activity, ResUtils.getRes(activity).getString("aa_change_url_status2"));

                                    FitFactory.getInstance(activity).logout(activity, 2);
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the download with the system DownloadManager into the app's external files directory
     * under /Download/ci/cache, with a notification while running and after completion. Errors,
     * such as a URL that is not http or https, are printed and not rethrown.
     */
    public static void addSystemDownload(Activity activity, String url, String fileName) {

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            // 显示下载界面
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setVisibleInDownloadsUi(true);
            request.setAllowedOverRoaming(true);
            request.setDestinationInExternalFilesDir(activity, "/Download/ci/cache", fileName);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // 将下载请求放入队列
            dm.enqueue(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean safeMode(Context context) {
        // True only when the stored default for defaultSafeMode is exactly "1"; null or any other
        // value gives false.
        return "1".equals(PreferCIUtils.getInstance(context).getDefaultValueByKey("defaultSafeMode"));
    }

    /**
     * Class.forName either returns the class or throws, so the result depends only on whether the
     * X9XFragment class can be loaded. hasEntry checks the same class but catches only
     * ClassNotFoundException.
     */
    public static boolean supportX9X() {
        try {
            Class<?> ui = Class.forName("com.zaldavan.orm.lib.ci.cic.ui.X9XFragment");
            if (ui != null) {
                return true;
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
        return false;
    }

    public static boolean hasEntry() {
        try {
            Class<?> ui = Class.forName("com.zaldavan.orm.lib.ci.cic.ui.X9XFragment");
            if (ui != null) {
                return true;
            } else {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static final void setViewBackground(Context context, View view, String path) {
        if (view == null) {
            logger.e("view is null");
            return;
        }
        try {
            if (!StringUtils.notNull(path) || context == null) {
                return;
            }
            logger.d(path);
            // Color strings are handled before formatURL, so they are never rewritten; an invalid
            // color makes Color.parseColor throw, and the outer catch logs it.
            if (path.startsWith("#")) {
                view.setBackgroundColor(Color.parseColor(path));
                return;
            } else {
                path = UrlChange.formatURL(path);
            }

            logger.d(path);
            if (path.startsWith("res://")) {
                String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf('.'));
                logger.d(name);

                view.setBackgroundResource(ResUtils.getRes(context).getResDrawableID(name));
            } else if (path.startsWith("/")) {
                view.setBackgroundDrawable(Drawable.createFromPath(path));
            } else if (path.startsWith("file:///android_asset/")) {
                String name = path.substring(path.lastIndexOf("file:///android_asset/") + "file:///android_asset/".length());
                logger.d(name);

                InputStream in = context.getAssets().open(name);
                try {
                    view.setBackgroundDrawable(Drawable.createFromStream(in, null));
                } finally {
                    in.close();
                }
            } else {
                logger.e("not support : " + path);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public static final Drawable getDrawableFromPath(Context context, String path) {
        try {
            if (!StringUtils.notNull(path) || context == null) {
                return null;
            }
            logger.d(path);
            path = UrlChange.formatURL(path);

            logger.d(path);
            if (path.startsWith("res://")) {
                String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf('.'));
                logger.d(name);
                return ResUtils.getRes(context).getDrawable(name);
            } else if (path.startsWith("/")) {
                return Drawable.createFromPath(path);
            } else if (path.startsWith("file:///android_asset/")) {
                String name = path.substring(path.lastIndexOf("file:///android_asset/") + "file:///android_asset/".length());
                logger.d(name);
                InputStream in = context.getAssets().open(name);
                try {
                    return Drawable.createFromStream(in, null);
                } finally {
                    in.close();
                }
            } else {
                logger.e("not support : " + path);
                return null;
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }

    public static String textIdToString(Context context, String key) {
        String ret = key;
        if (ret != null && ret.startsWith("@")) {
            String tmp = "";
            try {
                tmp = ResUtils.getRes(context).getString(ret.replaceFirst("@", "xx_orm_"));
            } catch (Exception e) {
                logger.e(ret + "资源string 不存在!!!");
            }
            if (!StringUtils.isNull(tmp)) {
                ret = tmp;
            }
        }
        return ret;
    }

    /**
     * Reads ormChannel.txt from assets while the cache is null, trims the text and caches it; if
     * the asset is missing or its text is empty, "appmum" is cached instead.
     */
    public static String getOrmChannel(Context context) {
        if (ormChannel == null) {
            try {
                InputStream is = context.getAssets().open("ormChannel.txt");
                try {
                    // Sizes the buffer from available() and fills it with a single read.
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    ormChannel = new String(buffer, "utf8");
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                logger.d(e);
            }
            ormChannel = StringUtils.isNull(ormChannel) ? "appmum" : ormChannel.trim();
            logger.e("Orm Channel : " + ormChannel);
        }
        return ormChannel;
    }
}
