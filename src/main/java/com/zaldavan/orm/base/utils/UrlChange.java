package com.zaldavan.orm.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UrlChange {
    public static String formatForLoadURL(String oldPath) {
        logger.d("old path-->" + oldPath);

        String newPath;
        if (StringUtils.isNull(oldPath)) {
            return "";
        }
        if (!oldPath.startsWith("http://")) {
            if (oldPath.startsWith("citp://")) {
                String templatePath = DirUtils.getInstance().getTemplateDir();
                newPath = oldPath.replace("citp://", templatePath);
            } else if (oldPath.startsWith("ci://")) {
                String ciPath = DirUtils.getInstance().getCIDir();
                newPath = oldPath.replace("ci://", ciPath);
            } else if (oldPath.startsWith("asset://")) {
                newPath = "file:///android_asset/ormres/";
                newPath = oldPath.replace("asset://", newPath);
            } else if (oldPath.startsWith("res://")) {
                newPath = oldPath;
            } else if (oldPath.startsWith("https://")) {
                newPath = oldPath;
            } else if (oldPath.startsWith("file://")) {
                newPath = oldPath;
            } else {
                newPath = oldPath;
            }
        } else {
            newPath = oldPath;
        }

        logger.d("new path-->" + newPath);
        return newPath;

    }

    public static String formatURL(String oldPath) {
        logger.d("old path-->" + oldPath);

        String newPath;
        if (StringUtils.isNull(oldPath)) {
            return "";
        }
        if (!oldPath.startsWith("http://")) {
            if (oldPath.startsWith("citp://")) {
                String templatePath = DirUtils.getInstance().getTemplateDir();
                newPath = oldPath.replace("citp://", templatePath);
            } else if (oldPath.startsWith("ci://")) {
                String ciPath = DirUtils.getInstance().getCIDir();
                newPath = oldPath.replace("ci://", ciPath);
            } else if (oldPath.startsWith("asset://")) {
                newPath = "file:///android_asset/ormres/";
                newPath = oldPath.replace("asset://", newPath);
            } else if (oldPath.startsWith("res://")) {
                newPath = oldPath;
            } else if (oldPath.startsWith("https://")) {
                newPath = oldPath;
            } else if (oldPath.startsWith("file://")) {
                newPath = oldPath.replace("file://", "");
            } else {
                newPath = oldPath;
            }
        } else {
            newPath = oldPath;
        }

        logger.d("new path-->" + newPath);
        return newPath;
    }

    public static String formatURLForLocalAndNet(String oldPath) {
        logger.d("old path-->" + oldPath);

        if (StringUtils.isNull(oldPath)) {
            oldPath = "ci://";
        }

        String newPath;
        if (!oldPath.startsWith("http://")) {
            if (oldPath.startsWith("ci://")) {
                String ciPath = DirUtils.getInstance().getCIDir();
                newPath = oldPath.replace("ci://", ciPath);
            } else if (oldPath.startsWith("file://")) {
                newPath = oldPath.replace("file://", "");
            } else if (oldPath.startsWith("asset://")) {
                newPath = oldPath.replace("asset://", "file:///android_asset/ormres/");
            } else if (oldPath.startsWith("/") ||
                    oldPath.startsWith("https://") ||
                    "video".equals(oldPath.toLowerCase()) ||
                    "audio".equals(oldPath.toLowerCase()) ||
                    "camera".equals(oldPath.toLowerCase()) ||
                    "image".equals(oldPath.toLowerCase())) {
                newPath = oldPath;
            } else {
                newPath = "";
            }
        } else {
            newPath = oldPath;
        }

        String tmpPath = DirUtils.getInstance().getTemplateDir();
        // The prefix test catches direct template paths; the canonical check in isInsideDir also
        // catches paths with .. segments that resolve into the template directory.
        if (newPath.startsWith(tmpPath) || isInsideDir(newPath, tmpPath)) {
            logger.e("no permission : " + oldPath);
            newPath = "";
        }

        logger.d("new path-->" + newPath);
        return newPath;

    }

    private static boolean isInsideDir(String path, String dir) {
        if (StringUtils.isNull(path) || StringUtils.isNull(dir)) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps a sibling such as /a/bc from matching base /a/b, while
            // a target equal to base still counts as inside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            logger.w(e);
            // A failed canonicalization counts as inside, so formatURLForLocalAndNet rejects that
            // path.
            return true;
        }
    }

    public static InputStream getInputStream(Context c, String path) throws IOException {
        String newPath = path.startsWith("file:///android_asset/") ? path : formatURL(path);
        if (newPath.startsWith("file:///android_asset/")) {
            String subPath = newPath.replace("file:///android_asset/", "");
            return c.getAssets().open(subPath);
        } else {
            return new FileInputStream(newPath);
        }
    }
}
