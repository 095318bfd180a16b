/*
 * Extracts an archive into a destination directory on a background thread. It reads the same
 * fields as CIPFileMgr$20$1 and replies in the same format.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.ZipUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.File;

class CIPFileMgr$22$1
        extends Thread {
    final CIPFileMgr$22 this$1;

    CIPFileMgr$22$1(CIPFileMgr$22 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        String srcPath = UrlChange.formatURL(this$1.val$srcUrl);
        String destPath = UrlChange.formatURL(this$1.val$destUrl);
        String destDir = destPath;
        // The destination always gets a trailing separator, so "/sdcard/out" becomes
        // "/sdcard/out/" while "/sdcard/out/" stays as is. That form is passed to ZipUtils.unZip
        // and returned on success.
        if (!destPath.endsWith(File.separator)) {
            destDir = destPath + File.separator;
        }
        // optional fourth argument: archive password
        String password = "";
        if (this$1.val$args.length >= 4) {
            password = this$1.val$args[3];
        }
        try {
            ZipUtils.unZip(srcPath, destDir, password);
            this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "1", destDir);
        } catch (Exception e) {
            logger.e(e);
            this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "0", "");
        }
    }
}
