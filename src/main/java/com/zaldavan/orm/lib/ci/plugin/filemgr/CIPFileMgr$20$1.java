/*
 * Compresses the source into an archive at the destination on a background thread. It uses the
 * URLs, arguments and callback id held by the CIPFileMgr$20 that creates it and reports the
 * outcome through execJs.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;

class CIPFileMgr$20$1
        extends Thread {
    final CIPFileMgr$20 this$1;

    CIPFileMgr$20$1(CIPFileMgr$20 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        String srcPath = UrlChange.formatURL(this$1.val$srcUrl);
        String destPath = UrlChange.formatURL(this$1.val$destUrl);
        // optional fourth argument: archive password
        String password;
        // With fewer than four arguments, e.g. three, the archive is made with an empty password
        // string.
        if (this$1.val$args.length >= 4) {
            password = this$1.val$args[3];
        } else {
            password = "";
        }
        try {
            MyZipUtils.zip(srcPath, destPath, password);
            // Success replies "1" plus the formatted destination path; any exception replies "0"
            // and an empty path.
            this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "1", destPath);
        } catch (Exception e) {
            logger.e(e);
            this$1.this$0.execJs(this$1.val$callArgs, this$1.val$callbackId, "0", "");
        }
    }
}
