/*
 * Listens for download-complete broadcasts and looks the finished download up in DownloadManager
 * by its id. When the reported media type is an Android package, it hands the local file path to
 * FileUtils.installAPK.
 */
package com.zaldavan.orm.lib.cibase.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.StringUtils;

/**
 * 系统下载广播接收器<br>
 * 应用内部使用
 *
 */
public class SystemDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 这里可以取得下载的id，这样就可以知道哪个文件下载完成了。适用与多个下载任务的监听
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // 下载任务查询
            DownloadManager.Query query = new DownloadManager.Query();
            // An intent without the id extra queries id 0.
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
            Cursor c = downloader.query(query);
            if (c.moveToFirst()) {
                String contentType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                String filename = "";
                // Above API 23 the path comes from the local URI column, not the local filename
                // column.
                if (Build.VERSION.SDK_INT > 23) {// android 7.0以上
                    // 获取文件路径
                    String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if(filePath!=null){
                        filename = Uri.parse(filePath).getPath();
                    }
                }else {
                    filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
                // Matches the package-archive MIME type; other downloads, or a missing path or
                // type, are ignored.
                if (StringUtils.notNull(filename) && contentType != null && contentType.contains("android.package")) {/* 自动安装的代码 */
                    FileUtils.installAPK(filename,context);
                }
            }
            // Closed whether or not a row was found.
            c.close();
        }
    }

}
