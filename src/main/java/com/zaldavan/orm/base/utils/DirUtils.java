/*
 * Builds and keeps the app's working folders: a "ci" root that lies in external app storage when
 * the card is mounted and in the internal files folder when it is not, with cache, image, camera,
 * download, audio and video subfolders, plus template, phone-cache and forever folders. One
 * instance, created by initDirUtils, holds these paths. initFolderName works them out and creates
 * them, and it runs again after each cleanup and after each card state change that the receiver
 * from initFolderReceiver handles. cleanAllFile and getAllFileSize share the codes 0 to 5, and
 * their WebView branches use the app's database, cache and webview folders.
 */
package com.zaldavan.orm.base.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.zaldavan.orm.base.http.CookieUtil;
import com.zaldavan.orm.base.http.PersistentCookieStore;

import java.io.File;

/**
 * 手机文件操作类
 *
 */
public class DirUtils {
    //assets文件路径格式
    public static final String ASSETS_BASE = "file:///android_asset/";
    public static final String ASSETS_BASE_ORMRES = "file:///android_asset/ormres/";

    //文件目录
    public static final String DIR_CI = "ci";
    /**
     * Subfolder names are added straight after ciDir, which already ends with a separator, so each
     * keeps its trailing slash; DIR_CAMERA lies inside the DIR_IMG path.
     */
    public static final String DIR_CACHE = "cache/";
    public static final String DIR_IMG = "image/";
    public static final String DIR_CAMERA = "image/camera/";
    public static final String DIR_AUDIO = "audio/";
    public static final String DIR_VIDEO = "video/";
    public static final String DIR_DOWNLOAD = "download/";

    //文件路径开头特殊格式
    public static final String FILESTART_TEMPLATE = "template";
    /**
     * These path prefixes are only declared here and are not read by any method in this class.
     */
    public static final String FILESTART_CACHE = "ormcache";
    public static final String FILESTART_CI = "ci://";
    public static final String FILESTART_IMAGE = "image";
    public static final String FILESTART_CAMERA = "camera";
    public static final String FILESTART_AUDIO = "audio";
    public static final String FILESTART_VIDEO = "video";
    public static final String FILESTART_ASSET = "asset://";
    public static final String FILESTART_RES = "res://";
    public static final String FILESTART_CITP = "citp://";
    public static final String FILESTART_HTTP = "http://";
    public static final String FILESTART_HTTPS = "https://";
    public static final String FILESTART_FILE = "file://";

    //SD卡状态变化广播
    private static String ACTION_SDCARD_STATUS_CHANGED;

    /**
     * Single instance; it stays null until initDirUtils runs, and ACTION_SDCARD_STATUS_CHANGED is
     * set in the same step as "<package>.action.sdcard.changed".
     */
    private static DirUtils dirUtils;

    //实例
    public static DirUtils getInstance() {
        // Returns null if initDirUtils has not yet been called.
        logger.d("dirUtils instance: " + dirUtils);
        return dirUtils;
    }

    /**
     * Only the first call has any effect: later calls, even with a different isAssetHtml5, keep
     * the existing instance and its template mode.
     */
    public static void initDirUtils(Application application, boolean isAssetHtml5) {
        if (dirUtils == null) {
            String pkgName = application.getPackageName();
            ACTION_SDCARD_STATUS_CHANGED = pkgName + ".action.sdcard.changed";
            dirUtils = new DirUtils(application, isAssetHtml5);
        }
    }

    //应用对象
    private Application app;

    //路径全名
    private String ciDir = "";
    /**
     * All path fields start empty and are filled by initFolderName from the constructor onward, so
     * they are never null after construction.
     */
    private String cacheDir = "";
    private String picDir = "";
    private String cameraDir = "";
    private String downloadDir = "";
    private String foeverDir = "";
    private String templateDir = "";
    private String h5VideoDir = "";
    private String h5AudioDir = "";

    private String phoneCache = "";

    private boolean isAssetHtml5 = false;

    private DirUtils(Application app, boolean isAssetHtml5) {
        this.app = app;
        this.isAssetHtml5 = isAssetHtml5;
        initFolderName();
    }

