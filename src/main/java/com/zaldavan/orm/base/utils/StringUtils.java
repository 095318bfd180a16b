/*
 * String helpers for blank checks, MD5 hex digests, dotted version comparison, URL encoding and
 * file extensions. Most of them return "" or the input rather than throwing.
 */
package com.zaldavan.orm.base.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class StringUtils {

    public static boolean isNull(String str) {
        // A string of only whitespace counts as empty.
        return str == null || str.trim().length() == 0;
    }

    public static boolean notNull(String str) {
        return !isNull(str);
    }

    public static String nullToString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 小写十六进制MD5
     */
    public static String getStringMD5(String str) {
        try {
            // A null input throws inside the try and, like any other failure, yields "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    /**
     * 按点分段比较版本号：a 新于 b 返回 1，旧于 b 返回 -1，相同返回 0
     */
    public static int compareVersion(String a, String b) {
        String[] as = nullToString(a).split("\\.");
        String[] bs = nullToString(b).split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // Missing segments and non-numeric segments both count as 0. "1.10" against "1.9"
            // returns 1 at the second segment, and "1.0" equals "1".
            int x = i < as.length ? toInt(as[i]) : 0;
            int y = i < bs.length ? toInt(bs[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDecodeText(String str) {
        try {
            // On failure, such as a malformed % sequence, the original input comes back, including
            // null.
            return URLDecoder.decode(nullToString(str), "UTF-8");
        } catch (Exception e) {
            logger.e(e);
        }
        return str;
    }

    public static String getEncodeText(String str) {
        try {
            // Spaces become "+", because URLEncoder uses form encoding.
            return URLEncoder.encode(nullToString(str), "UTF-8");
        } catch (Exception e) {
            logger.e(e);
        }
        return str;
    }

    /**
     * 扩展名，没有时返回 ""
     */
    public static String getExtensionName(String fileName, boolean withDot) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "a.b/file" has no extension,
        // while ".nomedia" yields "nomedia".
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return withDot ? fileName.substring(dot) : fileName.substring(dot + 1);
    }
}
