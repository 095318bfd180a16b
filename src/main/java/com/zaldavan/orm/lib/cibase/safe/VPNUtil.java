/*
 * Drives a VPN connection for one activity through VPNFactory. requestVPNPermission either reports
 * an existing connection or asks for permission with request code 4000, and the host activity must
 * forward onActivityResult so that a granted result starts the connection under a non-cancelable
 * loading dialog. vpnListener then turns the outcome into a listener callback or a retry dialog.
 * Two reusable error dialogs, one for connect failure and one for permission refusal, offer retry
 * or close, and close is reported as onVPNRefused. The host must call onDestroy so no dialog stays
 * showing on the finished activity.
 */
package com.zaldavan.orm.lib.cibase.safe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.ui.dialog.LoadingDialog;
import com.zaldavan.orm.base.vpn.VPNFactory;
import com.zaldavan.orm.base.vpn.VPNListner;
import com.zaldavan.orm.lib.ci.R;

/**
 * vpn辅助类
 *
 */
public class VPNUtil {

    private Activity activity;
    private LoadingDialog loadingDialog = null;//连接中等待对话框
    private ChooseDialog connectErrorDialog;//连接失败对话框
    private ChooseDialog errorDialog;//权限获取失败对话框
    /**
     * May be null; every callback checks it first.
     */
    private OnVPNListener listener = null;//回调

    /**
     * Builds the loading dialog up front, so startVPNConnect and the VPN callbacks can show and
     * dismiss it without null checks.
     */
    public VPNUtil(Activity activity , OnVPNListener OnVPNListener){
        this.activity = activity;
        this.listener = OnVPNListener;
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCancelable(false);
        loadingDialog.setRLText(R.string.orm_widget_vpn_connect_loading);
    }

    /************************************公开方法***************************************/

    /**
     * 获取VPN连接状态
     */
    public int getVPNStatus(){
        return ((VPNFactory) VPNFactory
                .getInstance(activity)).getVPNStatus();
    }

    /**
     * 判断是否存在vpn策略，以决定是否连接vpn
     */
    public boolean needConnectVPN(){
        return ((VPNFactory) VPNFactory
                .getInstance(activity)).hashVPN();
    }

    /**
     * 在activity中调用
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the code passed to requestVPNPermission are handled; anything else is
        // left to the activity.
        if (requestCode == 4000){
            if (resultCode == activity.RESULT_OK){
                startVPNConnect();
            }else{
                // Type 3 is the permission-failure dialog.
                showErrorDialog(3 , null);
            }
        }
    }

    /**
     * 在activity销毁时调用
     */
    public void onDestroy(){
        if (loadingDialog!=null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        if (errorDialog!=null && errorDialog.isShowing()){
            errorDialog.dismiss();
        }
        if (connectErrorDialog!=null && connectErrorDialog.isShowing()){
            connectErrorDialog.dismiss();
        }
    }


    /**
     * 请求VPN权限
     */
    public void requestVPNPermission() {
        int vpnStatus = getVPNStatus();
        // Status 2 counts as connected, so the listener is told at once and no permission prompt
        // or loading dialog appears.
        if (vpnStatus == 2){//如果vpn已经连接
            if (listener !=null){
                listener.onVPNConnected();
            }
        } else{//vpn没有连接就请求权限
            ((VPNFactory) VPNFactory.getInstance(activity)).requestVPNPermission(activity, 4000);
        }

    }

    /**
     * 启动VPN
     */
    private void startVPNConnect() {
        // vpnListener is registered before startVPN so the connection outcome reaches this helper,
        // and the loading dialog stays up until a connected or disconnected callback arrives.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        ((VPNFactory) VPNFactory.getInstance(activity)).setVPNListener(activity, vpnListener);
        ((VPNFactory) VPNFactory.getInstance(activity)).startVPN(activity);
    }

    /************************************内部方法***************************************/

    /**
     * vpn连接/权限获取失败弹窗
     * @param requestCode 2:连接vpn时错误 ； 3:获取权限时错误
     * @param data
     */
    private void showErrorDialog(int requestCode , Bundle data) {
        if (requestCode == 2) {
            // Each dialog is built once and reused on later failures, so its texts and listener
            // are fixed at first use.
            if (connectErrorDialog == null) {
                connectErrorDialog = new ChooseDialog(activity,
                        activity.getString(R.string.orm_widget_vpn_connect_error),
                        activity.getString(R.string.orm_widget_vpn_title),
                        activity.getString(R.string.orm_widget_vpn_retry),
                        activity.getString(R.string.orm_widget_vpn_close));
                connectErrorDialog.setCancelable(false);
                connectErrorDialog.setCanceledOnTouchOutside(false);
                connectErrorDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
                    @Override
                    public boolean onChooseDialog(ChooseDialog dialog, int which) {
                        switch(which) {
                            // Button 1 is retry: the VPN listener is unregistered, then the whole
                            // flow restarts, which can go straight to onVPNConnected if the status
                            // is already 2.
                            case 1:
                                ((VPNFactory) VPNFactory.getInstance(activity)).setVPNListener(activity, null);
                                // 重连VPN
                                requestVPNPermission();
                                break;
                            default:
                                if (listener != null) {
                                    listener.onVPNRefused();
                                }
                                break;
                        }

                        return false;
                    }
                });
            }

            connectErrorDialog.show();
        } else if (requestCode == 3) {
            if (errorDialog == null) {
                errorDialog = new ChooseDialog(activity,
                        activity.getString(R.string.orm_widget_vpn_error),
                        activity.getString(R.string.orm_widget_vpn_title),
                        activity.getString(R.string.orm_widget_vpn_retry),
                        activity.getString(R.string.orm_widget_vpn_close));
                errorDialog.setCancelable(false);
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
                    @Override
                    public boolean onChooseDialog(ChooseDialog dialog, int which) {
                        switch(which) {
                            // Retry here only repeats the permission request; its result comes
                            // back through onActivityResult again.
                            case 1:
                                // 重连vpn
                                ((VPNFactory)VPNFactory.getInstance(activity)).requestVPNPermission(activity, 4000);
                                break;
                            default:
                                if (listener != null) {
                                    listener.onVPNRefused();
                                }
                                break;
                        }

                        return false;
                    }
                });
            }
            errorDialog.show();
        }

    }

    /**
     * vpn回调
     */
    private VPNListner vpnListener = new VPNListner(){

        // Unregisters itself first so later state changes no longer reach this helper after
        // success.
        @Override
        public void onVPNConnected() {
            ((VPNFactory) VPNFactory.getInstance(activity)).setVPNListener(
                    activity, null);
            loadingDialog.dismiss();
            if(listener !=null){
                listener.onVPNConnected();
            }
        }

        // No action is needed here; the loading dialog is already showing.
        @Override
        public void onVPNConnecting() {
        }

        // A disconnect while connecting counts as a connect failure and offers retry through
        // dialog type 2.
        @Override
        public void onVPNDisConnected() {
            loadingDialog.dismiss();
            showErrorDialog(2 , null);
        }
    };

    /**
     * vpn连接状态监听器
     *
     */
    public interface OnVPNListener{
        /**
         * vpn已连接
         */
        void onVPNConnected();

        /**
         * 用户取消vpn连接
         */
        void onVPNRefused();
    }

}
