/*
 * Static helpers for deleting, measuring, naming, hashing and zipping files, handing them to other
 * apps and checking storage space. Deletion and sizing recurse through directories. Paths given to
 * other apps go through filePathToUri, which picks a content URI or a file URI by platform level.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

import com.zaldavan.orm.base.permission.FileProvider;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 文件操作
 */
public class FileUtils {

    /**
     * 删除文件或整个文件夹
     */
    public static boolean deleteFile(String path) {
        if (StringUtils.isNull(path)) {
            return false;
        }
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // The directory is emptied first because File.delete fails on a non-empty directory.
            // The returned result reflects only this final delete.
            deleteDirFiles(file);
        }
        return file.delete();
    }

    /**
     * 清空文件夹内容，保留文件夹本身
     */
    public static void deleteDirFiles(String path) {
        if (StringUtils.notNull(path)) {
            deleteDirFiles(new File(path));
        }
    }

    public static void deleteDirFiles(File dir) {
        // A null directory, a plain file or an unreadable directory gives null from listFiles, so
        // nothing is deleted.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
    }

    /**
     * 文件或文件夹的总字节数
     */
    public static long getFileSizes(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            // A plain file reports its length, a directory is summed recursively, and a missing
            // path counts as 0.
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFileSizes(f);
            }
        }
        return size;
    }

    public static boolean renameFile(String oldPath, String newPath) {
        File newFile = new File(newPath);
        if (newFile.exists()) {
            // An existing target is deleted before renaming, so the old target is gone even when
            // renameTo returns false.
            newFile.delete();
        }
        return new File(oldPath).renameTo(newFile);
    }

    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // With no slash, lastIndexOf gives -1 and the whole string is returned; "a/b/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getFileNameNoEx(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A leading dot is not treated as the start of an extension, so ".nomedia" stays whole,
        // while "a.tar.gz" gives "a.tar".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String getExtensionName(String fileName) {
        return StringUtils.getExtensionName(fileName, false);
    }

    public static String getFileNameFromURL(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return getFileName(path);
    }

    public static String guessFileName(String url, String contentDisposition, String mimetype) {
        // Delegates to the platform URLUtil guess, which also draws on the Content-Disposition
        // header and the MIME type.
        return URLUtil.guessFileName(url, contentDisposition, mimetype);
    }

    /**
     * 把 in 全部写入 out，完成后关闭两者
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Both streams are closed even when reading or writing throws, so callers must not use
            // them afterwards.
            in.close();
            out.close();
        }
    }

    public static String getFileMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
                // Any failure, such as a missing file, returns "".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.e(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return "";
    }

    /**
     * 压缩文件或文件夹
     */
    public static boolean zipFile(String srcPath, String zipPath) {
        try {
            File src = new File(srcPath);
            ZipFile zipFile = new ZipFile(zipPath);
            ZipParameters parameters = new ZipParameters();
            if (src.isDirectory()) {
                // Folders and single files are added to the zip at zipPath with default zip4j
                // parameters; any exception yields false.
                zipFile.addFolder(src, parameters);
            } else {
                zipFile.addFile(src, parameters);
            }
            return true;
        } catch (Exception e) {
            logger.e(e);
        }
        return false;
    }

    /**
     * 7.0 起经 FileProvider 共享，之前为 file://
     */
    public static Uri filePathToUri(Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".ormfileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static Intent getInstallApkIntent(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag lets a non-Activity context start the installer, and the read grant
        // lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(filePathToUri(context, path), "application/vnd.android.package-archive");
        return intent;
    }

    public static void installAPK(String path, Context context) {
        try {
            // Failures, such as no installer activity being found, are only logged.
            context.startActivity(getInstallApkIntent(path, context));
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public static void installAPK(File file, Context context) {
        installAPK(file.getAbsolutePath(), context);
    }

    public static void uninstallApp(String packageName, Context context) {
        // Unlike installAPK, this method lets exceptions from startActivity reach the caller.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 外置SD卡根路径（/storage 下除内置存储外第一个可读目录），没有时为 null
     */
    public static String getExtSDCardPath() {
        File[] dirs = new File("/storage").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                String name = dir.getName();
                // Skips the entries named "emulated" and "self". The result is the first match in
                // listFiles order, which is not guaranteed to be sorted.
                if (!"emulated".equals(name) && !"self".equals(name) && dir.isDirectory() && dir.canRead()) {
                    return dir.getAbsolutePath();
                }
            }
        }
        return null;
    }

    public static long getExtSDCardFreeSpace() {
        String path = getExtSDCardPath();
        // When no external card is found, the free space is 0 bytes.
        return path == null ? 0 : new File(path).getUsableSpace();
    }

    public static long getSDcardFreeSpace() {
        // Usable bytes on the primary external storage.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
