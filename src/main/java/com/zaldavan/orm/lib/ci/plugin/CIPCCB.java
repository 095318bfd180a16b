/*
 * Bridges a script-side pay call to the SDKWebViewActivity page. pay first asks for storage and
 * phone permissions, and only the granted callback runs startPay. startPay checks the four
 * arguments and remembers the caller's CIArgs in lastArgs. It then builds an Intent whose extras
 * depend on the version flag and starts it under request code 101. onActivityResult later sends
 * the page's result string, or an empty string, back through execJs to those remembered arguments,
 * so the two halves share lastArgs as their only state.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import ccbgovpay.ccb.llbt.ccbpaylibrary.SDKWebViewActivity;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginAppStart;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.logger;
import com.secneo.ccbgo.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation names CCBAppStart, under the id cbbappstart, as the app-start class paired with
 * this plugin.
 */
@ORMPluginAppStart(clazz = "com.zaldavan.orm.lib.ci.plugin.CCBAppStart", uuid = "cbbappstart")
public class CIPCCB extends CIPlugin {

    /**
     * Holds the callback target of the latest pay that passed validation; a second pay before the
     * first returns replaces it, so only one pending result can be answered.
     */
    private CIArgs lastArgs = null;

    public CIPCCB(CIInterface _cipCxt) {
        super(_cipCxt);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    @Override
    public String getPluginName() {
        return "cipCCB";
    }


    /**
     * Static, so it can run with just the Application before any plugin instance exists; it only
     * hands the application to Helper.install.
     */
    public static void init(Application application) {
        Helper.install(application);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the code startPay passes to startActivityForResult; results for other request
        // codes are left to the superclass call above.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // The page's "result" extra is forwarded unchanged; getStringExtra gives null when
                // the extra is absent, while any non-OK result code sends an empty string instead.
                String result = data.getStringExtra("result");
                execJs(lastArgs, result);
            } else {
                execJs(lastArgs, "");
            }
        }
    }


    /**
     * args are version flag, back URL, page URL and order JSON text; anything past index 3 is
     * ignored.
     */
    private void startPay(String[] args, CIArgs cjsArgs) {

        // A short array is reported as "0" with the message and returns before lastArgs is
        // overwritten, so an earlier pending caller keeps its callback.
        if (args == null || args.length < 4) {
            execJs(cjsArgs, "0", "参数异常");
            return;
        }

        lastArgs = cjsArgs;

        String versionflag = args[0];
        String backurl = args[1]; //返回Url
        String url = args[2];
        String orderInfoStr = args[3];
        Intent intent = new Intent(cipCxt.getCIActivity(), SDKWebViewActivity.class);
        intent.putExtra("versionflag", versionflag);
        intent.putExtra("Back_Url", backurl);
        intent.putExtra("url", url);
        // Version 2 copies three fields from the order JSON into extras; optString yields "" for a
        // missing key, so only text that fails to parse as JSON takes the error path.
        if ("2".equals(versionflag)) {
            try {
                JSONObject orderInfoPrt = new JSONObject(orderInfoStr);
                String Tprt_Mode = orderInfoPrt.optString("Tprt_Mode");
                String Tprt_Parm = orderInfoPrt.optString("Tprt_Parm");
                String Bsn_Data = orderInfoPrt.optString("Bsn_Data");
                intent.putExtra("Tprt_Mode", Tprt_Mode);
                intent.putExtra("Tprt_Parm", Tprt_Parm);
                intent.putExtra("Bsn_Data", Bsn_Data);
            } catch (JSONException e) {
                logger.e(e);
                execJs(cjsArgs, "0", "参数异常");
                return;
            }
        } else if ("3".equals(versionflag)) {
            try {
                JSONObject orderInfoPrt = new JSONObject(orderInfoStr);
                String cmdtyOrdrNo = orderInfoPrt.optString("cmdtyOrdrNo");
                String pyOrdrNo = orderInfoPrt.optString("pyOrdrNo");
                String ordrEnqrFcnCd = orderInfoPrt.optString("ordrEnqrFcnCd");
                String MAC = orderInfoPrt.optString("MAC");
                intent.putExtra("cmdtyOrdrNo", cmdtyOrdrNo);
                intent.putExtra("pyOrdrNo", pyOrdrNo);
                intent.putExtra("ordrEnqrFcnCd", ordrEnqrFcnCd);
                intent.putExtra("MAC", MAC);
            } catch (JSONException e) {
                logger.e(e);
                execJs(cjsArgs, "0", "参数异常");
                return;
            }
        }

        // The page's answer comes back through onActivityResult under the same code 101.
        startActivityForResult(intent, 101);

    }

    /**
     * Entry point exposed to scripts; it returns at once, and the payment runs later from the
     * permission callback.
     */
    @ORMPluginInteface
    public void pay(final String[] args, final CIArgs cjsArgs) {
        /**
         * 第一个选项参数：传入需要申请的权限；
         * 第二个选项参数；权限申请回调接口；
         */
        requestPermission(new PermissionUtils.REQUESTCODE[]{PermissionUtils.REQUESTCODE.CODE_STORAGE, PermissionUtils.REQUESTCODE.CODE_PHONE}, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
                startPay(args, cjsArgs);
            }

            @Override
            public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
                // A denial reports under the name bsnPay rather than pay, and never reaches
                // startPay or lastArgs.
                errorCallback("bsnPay", "permission error");
            }

            @Override
            public boolean isDefaultHandleDenied() {
                return true;
            }
        });

    }

}