    //创建文件夹
    private boolean createFolderPrivate(String path) {
        // A plain file that sits at the wanted path is deleted and replaced by a folder. Success
        // needs the folder to exist and be readable and writable afterwards, and any exception is
        // logged and yields false.
        boolean success = false;
        try {
            logger.i("---createFolderPrivate---path" + path);
            File tempF = new File(path);
            if (tempF.exists()) {
                if (!tempF.isDirectory()) {//判断当前是否为文件夹
                    //删除文件
                    logger.i("---delete file---start");
                    tempF.delete();
                    //创建文件夹
                    logger.i("---create folder---start");
                    tempF.mkdirs();
                }
            } else {
                logger.i("---create folder---start");
                tempF.mkdirs();
            }
            //校验内容
            if (tempF.exists() && tempF.canRead() && tempF.canWrite()) {//表示创建成功
                logger.i("---create folder---success");
                success = true;
            } else {
                logger.i("---create folder---fail");
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return success;
    }


    //删除文件
    public void cleanAllFile(int fileStat) {
        // Codes: 0 clears cache, image, camera, audio, video, the phone cache contents and
        // download/netdata; 1 clears video; 2 clears audio; 3 clears images; 4 deletes nothing
        // here; 5 clears netdata. Any other value deletes nothing.
        try {
            switch (fileStat) {
                case 0:
                    FileUtils.deleteFile(cacheDir);//缓存文件夹
                    FileUtils.deleteFile(picDir);//图片
                    FileUtils.deleteFile(cameraDir);//拍照目录
                    FileUtils.deleteFile(h5AudioDir);//H5语音
                    FileUtils.deleteFile(h5VideoDir);//H5视频

                    FileUtils.deleteDirFiles(phoneCache);//手机端独占缓存文件夹

                    FileUtils.deleteFile(getBigFileDir() + "netdata");//大文件夹
                    break;
                case 1:
                    FileUtils.deleteFile(h5VideoDir);//h5video
                    break;
                case 2:
                    FileUtils.deleteFile(h5AudioDir);//h5audio
                    break;
                case 3:
                    FileUtils.deleteFile(picDir);
                    break;
                case 4:
                    break;
                case 5:
                    FileUtils.deleteFile(getBigFileDir() + "netdata");//大文件夹
                default:
                    break;
            }
        } catch (Exception e) {
            logger.e(e);
        }

        // WebView data is cleared only for codes 0 and 4, so code 4 means WebView cache only; this
        // sits outside the try, so it still runs when a deletion above has thrown.
        if (fileStat == 0 || fileStat == 4) {
            deleteWebviewCache();
        }
        // Rebuilding the paths recreates every folder that was just deleted, so later writes find
        // them in place.
        initFolderName();
    }

    //清除所有模板
    public void cleanAllTemplate() {
        // Deletes the whole template folder and then recreates it through initFolderName; in asset
        // mode templateDir is an asset URL rather than a folder.
        try {
            FileUtils.deleteFile(templateDir);
        } catch (Exception e) {
            logger.e(e);
        }
        initFolderName();
    }

    //清除模板
    public void cleanTeplate() {
        // Does the same as cleanAllTemplate.
        try {
            FileUtils.deleteFile(templateDir);
        } catch (Exception e) {
            logger.e(e);
        }
        initFolderName();
    }

    //忽略一些异常
    public void deleteWebviewCache() {
        // Cookie clearing has its own try, so a failure there does not stop the folder deletion
        // below.
        try {
            CookieUtil.clearCookie(app);
        } catch (Exception e) {
            logger.e(e);
        }

        try {
            //清除 相关缓存
            FileUtils.deleteDirFiles(getWebViewDatabasePath());
            FileUtils.deleteDirFiles(getWebViewCachePath());
            FileUtils.deleteDirFiles(getWebViewCachePath19());
            FileUtils.deleteDirFiles(app.getCacheDir());

            //同步设置新Cookie
            PersistentCookieStore.getInstance(app).syncCookieToWebview();

        } catch (Exception e) {
            logger.e(e);
        }
    }

    //全部大小
    public long getAllFileSize(int fileStat) {
        // Uses the same codes as cleanAllFile; the result is 0 for an unknown code or when the
        // size lookup throws. In case 0 one failing lookup drops the whole sum, not just its own
        // part.
        long size = 0;
        switch (fileStat) {
            case 0:
                try {
                    size = FileUtils.getFileSizes(new File(cacheDir)) +
                            FileUtils.getFileSizes(new File(picDir)) +
                            FileUtils.getFileSizes(new File(cameraDir)) +
                            FileUtils.getFileSizes(new File(h5AudioDir)) +
                            FileUtils.getFileSizes(new File(h5VideoDir)) +
                            FileUtils.getFileSizes(new File(getBigFileDir() + "netdata"))//大文件夹
                            + getWebViewCacheSize();
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            case 1:
                try {
                    size = FileUtils.getFileSizes(new File(getVideoFileDir()));
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            case 2:
                try {
                    size = FileUtils.getFileSizes(new File(getAudioFileDir()));
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            case 3:
                try {
                    size = FileUtils.getFileSizes(new File(getPicDir()));
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            case 4:
                size = getWebViewCacheSize();
                break;
            case 5:
                try {
                    size = FileUtils.getFileSizes(new File(getBigFileDir() + "netdata"));//大文件夹
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            default:
                break;
        }
        return size;
    }

    //获取audio路径
    public String getAudioFileDir() {
        // Each getter returns the path worked out by the latest initFolderName, so a card change
        // can move it between internal and external storage.
        return h5AudioDir;
    }

    //CI的大文件目录
    public String getBigFileDir() {
        return downloadDir;
    }

    //获取ci文件夹
    public String getCIDir() {
        return ciDir;
    }

    //获取本地缓存
    public String getCacheDir() {
        return cacheDir;
    }

    //获取本地拍摄缓存
    public String getCameraDir() {
        return cameraDir;
    }

    //永久保存路径
    public String getFoeverDir() {
        return foeverDir;
    }

    //手机缓存
    public String getPhoneCache() {
        return phoneCache;
    }

    //获取本地图片缓存
    public String getPicDir() {
        return picDir;
    }

    //获取模板地址
    public String getTemplateDir() {
        return templateDir;
    }

    //获取视频文件地址
    public String getVideoFileDir() {
        return h5VideoDir;
    }

    //WebView缓存目录
    public String getWebViewCachePath() {
        // Context.getDir adds the "app_" prefix to the name and creates the folder in private mode
        // (0) when it does not yet exist.
        return app.getDir("cache", 0).getPath();
    }

    //WebView目录
    public String getWebViewCachePath19() {
        return app.getDir("webview", 0).getPath();
    }

    //获取WebView缓存大小
    public long getWebViewCacheSize() {
        // Adds up the same four locations that deleteWebviewCache empties, so the figure matches
        // what code 4 frees; on an exception it returns 0.
        long size = 0;
        try {
            size = FileUtils.getFileSizes(new File(getWebViewDatabasePath())) +
                    FileUtils.getFileSizes(new File(getWebViewCachePath())) +
                    FileUtils.getFileSizes(new File(getWebViewCachePath19())) +
                    FileUtils.getFileSizes(app.getCacheDir());
        } catch (Exception e) {
            logger.e(e);
        }
        return size;
    }

    //WebView数据库连接地址
    public String getWebViewDatabasePath() {
        return app.getDir("database", 0).getPath();
    }


    //资源数据初始化
    private void initFolderName() {
        //设置永久保存路径
        foeverDir = getForeverSaveDir(app);
        // The forever folder always sits under the external storage root, whatever the mount
        // state, unlike ciDir.
        createFolderPrivate(foeverDir);

        //设置模板路径
        templateDir = getTemplateDir(app);

        //设置手机缓存路径
        phoneCache = getPhoneCache(app);

        //初始化ci文件
        ciDir = getExternalCIDir(app);
        // ciDir has to be set before the lines below, because each subfolder is built by adding
        // text to it.
        createFolderPrivate(ciDir);

        //设置缓存路径
        cacheDir = ciDir + DIR_CACHE;
        createFolderPrivate(cacheDir);

        //设置图片路径
        picDir = ciDir + DIR_IMG;
        createFolderPrivate(picDir);

        //设置拍照图片路径
        cameraDir = ciDir + DIR_CAMERA;
        createFolderPrivate(cameraDir);

        //设置下载路径
        downloadDir = ciDir + DIR_DOWNLOAD;
        createFolderPrivate(downloadDir);

        //设置音频文件夹
        h5AudioDir = ciDir + DIR_AUDIO;
        createFolderPrivate(h5AudioDir);
        //设置视频文件夹
        h5VideoDir = ciDir + DIR_VIDEO;
        createFolderPrivate(h5VideoDir);
    }

    //SD卡挂载状态
    private boolean flag = true;

    //检测是否安装tf卡的情况下的广播接受,flag保证广播接受者只执行一次
    private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {

        // flag starts true. Every mount event sets it true and broadcasts, but among REMOVED,
        // UNMOUNTED and BAD_REMOVAL only the first one after a mount acts, so one card removal
        // sends just one "false" broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                flag = true;
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                if (flag) {
                    flag = false;
                } else {
                    return;
                }
            } else {
                return;
            }
            //启动广播
            sendCast(flag);

            //设置文件
            initFolderName();
        }
    };

    //发送广播
    private void sendCast(boolean mounted) {
        // setPackage limits delivery to this app, and the boolean extra "status" carries the new
        // mount state.
        Intent intent = new Intent(ACTION_SDCARD_STATUS_CHANGED);
        intent.setPackage(app.getPackageName());
        intent.putExtra("status", mounted);
        app.sendBroadcast(intent);
    }

    //路径查找-文件夹
    private String getDebugTDir(Context context) {
        // Returns the asset base URL; the context is not used.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(ASSETS_BASE);
        return sBuilder.toString();
    }

    /**
     * Example: when mounted this gives "<external files>/Download/ci/", and when unmounted
     * "<internal files>/ci/". If getExternalFilesDir returns null, "<external
     * root>/Android/data/<package>/ci/" is used.
     */
    private String getExternalCIDir(Context context) {
        StringBuilder sBuilder = new StringBuilder();

        boolean isMounted = getMounted();
        if (!isMounted) {
            sBuilder.append(context.getFilesDir().getAbsolutePath());
        } else {
            // 路径为/storage/emulated/0/Android/data/pkgName/files/Download
            File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalDir != null) {
                sBuilder.append(externalDir.getAbsolutePath());
            } else {
                sBuilder.append(Environment.getExternalStorageDirectory().getPath());
                sBuilder.append("/Android/data/");
                sBuilder.append(context.getPackageName());
            }
        }
        sBuilder.append(File.separator);
        sBuilder.append(DIR_CI);
        sBuilder.append(File.separator);
        logger.e("cache file path:" + sBuilder.toString());
        return sBuilder.toString();
    }

    /**
     * Builds "<external root>/<package>/forever/".
     */
    private String getForeverSaveDir(Context context) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(Environment.getExternalStorageDirectory().getAbsolutePath());

        sBuilder.append(File.separator);
        sBuilder.append(context.getPackageName());
        sBuilder.append(File.separator);
        sBuilder.append("forever");
        sBuilder.append(File.separator);
        return sBuilder.toString();
    }

    /**
     * Builds "<internal files>/ormcache/", stores it in phoneCache itself and creates the folder
     * before returning it.
     */
    private String getPhoneCache(Context context) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(context.getFilesDir().getAbsolutePath());
        sBuilder.append(File.separator);
        sBuilder.append(FILESTART_CACHE);
        sBuilder.append(File.separator);
        phoneCache = sBuilder.toString();
        createFolderPrivate(phoneCache);
        return phoneCache;
    }

    //获取模板地址
    private String getTemplateDir(Context context) {
        // Without asset mode, templates live in "<internal files>/template/", which is created
        // here. In asset mode the field becomes the asset URL and no folder is made. The field is
        // set here as well as by the caller.
        StringBuilder templateDir = new StringBuilder();
        if (!isAssetHtml5) {
            templateDir.append(context.getFilesDir().getAbsolutePath());
            templateDir.append(File.separator);
            templateDir.append(FILESTART_TEMPLATE);
            templateDir.append(File.separator);
            this.templateDir = templateDir.toString();
            createFolderPrivate(this.templateDir);
        } else {
            this.templateDir = getDebugTDir(context);
        }
    
        return this.templateDir;
    }

    //检测SD是否可用状态
    public static boolean getMounted() {
        // Only MEDIA_MOUNTED counts as available; a read-only card, for example, reports as not
        // mounted.
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }


    //广播接受者，注册广播
    public void initFolderReceiver() {
        // This has to be called on its own after initDirUtils, because the constructor does not
        // register the receiver.
        logger.e("init folder path over");
        //接受模块
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media mount intents carry a file: URI as their data, so the filter needs this scheme for
        // those actions to match.
        filter.addDataScheme("file");
        app.registerReceiver(broadcastRec, filter);
    }

    //获取SD卡路径
    public static String getSDcardPath() {
        // Returns the external storage root with a trailing "/", or null when the card is not
        // mounted.
        File sdDir = null;
        boolean sdCardExist = getMounted();
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
            String sdPath = sdDir.getPath() + "/";
            return sdPath;
        } else {
            return null;
        }

    }

}
