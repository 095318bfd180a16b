/*
 * Turns each download command into an Intent for DownloadService, tagged with an action string
 * built from the app's package name. Commands aimed at one download carry a DownloadInfo under the
 * "info" extra. Lookups by url or resId skip the service and read through a DownloadResolver built
 * from the caller's context. init and stopAll work on the resolver and on FileDownloader directly.
 * setDownloadingCount writes the count to preferences before it signals the service, so the
 * service can read it.
 */
package com.zaldavan.orm.lib.cibase.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.base.dl.IDownload;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.utils.ORM;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.List;

import org.json.JSONObject;

public class DownloadManager implements IDownload {

    /**
     * The resolver's pauseAll runs before FileDownloader.init. Call this once at startup, before
     * stopAll, which relies on FileDownloader.getImpl().
     */
    public static void init(Context context) {
        DownloadResolver resolver = new DownloadResolver(context);
        resolver.pauseAll();

        FileDownloader.init(context);
    }

    /**
     * Extra keys under which openDownloadManager hands the tab type and title to DownloadActivity.
     */
    public static final String TAB_TYPE = "tab_type";
    public static final String TAB_TITLE = "tab_title";

    /**
     * Every action string is computed when the class loads, so ORM.getInstance() must already be
     * usable at that point. For example, package "com.example.app" gives
     * "com.example.app.action.download.create".
     */
    public static final String CREATE = ORM.getInstance().getPackageName() + ".action.download.create";

    public static final String START = ORM.getInstance().getPackageName() + ".action.download.start";

    public static final String STARTALL = ORM.getInstance().getPackageName() + ".action.download.startall";

    public static final String PAUSE = ORM.getInstance().getPackageName() + ".action.download.pause";

    public static final String PAUSEALL = ORM.getInstance().getPackageName() + ".action.download.pauseall";

    public static final String DELETE = ORM.getInstance().getPackageName() + ".action.download.delete";

    /**
     * Sent by deleteFile, keeping the spelling as it stands.
     */
    public static final String DELTETFILE = ORM.getInstance().getPackageName() + ".action.download.deletefile";

    public static final String DELETEALL = ORM.getInstance().getPackageName() + ".action.download.deleteall";

    /**
     * Sent by deleteAllFile, as distinct from DELETEALL, which deleteAll sends.
     */
    public static final String DELETEDELETEFILE = ORM.getInstance().getPackageName() + ".action.download.deletedeletefile";

    /**
     * Exposed through getAction_DOWNLOADCHANGE so that other code can match this action without
     * referring to this class.
     */
    public static final String DOWNLOADCHANGE = ORM.getInstance().getPackageName() + ".action.download.change";

    public static final String STOPALL = ORM.getInstance().getPackageName() + ".action.download.stopall";

    public static final String CALLBACK_CAREATE = ORM.getInstance().getPackageName() + ".action.download.callback_careate";

    /**
     * Sent by setDownloadingCount. The count itself travels through preferences, not through an
     * extra.
     */
    public static final String CHANGE_DOWNLOAD_SIZE = ORM.getInstance().getPackageName() + ".action.download.changedownloadsize";

