package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.util.Log;

import com.zaldavan.orm.base.utils.logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

class CIPFileMgr$26$1
        extends Thread {
    final CIPFileMgr$26 this$1;

    CIPFileMgr$26$1(CIPFileMgr$26 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        String[] args = this$1.val$args;
        String srcPath = args[1];
        String destPath = args[2];
        boolean fromAsset = srcPath.startsWith("asset://");
        String srcRealPath = CIPFileMgr.resolveStoragePath(srcPath);
        logger.i("srcFileRealPath", srcRealPath);
        // Only this file's name is used for the copy, so a source ending in a.pdf is written as
        // a.pdf inside the resolved destination directory.
        File srcFile = new File(srcRealPath);
        String destRealPath = CIPFileMgr.resolveStoragePath(destPath);
        logger.i("objRealPath", destRealPath + srcFile.getName());
        // A destination rejected by isInvalidPath replies "0" before any directory is created or
        // stream opened.
        if (this$1.this$0.isInvalidPath(destRealPath)) {
            this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "0");
            return;
        }
        if (fromAsset && srcRealPath != null) {
            InputStream input = null;
            OutputStream output = null;
            try {
                input = this$1.this$0.context.getAssets().open(srcPath.replace("asset://", ""));
                // This count is read before copying and later serves as the expected size of the
                // copy.
                int available = input.available();
                File destDir = new File(destRealPath);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                File destFile = new File(destDir, srcFile.getName());
                output = new FileOutputStream(destFile);
                // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only
                // the bytes read so the last partial chunk is not padded.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                if (input != null) {
                    input.close();
                }
                output.flush();
                output.close();
                File copiedFile = new File(destRealPath, srcFile.getName());
                // The reply is "1" only if the written file exists and its length equals the count
                // recorded at open; otherwise it is "0".
                if (copiedFile.exists() && copiedFile.length() == available) {
                    this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "1");
                    return;
                }
                this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "0");
                return;
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + srcRealPath, e);
                this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "0");
            } finally {
                // These calls close both streams when an exception cut the try short; after a
                // normal run they are already closed, and closing a closed stream again has no
                // effect.
                closeQuietly(input);
                closeQuietly(output);
            }
        } else {
            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                File destDir = new File(destRealPath);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                input = new FileInputStream(srcRealPath);
                output = new FileOutputStream(new File(destDir, srcFile.getName()));
                FileChannel inChannel = input.getChannel();
                FileChannel outChannel = output.getChannel();
                inChannel.transferTo(0L, inChannel.size(), outChannel);
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
                output.close();
                input.close();
                File copiedFile = new File(destRealPath, srcFile.getName());
                // The copy is judged by comparing the written file's length with the source file's
                // length.
                if (copiedFile.exists() && copiedFile.length() == srcFile.length()) {
                    this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "1");
                } else {
                    this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "0");
                }
            } catch (IOException e) {
                Log.e("tag", "Failed to copy sdcard file: " + srcRealPath, e);
                this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "0");
            } finally {
                closeQuietly(input);
                closeQuietly(output);
            }
        }
    }

    /**
     * Closes a stream, skipping null and ignoring an IOException from close, so cleanup in finally
     * never throws after a reply has been sent.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
