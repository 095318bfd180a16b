/*
 * Abstract base for native plugins that web pages call through a CIInterface host. A subclass
 * supplies its registered name and lifecycle hooks; the base keeps the host, a main-thread handler
 * and a resource finder, and forwards JS execution, activity launches, permission requests and
 * notice filters to the host. Optional hooks such as reset, onNewIntent, onActivityResult,
 * remapUri and holdBackBtnPress default to doing nothing, returning null or false. noticeCallback
 * lets any code broadcast a plugin event inside the app.
 */
package com.zaldavan.orm.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.zaldavan.orm.base.utils.CIHandler;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.logger;

public abstract class CIPlugin {
    /**
     * Same "1"/"0" status strings as RLConst.F_C_SUCCESS and F_C_FAILED.
     */
    public final static String F_C_SUCCESS = "1";
    public final static String F_C_FAILED = "0";
    /**
     * Broadcast action used by noticeCallback for plugin-to-plugin notices.
     */
    public final static String NOTICE_ACTION = "com.zaldavan.notice.callback";

    /**
     * Resource lookup built from the host's activity in the constructor.
     */
    protected ResUtils finder;

    /**
     * Public and non-final, so it can be replaced after construction; the startActivity methods
     * check it for null and then return silently.
     */
    public CIInterface cipCxt;
    protected CIHandler mHandler;
    protected String pluginName;
    protected boolean mDestroyed;
    protected boolean mStopped;

    public CIPlugin(CIInterface cip) {
        cipCxt = cip;
        // Bound to the main looper, so messages it handles run on the UI thread.
        mHandler = new CIHandler(Looper.getMainLooper());
        finder = ResUtils.getRes(cipCxt.getCIActivity());
    }

    /**
     * 插件注册名称，js中调用久和次相同
     *
     * @return
     */
    public abstract String getPluginName();

    /**
     * 生命周期执行函数。
     *
     */
    public abstract boolean onCreate();

    /**
     * 页面切换会至前台执行。
     *
     */
    public abstract boolean onResume();

    /**
     * 页面切换到后台执行。
     *
     */
    public abstract boolean onPause();

    public abstract boolean onDestroy();

    public void reset() {
    }

    /**
     * 如果为true则插件不会执行默认的返回按钮默认动作，需要在插件内部调用{@see doClickBackBtnBeforeFinish}方法触发ci返回操作。
     */
    public boolean holdBackBtnPress() {
        // False lets the host run its default back-button action.
        return false;
    }

    /**
     * 执行回调方法，插件使用handlemessage时，在msg.what内部置入回调的action
     *
     * @param msg
     */
    public void onHandleMessage(Message msg) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 发送标准广播通知其他插件哈界面
     *
     * @param context
     * @param pluginName
     * @param methodName
     * @param params
     */
    public static void noticeCallback(Context context, String pluginName, String methodName, String... params) {
        Intent intent = new Intent(NOTICE_ACTION);
        // Receivers read the plugin name, method name and String array params from these three
        // extras.
        intent.putExtra("pluginName", pluginName);
        intent.putExtra("methodName", methodName);
        intent.putExtra("params", params);
        // Restricting the package keeps the broadcast inside this app instead of reaching every
        // receiver for the action.
        intent.setPackage(context.getApplicationContext().getPackageName());
        context.sendBroadcast(intent);
    }
    
    public boolean hasPermission(String ... permissions) {
        return PermissionUtils.hasPermission(cipCxt.getCIActivity(),permissions);
    };


    /**
     * 代理方式请求接口权限
     *
     * @param request
     * @param pg
     */
    public void requestPermission(PermissionUtils.REQUESTCODE request, PermissionUtils.PermissionGrant pg) {
        // The host takes arrays only, so a single request becomes a one-element array.
        cipCxt.requestPermission(new PermissionUtils.REQUESTCODE[]{request}, pg);
    }

    /**
     * 代理方式请求接口权限
     *
     * @param requests
     * @param pg
     */
    public void requestPermission(PermissionUtils.REQUESTCODE[] requests, PermissionUtils.PermissionGrant pg) {
        cipCxt.requestPermission(requests, pg);
    }

    /**
     * 设置通知监听器
     * @param methodName
     * @param isRegist
     */
    public void setNoticeFilter(String methodName, boolean isRegist) {
        // The method name goes into the host's pluginName position and the host's methodName is
        // null.
        cipCxt.setNoticeFilter(methodName,null,isRegist);
    }

    /**
     * 设置通知监听器
     * @param pluginname
     * @param methodName
     * @param isRegist
     */
    public void setNoticeFilter(String pluginname,String methodName, boolean isRegist) {
        cipCxt.setNoticeFilter(pluginname,methodName,isRegist);
    }

    /**
     * 处理uri
     * @param uri
     * @return
     */
    public Uri remapUri(Uri uri){
        // Default maps nothing and returns null; subclasses override to rewrite URIs.
        return null;
    }

    public final void errorCallback(String methodName, String msg) {
        // For plugin "P" and method "m", this logs "P.m : msg" and the host gets "P.m : " plus msg
        // as separate arguments.
        logger.e(getPluginName() + "." + methodName + " : " + msg);
        cipCxt.execJsError(getPluginName()+"."+methodName + " : ", msg);
    }

    public void execJs(CIArgs ciArgs, JsCallback callback, String... args){
        cipCxt.execJs(ciArgs,callback,args);
    }
    public void execJs(CIArgs ciArgs, String... args){
        cipCxt.execJs(ciArgs,args);
    }

    /**
     * 执行js并处理返回值
     *
     * @param args
     * @param callback
     */
    public void execJsString(String args, JsCallback callback) {
        cipCxt.execJsString(args, callback);
    }

    /**
     * 启动activity
     *
     * @param i
     */
    public final void startActivity(Intent i) {
        if (cipCxt == null) {
            return;
        }
        cipCxt.startActivity(i);
    }

    /**
     * 启动activity
     *
     * @param i
     * @param requestCode
     */
    public final void startActivity(Intent i, int requestCode) {
        if (cipCxt == null) {
            return;
        }
        cipCxt.startActivity(i, requestCode);
    }

    /**
     * 启动activity并处理返回结果
     *
     * @param i
     * @param requestCode
     */
    public final void startActivityForResult(Intent i, int requestCode) {
        if (cipCxt == null) {
            return;
        }
        // Passes this plugin so the host knows which plugin started the request.
        cipCxt.startActivityForResult(this, i, requestCode);
    }

    /**
     * 启动activity并处理返回结果
     *
     * @param i
     * @param requestCode
     * @param mode        参照{@link android.content.Intent}
     */
    public final void startActivityForResult(Intent i, int requestCode, int mode) {
        if (cipCxt == null) {
            return;
        }
        cipCxt.startActivityForResult(this, i, requestCode, mode);
    }

    /**
     * 输出toast
     *
     * @param msg
     */
    public final void showToast(String msg) {
        // Needs a non-null host, since the toast is shown on the host's activity.
        RLToast.showRLToast(cipCxt.getCIActivity(), msg);
    }


}
