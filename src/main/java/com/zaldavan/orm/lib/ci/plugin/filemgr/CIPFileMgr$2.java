/*
 * Permission callback for a getFileMD5 request. It holds the CIPFileMgr, the request's path array,
 * call arguments and callback id, and once access is granted it checks the path and hands the file
 * to a CIPFileMgr$2$1 thread.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.StringUtils;

import java.io.File;

class CIPFileMgr$2
        implements PermissionUtils.PermissionGrant {
    final CIPFileMgr this$0;
    final String[] val$paths;
    final CIArgs val$args;
    final String val$callbackId;

    CIPFileMgr$2(CIPFileMgr fileMgr, String[] paths, CIArgs args, String callbackId) {
        this$0 = fileMgr;
        val$paths = paths;
        val$args = args;
        val$callbackId = callbackId;
    }

    @Override
    public boolean isDefaultHandleDenied() {
        return false;
    }

    @Override
    public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
        // Denial sends an empty string to the callback id, the same reply as a missing file.
        this.this$0.execJs(this.val$args, this.val$callbackId, "");
    }

    @Override
    public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
        // The path is the second element of the array.
        String path = CIPFileMgr.resolveStoragePath(this.val$paths[1]);
        if (StringUtils.isNull(path)) {
            CIPFileMgr fileMgr = this.this$0;
            // An empty resolved path is reported through errorCallback under the name getFileMD5
            // with the parameter-error string from finder, not through the callback id.
            fileMgr.errorCallback("getFileMD5", fileMgr.finder.getString("cipfilemgr_error_parameter"));
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            this.this$0.execJs(this.val$args, this.val$callbackId, "");
            return;
        }
        // The file work runs on a new thread, not on the thread that delivered the grant.
        new CIPFileMgr$2$1(this, file).start();
    }
}
