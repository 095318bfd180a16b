/*
 * Maps MIME types and file extensions to each other through the platform MimeTypeMap. It also
 * opens a local file in whatever app handles that file's type.
 */
package com.zaldavan.orm.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 文档类型与打开
 */
public class DocumentUtils {

    /**
     * Content-Type 对应的扩展名（带点），未知时为 ""
     */
    public static String contentTypeToFile(String contentType) {
        if (StringUtils.isNull(contentType)) {
            return "";
        }
        // Parameters after ";" are dropped and the case is folded, so "Text/HTML; charset=utf-8"
        // is looked up as "text/html".
        String type = contentType.split(";")[0].trim().toLowerCase();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return StringUtils.isNull(ext) ? "" : "." + ext;
    }

    public static String getMIMEType(File file) {
        String ext = StringUtils.getExtensionName(file.getName(), false).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // A file with no extension, or an extension MimeTypeMap does not know, gets the wildcard
        // type.
        return StringUtils.isNull(type) ? "*/*" : type;
    }

    /**
     * 用系统中能打开该类型的应用打开文件
     */
    public static void openDocument(Context context, String path) {
        try {
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starting an activity from a context that is not an Activity requires the new-task
            // flag.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(FileUtils.filePathToUri(context, file.getAbsolutePath()), getMIMEType(file));
            context.startActivity(intent);
        } catch (Exception e) {
            logger.e(e);
        }
    }
}
