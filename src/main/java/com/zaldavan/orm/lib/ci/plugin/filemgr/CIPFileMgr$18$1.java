/*
 * Renames or moves a file on its own thread for the CIPFileMgr$18 request it is built from. It
 * reads oldFilePath and newFilePath from a JSON string in the request's first argument and reports
 * back through the owning CIPFileMgr's execJs.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.text.TextUtils;

import com.zaldavan.orm.base.utils.logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class CIPFileMgr$18$1
        extends Thread {
    final CIPFileMgr$18 this$1;

    CIPFileMgr$18$1(CIPFileMgr$18 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        String json = this$1.val$args[0];
        String newPath = null;
        String oldPath = null;
        // If the JSON does not parse, both paths stay null and the reply is "0"; a missing key
        // gives an empty string from optString, with the same result.
        try {
            JSONObject jsonObject = new JSONObject(json);
            oldPath = jsonObject.optString("oldFilePath");
            newPath = jsonObject.optString("newFilePath");
        } catch (JSONException e) {
            logger.e(e);
        }
        String result = "0";
        if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(newPath)) {
            String oldRealPath = CIPFileMgr.resolveStoragePath(oldPath);
            // Each resolved path must pass isInvalidPath; a rejected one is sent back with "0" and
            // no rename is tried.
            if (this$1.this$0.isInvalidPath(oldRealPath)) {
                this$1.this$0.execJs(this$1.val$callArgs, oldRealPath, "0");
                return;
            }
            String newRealPath = CIPFileMgr.resolveStoragePath(newPath);
            if (this$1.this$0.isInvalidPath(newRealPath)) {
                this$1.this$0.execJs(this$1.val$callArgs, newRealPath, "0");
                return;
            }
            // renameTo reports success as a boolean, which becomes "1"; false leaves "0".
            if (new File(oldRealPath).renameTo(new File(newRealPath))) {
                result = "1";
            }
        }
        this$1.this$0.execJs(this$1.val$callArgs, result);
    }
}
