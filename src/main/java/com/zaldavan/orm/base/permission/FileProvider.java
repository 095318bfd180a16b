package com.zaldavan.orm.base.permission;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * 清单中 authority 为 ${applicationId}.ormfileprovider 的文件共享
 */
public class FileProvider extends android.support.v4.content.FileProvider {

    public static Uri a(Context context, String authority, File file) {
        return getUriForFile(context, authority, file);
    }
}
