package com.zaldavan.orm.base.permission;

/**
 * 清单中 authority 为 ${applicationId}.ormfileprovider 的文件共享
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
