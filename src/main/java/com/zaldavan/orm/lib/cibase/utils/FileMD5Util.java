/*
 * Static wrapper that leaves the file's MD5 entirely to FileUtils.getFileMD5.
 */
package com.zaldavan.orm.lib.cibase.utils;

import com.zaldavan.orm.base.utils.FileUtils;

import java.io.File;

public class FileMD5Util {

    /**
     * 文件MD5（十六进制），模板验签的数据
     */
    public static String getFileMD5String(File file) {
        return FileUtils.getFileMD5(file);
    }
}
