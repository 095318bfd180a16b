/*
 * Supplies one shared FileDownloader that turns an image address into a local File. get creates
 * the CacheFileDownloader lazily under the class lock and returns that same instance afterwards.
 * download resolves local paths without any I/O, and fetches web addresses into the cache folder
 * only when no non-empty copy exists yet.
 */
package com.zaldavan.orm.lib.cibase.image.html.tools;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives the downloader ImageGetterTask uses: a local path is returned as it is, a URL is fetched
 * once into the cache folder (named by the URL's MD5) and read from there afterwards.
 */
public class FileDownloaderFactory {

    public interface FileDownloader {
        File download(String url) throws IOException;
    }

    private static FileDownloader downloader;

    public static synchronized FileDownloader get() {
        if (downloader == null) {
            downloader = new CacheFileDownloader(new OkHttpClient());
        }
        return downloader;
    }

    private static class CacheFileDownloader implements FileDownloader {
        private final OkHttpClient client;

        CacheFileDownloader(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public File download(String url) throws IOException {
            // Null or empty input fails with an IOException instead of returning a file.
            if (StringUtils.isNull(url)) {
                throw new IOException("empty url");
            }
            if (url.startsWith("file://")) {
                return new File(url.substring("file://".length()));
            }
            if (url.startsWith("/")) {
                return new File(url);
            }
            File file = new File(DirUtils.getInstance().getCacheDir(), "html_" + StringUtils.getStringMD5(url));
            // An empty file left under the cache name is not reused and is downloaded again.
            if (file.exists() && file.length() > 0) {
                return file;
            }
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                // Any non-2xx status fails with that code, for example "download failed: 404".
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("download failed: " + response.code());
                }
                // The body is written to a .tmp sibling and then renamed, so the cache name
                // appears only for a fully copied file; the finally block closes the response on
                // every path.
                File tmp = new File(file.getPath() + ".tmp");
                FileUtils.copyStream(response.body().byteStream(), new FileOutputStream(tmp));
                if (!tmp.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
                return file;
            } finally {
                response.close();
            }
        }
    }
}