    @Override
    public void create(String url, String title, String resId, String localPath, int fileType, int handleType, String groupId, String groupName, String groupPicUrl, String picUrl) {
        // downloadId keeps its field default here. The whole object goes in as the "info" extra,
        // which compiles only if DownloadInfo is Parcelable or Serializable.
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.title = title;
        info.resId = resId;
        info.fileType = fileType;
        info.handleType = handleType;
        info.groupId = groupId;
        info.groupName = groupName;
        info.localPath = localPath;
        info.picUrl = picUrl;
        info.groupPicUrl = groupPicUrl;

        // Uses the application context rather than a caller's context, so the request does not
        // depend on any activity's lifecycle.
        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(CREATE);
        intent.putExtra("info", info);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void start(int downloadId) {

        // Only downloadId is filled in, so the receiver has nothing but the id to identify the
        // download.
        DownloadInfo info = new DownloadInfo();
        info.downloadId = downloadId;

        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(START);
        intent.putExtra("info", info);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void startAll() {

        // Batch commands carry no "info" extra; the action alone says what to do.
        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(STARTALL);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void pause(int downloadId) {

        // Same id-only DownloadInfo as start, differing only in the action.
        DownloadInfo info = new DownloadInfo();
        info.downloadId = downloadId;

        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(PAUSE);
        intent.putExtra("info", info);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void pauseAll() {

        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(PAUSEALL);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void delete(int downloadId) {

        // Same id-only payload; DELETE and DELTETFILE are separate actions, so the receiver can
        // tell the two requests apart.
        DownloadInfo info = new DownloadInfo();
        info.downloadId = downloadId;

        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(DELETE);
        intent.putExtra("info", info);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void deleteFile(int downloadId) {

        DownloadInfo info = new DownloadInfo();
        info.downloadId = downloadId;

        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(DELTETFILE);
        intent.putExtra("info", info);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void deleteAll() {

        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(DELETEALL);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void deleteAllFile() {

        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(DELETEDELETEFILE);
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public String getAction_DOWNLOADCHANGE() {

        return DOWNLOADCHANGE;
    }

    @Override
    public void stopAll(Context context) {
        logger.e("================stopAll==============");
        // Unlike pauseAll, this runs synchronously on the caller's thread. The stored records are
        // updated first, then FileDownloader pauses its tasks and unbinds from its service.
        DownloadResolver resolver = new DownloadResolver(context);
        resolver.updataAllPause();
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
    }

    @Override
    public void openDownloadManager(Activity context, int tab_type, String tab_title) {
        Intent intent = new Intent(context, DownloadActivity.class);
        // The Intent already names an explicit component, and setPackage also pins it to the
        // caller's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(TAB_TYPE, tab_type);
        intent.putExtra(TAB_TITLE, tab_title);
        context.startActivity(intent);
    }

    @Override
    public String getAction_CALLBACK_CAREATE() {

        return CALLBACK_CAREATE;
    }

    @Override
    public DownloadInfo queryDownloadInfobyUrl(Context context, String url) {
        DownloadResolver resolver = new DownloadResolver(context);
        return resolver.queryDownloadInfoByUrl(url);
    }

    @Override
    public boolean isExist(Context context, String url) {
        DownloadResolver resolver = new DownloadResolver(context);
        return resolver.isHasInfors(url);
    }

    @Override
    public String queryDownloadItem(Context context, String url) {
        DownloadResolver resolver = new DownloadResolver(context);
        DownloadInfo downloadInfo = resolver.queryDownloadInfoByUrl(url);
        try {
            JSONObject object = new JSONObject();
            // An unknown url still gets a full object: exist "0", status "0", and empty resId and
            // localFilePath.
            if (downloadInfo == null) {
                object.put("url", url);
                object.put("exist", "0");
                object.put("resId", "");
                object.put("status", "0");
                object.put("fileSize", "0");
                object.put("localFilePath", "");
            } else {
                object.put("url", url);
                object.put("exist", "1");

                // map the internal download status code to the reported status
                if(downloadInfo.status == -2) {
                    object.put("status", "2");
                } else if(downloadInfo.status == -3) {
                    object.put("status", "3");
                } else if(downloadInfo.status == -1 || downloadInfo.status == -4) {
                    object.put("status", "4");
                } else {
                    object.put("status", "1");
                }

                object.put("resId", downloadInfo.resId);

                // Only status -3 reports the real size and path. Status -2, for instance, reports
                // fileSize "0" and localFilePath "".
                if (downloadInfo.status == -3) {
                    object.put("fileSize", downloadInfo.fileSize);
                    object.put("localFilePath", downloadInfo.localPath);
                } else {
                    object.put("fileSize", "0");
                    object.put("localFilePath", "");
                }
            }

            return object.toString();
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers must treat "" as a failure, not as
            // JSON.
            logger.e(e);
        }
        return "";
    }

    @Override
    public String isExist(Context context, List<String> resIdList) {
        DownloadResolver resolver = new DownloadResolver(context);
        return resolver.queryAllResIdExist(resIdList).toString();
    }

    @Override
    public void setDownloadingCount(int downloadingCount) {
        // DownloadService reads the count from here when it applies it
        PreferPJUtils.getInstance(ORM.getInstance().getApplication()).storeKeyValue("downloadingCount", String.valueOf(downloadingCount));
        // No extra is attached; the action only tells the service that a new count is waiting in
        // preferences under "downloadingCount", stored there as a decimal string.
        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(CHANGE_DOWNLOAD_SIZE);
        intent.setPackage(ORM.getInstance().getApplication().getPackageName());
        ORM.getInstance().getApplication().startService(intent);
    }

    @Override
    public void create(String url, String title, String resId, String localPath, int fileType, int handleType, String groupId, String groupName, String groupPicUrl, String picUrl, String... extend) {
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.title = title;
        info.resId = resId;
        info.fileType = fileType;
        info.handleType = handleType;
        info.groupId = groupId;
        info.groupName = groupName;
        info.localPath = localPath;
        info.picUrl = picUrl;
        info.groupPicUrl = groupPicUrl;

        if(extend !=null && extend.length > 0) {
            // This check is always true inside the length > 0 guard. Each later check adds one
            // more slot.
            if(extend.length >= 1 ) {
                info.extend1 = extend[0];
            }

            if(extend.length >= 2 ) {
                info.extend2 = extend[1];
            }

            if(extend.length >= 3 ) {
                info.extend3 = extend[2];
            }

            if(extend.length >= 4 ) {
                info.extend4 = extend[3];
            }

            if(extend.length >= 5 ) {
                info.extend5 = extend[4];
            }

            if(extend.length >= 6 ) {
                info.extend6 = extend[5];
            }

            if(extend.length >= 7 ) {
                info.extend7 = extend[6];
            }

            if(extend.length >= 8 ) {
                info.extend8 = extend[7];
            }

            if(extend.length >= 9 ) {
                info.extend9 = extend[8];
            }

            if(extend.length >= 10 ) {
                info.extend10 = extend[9];
            }
        }

        // Dispatched exactly like the ten-argument create, with the extend fields now included in
        // "info".
        Intent intent = new Intent(ORM.getInstance().getApplication(), DownloadService.class);
        intent.setAction(CREATE);
        intent.putExtra("info", info);
        ORM.getInstance().getApplication().startService(intent);
    }
}
