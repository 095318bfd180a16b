/*
 * Drives the launch screen from view creation to the first page. It may hand off to a debug
 * fragment, and it compares stored app and H5 versions to decide whether to wipe local template
 * data. It then asks ORM to load the template. A successful load leads to an optional privacy
 * dialog, then an optional permission and VPN step, then a handler message timed so the screen
 * stays up at least one second; that message either shows another fragment on StartActivity or
 * runs app checks and opens the first page. Declining the privacy dialog, refusing VPN or closing
 * the permission dialog exits the app. The handler and vpnUtil are shared by all these callbacks,
 * and vpnUtil exists only after onViewCreated has run.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.zaldavan.orm.base.iapp.OnAllCheckOverListener;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.ui.dialog.ChooseDialogFragment;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.cibase.iapp.AppCheckFactory;
import com.zaldavan.orm.lib.cibase.safe.VPNUtil;
import com.zaldavan.orm.lib.cibase.utils.ORM;
import com.zaldavan.orm.lib.cibase.utils.OrmUtil;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartFragment extends BaseFragment {
    /**
     * Set just before the template load starts; applyPageConfig measures elapsed time from here to
     * enforce the minimum display time.
     */
    private long startTime = 0;
    /**
     * Created in onViewCreated and used by onActivityResult, onDestroy, alignTitleCenter and
     * setupRightMenu; its listener continues startup on connect and exits the app on refusal.
     */
    private VPNUtil vpnUtil=null;

    private ImageView backgroundView = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Reloads the background drawable after a configuration change so the resource for the new
        // configuration is picked; backgroundView is assigned in onViewCreated.
        backgroundView.setImageResource(R.drawable.orm_app_start_background);
    }

    @Override
    public int getLayoutId() {
        return R.layout.orm_widget_l_welcome_main;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so vpnUtil can complete a VPN permission request it started from
        // setupRightMenu.
        vpnUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected DialogFragment onCreateDialog(int id, Bundle extras) {
        // Id 1 is the dialog shown by setupRightMenu when a requested permission is denied.
        if (id == 1) {
            ChooseDialogFragment tempDialog = ChooseDialogFragment.newInstance(getString(R.string.orm_widget_vpn_permission_error),
                    getString(R.string.orm_widget_vpn_title),
                    getString(R.string.orm_widget_vpn_retry),
                    getString(R.string.orm_widget_vpn_close));

            // Not cancelable, so the user must pick retry or close to leave it.
            tempDialog.setCancelable(false);

            tempDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
                @Override
                public boolean onChooseDialog(ChooseDialog dialog, int which) {

                    // Choice 1 reruns the permission request; any other choice exits the app.
                    if (which == 1) {//重试
                        setupRightMenu();
                    } else {//取消
                        ORM.getInstance().exitApp();
                    }

                    return false;
                }
            });
            return tempDialog;
        }


        return super.onCreateDialog(id, extras);
    }

    /**
     * Codes 1 and 2 are both routed to handleStartStep, which picks the next screen by the code; 3
     * only shows a toast.
     */
    private static final int LOAD_TEMPLATE_FAILED = 3;
    private static final int APPLY_PAGE_CONFIG_17 = 1;
    private static final int APPLY_PAGE_CONFIG_ASSETS = 2;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case APPLY_PAGE_CONFIG_17:
                case APPLY_PAGE_CONFIG_ASSETS:
                    handleStartStep(msg.what);
                    break;
                case LOAD_TEMPLATE_FAILED:
                    RLToast.showRLToast(getRLActivity(), ResUtils.getRes(getRLActivity()).getString("cw_sf_reset"));
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean needCount() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending messages are removed so a step that applyPageConfig posted with a delay does not
        // run after the fragment is destroyed.
        handler.removeMessages(APPLY_PAGE_CONFIG_17);
        handler.removeMessages(APPLY_PAGE_CONFIG_ASSETS);
        handler.removeMessages(LOAD_TEMPLATE_FAILED);


        vpnUtil.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be created first here, since every later step of the start sequence reaches
        // vpnUtil.
        vpnUtil=new VPNUtil(getActivity(), new VPNUtil.OnVPNListener() {
            @Override
            public void onVPNConnected() {
                alignTitleCenter();
            }

            @Override
            public void onVPNRefused() {
                ORM.getInstance().exitApp();
            }
        });



        backgroundView = (ImageView) mainView.findViewById(R.id.imageView);
        setStatusBarHoldTxtColorType("1");
        // Defaults to true; only a "data" argument explicitly set to false suppresses the debug
        // entry.
        boolean dd = true;
        if (getArguments() != null) {
            dd = getArguments().getBoolean("data",true);
        }

        // When the debug flag is on, X9XFragment is loaded by class name, opened in
        // NtFragActivity, and this activity finishes, skipping normal startup; if the lookup or
        // launch throws, startup simply continues below.
        if (CIMUtil.needX9X &&  dd) {//需要调试X9X
            try {
                Class c = Class.forName("com.zaldavan.orm.lib.ci.cic.ui.X9XFragment");
                NtFragActivity.accessIn(getRLActivity(), c, null);
                getRLActivity().finish();
                return;
            } catch (Exception e) {
                logger.myerror("找不到调试入口，正常启动");
            }
        }


        // Starts true, so when H5 is not marked installed the stored data is always wiped; inside
        // the installed branch an unchanged app version keeps data, and a changed one is decided
        // from the bundled config.
        boolean reset=true;
        if (PreferCIUtils.getInstance(getRLActivity())
                .isH5Installed()) {
            String appClientVersion = DeviceUtils.getUpdateClientVersion(getRLActivity());
            String appVersion = PreferCIUtils.getInstance(getRLActivity()).getAppVersion();
            // A changed client version is stored at once; appVersion still holds the old stored
            // value and is what the empty-config case compares against.
            if (!appVersion.equals(appClientVersion)) {
                PreferCIUtils.getInstance(getRLActivity())
                        .storeAppVersion(DeviceUtils.getUpdateClientVersion(getRLActivity()));
                //存储当前h5版本
                String h5Version = PreferCIUtils.getInstance(getRLActivity())
                        .getH5Version();
                try {

                    String json = UIUtils.assetFileToString(getRLActivity(), "ormwww.conf");
                    // With no bundled ormwww.conf content, the decision falls back to comparing
                    // the current client version with the previously stored one.
                    if (StringUtils.isNull(json)) {
                        String appName = DeviceUtils.getUpdateClientVersion(getRLActivity());
                        if (!appName.equals(appVersion)) {
                            //删除数据，重新加载
                            reset=true;
                        } else {
                            reset=false;
                        }
                    } else {
                        JSONObject json2 = new JSONObject(json);
                        String h5VersionTemp = JsonUtils.getString(json2, "h5Version");

                        //判断版本号是否大于当前的版本号，如果大于就重置数据
                        if (StringUtils.compareVersion(h5VersionTemp, h5Version) == 1) {
                            reset=true;
                        } else {
                            reset=false;
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                    // A read or JSON parse failure keeps existing data rather than wiping it.
                    reset=false;
                }
            } else {
                reset=false;
            }
        }
        if (reset) {//需要重置
            logger.myerror("开始重置本地模板=======main======");
            // clean runs first so the installed flag and client version written next survive the
            // clear; the downloaded template zip in the big-file directory is then deleted if
            // present.
            PreferCIUtils.getInstance(getRLActivity()).clean();
            PreferCIUtils.getInstance(getRLActivity()).setH5Installed(false);
            PreferCIUtils.getInstance(getRLActivity()).storeAppVersion(DeviceUtils.getUpdateClientVersion(getRLActivity()));

            String zip_path = DirUtils.getInstance().getBigFileDir() + "h5_templete.zip";
            try {
                File delete_file = new File(zip_path);
                if (delete_file.exists()) {
                    delete_file.delete();
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }




        // Recorded before loadTemplate so the one-second minimum in applyPageConfig counts the
        // load time too.
        startTime = System.currentTimeMillis();
        ORM.getInstance().loadTemplate(new ORM.OnLoadTemplateListener() {
            @Override
            public void onLoadTemplate(int result) {
                // A result of 0 is treated as failure: a toast is posted through the handler and
                // startup stops here; any other result continues.
                if (result == 0) {
                    handler.sendEmptyMessage(LOAD_TEMPLATE_FAILED);
                    return;
                }
                // The null check skips the step when the fragment is no longer attached; the
                // privacy dialog work is moved onto the UI thread with runOnUiThread.
                if (getRLActivity()!=null) {
                    getRLActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyStatusBarHeight();
                        }
                    });
                }
            }
        });
    }

    private void bindTitleBarViews() {
        // Login status 0 goes straight to the first page; otherwise the configured app checks run,
        // and a failed check shows its message and resets login status to 0 before going to the
        // first page, so every outcome ends in goFirstPage.
        if(PreferPJUtils.getInstance(getRLActivity()).getSaveLoginStatus()==0){
            applyDefaultTopBarStyle();
        }else {
            AppCheckFactory.init(getRLActivity(), CIPluginXmlManager.getInstance(getRLActivity()).getAppChecks(), new OnAllCheckOverListener() {
                @Override
                public void onAllCheckOver(boolean result, String errMsg) {
                    if (result) {
                        applyDefaultTopBarStyle();
                    } else {
                        RLToast.showRLToast(getRLActivity(), errMsg);
                        //注销本地用户等操作
                        PreferPJUtils.getInstance(getRLActivity()).storeSaveLoginStatus(0);

                        applyDefaultTopBarStyle();
                    }
                }
            });
        }
    }


    //隐私协议弹框
    private void applyStatusBarHeight() {
        try {

            // Expects JSON with an "android" object holding "info" text, a "click" array of
            // tag/url pairs and a "version"; no config, no android object, checkYinsi returning
            // false or empty info all skip the dialog and continue with alignTitleCenter.
            String privacy=PreferCIUtils.getInstance(getRLActivity()).getDefaultValueByKey("privacy");
            if(StringUtils.isNull(privacy)){
                alignTitleCenter();
            }else{
                JSONObject obj=new JSONObject(privacy);
                final JSONObject objTemp=obj.optJSONObject("android");
                if(objTemp==null) {
                    alignTitleCenter();
                }else {
                    final String info = JsonUtils.getString(objTemp, "info");
                    final JSONArray clickArray = objTemp.optJSONArray("click");
                    final int version = JsonUtils.getInt(objTemp, "version");

                    if (!PreferPJUtils.getInstance(getRLActivity()).checkYinsi(version)){
                        alignTitleCenter();
                    } else {
                        if (StringUtils.isNull(info)) {
                            alignTitleCenter();
                        } else {


                            final ChooseDialog tempDialog = new ChooseDialog(getContext(), "", getString(R.string.orm_widget_yinsi_dialog_title),
                                    getString(R.string.orm_widget_yinsi_dialog_confirm),
                                    getString(R.string.orm_widget_yinsi_dialog_cancel));


                            SpannableStringBuilder builder = new SpannableStringBuilder(info);

                            // Each entry with both tag and url turns every occurrence of tag in
                            // info into a link to url; entries missing either are skipped.
                            if (clickArray != null) {
                                for (int i = 0; i < clickArray.length(); i++) {
                                    JSONObject jsonObject = clickArray.optJSONObject(i);
                                    String tag = JsonUtils.getString(jsonObject, "tag");
                                    final String url = JsonUtils.getString(jsonObject, "url");
                                    if(StringUtils.isNull(tag)||StringUtils.isNull(url))
                                        continue;

                                    addLinkSpans(builder, info, tag, url);
                                }
                            }



                            tempDialog.setCancelable(false);
                            tempDialog.getOKTxt().setTextColor(getRLActivity().getResources().getColor(R.color.orm_widget_yinsi_link_color));

                            tempDialog.getContentTxt().setText(builder);
                            // The transparent highlight hides the press flash on links, and
                            // LinkMovementMethod is what lets the ClickableSpans receive taps.
                            tempDialog.getContentTxt().setHighlightColor(Color.TRANSPARENT);
                            tempDialog.getContentTxt().setMovementMethod(LinkMovementMethod.getInstance());

                            tempDialog.setListener(new ChooseDialog.OnChooseDialogListener() {

                                @Override
                                public boolean onChooseDialog(ChooseDialog dialog, int which) {
                                    // Accepting stores the shown version through storeYinsiStart
                                    // before startup continues.
                                    if (which == 0) {//取消
                                        ORM.getInstance().exitApp();
                                    } else {
                                        PreferPJUtils.getInstance(getRLActivity()).storeYinsiStart(version);
                                        alignTitleCenter();
                                    }

                                    return false;
                                }
                            });
                            tempDialog.show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
            alignTitleCenter();
        }
    }

    /**
     * An assets template dir selects code 2, any other dir code 1; the message is sent at once
     * after more than 1000 ms since startTime, otherwise delayed by the remainder, e.g. 400 ms
     * elapsed gives a 600 ms delay.
     */
    private void applyPageConfig() {
        int temp=0;
        String templateDir=DirUtils.getInstance().getTemplateDir();
        if("file:///android_asset/".equals(templateDir)){
            temp=2;
        }else{
            temp=1;
        }
        long current = System.currentTimeMillis();
        if (current - startTime > 1000) {

            if (temp == 1) {
                handler.sendEmptyMessage(APPLY_PAGE_CONFIG_17);
            } else if (temp == 2) {
                handler.sendEmptyMessage(APPLY_PAGE_CONFIG_ASSETS);
            }
        } else {
            // 启动页至少显示1秒
            if (temp == 1) {
                handler.sendEmptyMessageDelayed(APPLY_PAGE_CONFIG_17, 1000 - (current - startTime));
            } else if (temp == 2) {
                handler.sendEmptyMessageDelayed(APPLY_PAGE_CONFIG_ASSETS, 1000 - (current - startTime));
            }
        }
    }


    private void alignTitleCenter() {
        // The flag is cleared before initDelayedModules, so delayed modules are started only once
        // even though this method can run again after VPN connects.
        if(PreferCIUtils.getInstance(getRLActivity()).getDelayLoad()) {
            PreferCIUtils.getInstance(getRLActivity()).storeDelayLoad(false);
            ORM.getInstance().initDelayedModules();
        }
        // When VPN is required but not connected, the permission step runs; onVPNConnected then
        // calls this method again and, with status 2, it proceeds to applyPageConfig.
        if (vpnUtil.needConnectVPN()) {
            if (vpnUtil.getVPNStatus()==2) {  //VPN已经连接
                applyPageConfig();
            } else {  //VPN需要弹框连接
                setupRightMenu();
            }
        } else {
            applyPageConfig();
        }
    }

    private void setupRightMenu() {
        // Phone, SMS, storage and contacts permissions are requested together; a grant moves on to
        // the VPN permission request, a denial shows dialog 1 with retry or close.
        requestPermission(new PermissionUtils.REQUESTCODE[]{PermissionUtils.REQUESTCODE.CODE_PHONE,
                        PermissionUtils.REQUESTCODE.CODE_SMS,
                        PermissionUtils.REQUESTCODE.CODE_STORAGE,
                        PermissionUtils.REQUESTCODE.CODE_CONTACTS},
                new PermissionUtils.PermissionGrant() {
                    @Override
                    public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
                        vpnUtil.requestVPNPermission();
                    }

                    @Override
                    public boolean isDefaultHandleDenied() {
                        return false;
                    }

                    @Override
                    public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
                        showRlDialog(1, null);
                    }
                });
    }

    /**
     * Marks every non-overlapping occurrence of ss in t with a clickable span that opens url
     * through OrmUtil.jumpPage and a link-coloured span; the index advances by ss.length, e.g.
     * "ab" in "abab" gives spans at 0 and 2, so callers pass a non-empty ss.
     */
    private void addLinkSpans(SpannableStringBuilder spannableString, String t, String ss, final String url){
        int indexOf = 0;
        while ((indexOf = t.indexOf(ss ,indexOf)) != -1){
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    OrmUtil.jumpPage(getRLActivity(), "CI",url, "", 8001);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Underline is turned off so links show only through the colour span.
                    ds.setUnderlineText(false);
                }
            }, indexOf, indexOf+ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getRLActivity().getResources().getColor(R.color.orm_widget_yinsi_link_color)), indexOf, indexOf+ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            indexOf+=ss.length();
        }
    }

    private void handleStartStep(int type) {
        // Code 1 asks StartActivity to show its other fragment; code 2 runs bindTitleBarViews; the
        // cast requires the host to be StartActivity.
        if (type == APPLY_PAGE_CONFIG_17){
            ((StartActivity) getRLActivity()).showFragment(false,true);

        }else if (type == APPLY_PAGE_CONFIG_ASSETS){
            bindTitleBarViews();

        }else if (type == LOAD_TEMPLATE_FAILED){
            RLToast.showRLToast(getRLActivity(), ResUtils.getRes(getRLActivity()).getString("cw_sf_reset"));
        }
    }

    /**
     * Requires the host activity to be StartActivity; the cast throws otherwise.
     */
    private void applyDefaultTopBarStyle(){
        ((StartActivity) getRLActivity()).goFirstPage();
    }
}
