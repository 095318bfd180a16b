/*
 * Permission callback that, once granted, checks the path in the first request argument and starts
 * a CIPFileMgr$23$1 task on a new thread with the resolved path.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.StringUtils;

class CIPFileMgr$23
        implements PermissionUtils.PermissionGrant {
    final CIPFileMgr this$0;
    final String[] val$args;
    final CIArgs val$callArgs;

    CIPFileMgr$23(CIPFileMgr fileMgr, String[] args, CIArgs callArgs) {
        this$0 = fileMgr;
        val$args = args;
        val$callArgs = callArgs;
    }

    @Override
    public boolean isDefaultHandleDenied() {
        return true;
    }

    @Override
    public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
        // Denial and an empty path both reply with two empty strings.
        this.this$0.execJs(this.val$callArgs, "", "");
    }

    @Override
    public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
        String path = this.val$args[0];
        if (StringUtils.isNull(path)) {
            this.this$0.execJs(this.val$callArgs, "", "");
            return;
        }
        String realPath = CIPFileMgr.resolveStoragePath(path);
        // A path rejected by isInvalidPath is sent back as resolved with "0", and no thread is
        // started.
        if (this.this$0.isInvalidPath(realPath)) {
            this.this$0.execJs(this.val$callArgs, realPath, "0");
            return;
        }
        new Thread(new CIPFileMgr$23$1(this, realPath)).start();
    }
}
