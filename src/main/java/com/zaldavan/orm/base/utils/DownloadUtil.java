/*
 * Downloads one URL into a file through a shared OkHttp client and reports progress, success or
 * failure to a listener. The request runs asynchronously, so every listener call comes from
 * OkHttp's callback thread rather than the caller's. Each download ends in either a success call
 * or a failure call.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用 okhttp 把一个地址下载到本地文件
 */
public class DownloadUtil {
    /**
     * Created lazily inside the synchronized get, so all callers share one client and its
     * connection pool.
     */
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * The caller can cancel the returned call; a cancel before the body is fully read ends in
     * onDownloadFailed.
     */
    public Call download(Context context, String url, final String savePath, final OnDownloadListener listener) {
        Call call = okHttpClient.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.e(e);
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    if (!response.isSuccessful()) {
                        listener.onDownloadFailed();
                        return;
                    }
                    File file = new File(savePath);
                    // Missing parent folders are created here. If mkdirs fails, the failure
                    // surfaces as the FileOutputStream exception below.
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    long sum = 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // contentLength is -1 when the size is unknown, and progress is then
                        // skipped. With a total of 8192 and 4096 bytes read, it reports 50.
                        if (total > 0) {
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    fos.flush();
                    listener.onDownloadSuccess();
                } catch (Exception e) {
                    logger.e(e);
                    listener.onDownloadFailed();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        logger.e(e);
                    }
                    // Closing the response in finally also covers the early return for a
                    // non-success status.
                    response.close();
                }
            }
        });
        return call;
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
