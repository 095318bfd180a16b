package com.zaldavan.orm.base.utils;

import android.content.Context;

import com.zaldavan.orm.base.prefer.PreferCIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.lingala.zip4j.exception.ZipException;

public class WWWZipUtil {

    /**
     * Returns "" rather than null when the context is null or no channel is stored.
     */
    private static String getChannelMd5(Context context) {
        if (context != null) {
            String channel = PreferCIUtils.getInstance(context).getChannel();
            if (StringUtils.notNull(channel)) {
                return StringUtils.getStringMD5(channel);
            }
        }

        return "";
    }

    private static void extractAssetZip(Context context, String from, String to) throws Exception {
        try {
            logger.d( "UnZipFolder template list from asset");
            InputStream is = context.getAssets().open(from);
            // Every call writes this same file, and opening the FileOutputStream replaces its
            // previous contents.
            File destFile = new File(DirUtils.getInstance().getTemplateDir(), "www.zip");
            FileOutputStream fos = null;
            try {
                byte[] buffer = new byte[2048];

                fos = new FileOutputStream(destFile);
                int count = 0;
                // read returns -1 at end of stream. A count of 0 writes nothing and the loop keeps
                // reading.
                while ((count = is.read(buffer)) > -1) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
            } catch (Exception e) {
                logger.e(e);
                throw e;
            } finally {
                // The nested finally closes the asset stream even if closing the output stream
                // throws.
                try {
                    if (fos != null)
                        fos.close();
                } finally {
                    is.close();
                }
            }

            // A copied file of 10 bytes or fewer counts as missing and raises an exception instead
            // of being extracted.
            if (destFile.exists() && destFile.length() > 10) {
                unZip(context, destFile.getAbsolutePath(), to);
            } else {
                throw new Exception("Asset www.zip not exsist!");
            }

        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * 解压zip文件
     * @param context
     * @param from
     * @param toDirPath
     */
    public static void unZip(Context context, String from, String toDirPath) throws Exception {
        // The channel hash is the password, so an encrypted archive extracts only with the channel
        // it was created under.
        ZipUtils.unZip(from, toDirPath, getChannelMd5(context));
    }

    /**
     * 解压assess中zip文件
     * @param context
     * @param assets
     * @param toDirPath
     */
    public static void unZipFromAsset(Context context, String assets, String toDirPath)
            throws Exception {
        extractAssetZip(context, assets, toDirPath);
    }

    /**
     * 压缩文件
     * @param context
     * @param from
     * @param to
     * @throws CloneNotSupportedException
     * @throws ZipException
     */
    public static void zip(Context context, String from, String to)
            throws CloneNotSupportedException, ZipException {
        // from is the file or folder to pack and to is the archive path; both are forwarded
        // unchanged.
        ZipUtils.zip(from, to, getChannelMd5(context));
    }

}
