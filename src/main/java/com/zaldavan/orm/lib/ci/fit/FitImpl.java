/*
 * Implements the base module's IFit for this library. Page jumps are resolved through CIJumpPage,
 * the home intent comes from CIGlobalXmlManager, and previews open fragments inside
 * NtFragActivity. jumpPage is the only method that starts a resolved page itself; getJumpIntent
 * just returns it. The preview methods cast the context to Activity and pass the position as the
 * request code, so results return to that activity.
 */
package com.zaldavan.orm.lib.ci.fit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaldavan.orm.base.CIIntent;
import com.zaldavan.orm.base.fit.IFit;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;
import com.zaldavan.orm.lib.ci.cic.ui.StartActivity;
import com.zaldavan.orm.lib.cibase.image.PreImageViewFragment;
import com.zaldavan.orm.lib.cibase.utils.ORM;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;

import org.json.JSONObject;

/**
 * IFit的实现，由FitFactory按类名加载
 */
public class FitImpl implements IFit {

    /**
     * Does nothing, whatever the arguments.
     */
    @Override
    public void doPlay(Activity activity, String paramsJson, String movieId, String guideMovieId, int fromSelf, int type, int mediaPlayerFlag) {
        // 播放不经由Fit
    }

    @Override
    public void exitApp() {
        ORM.getInstance().exitApp();
    }

    @Override
    public Intent getJumpHomeIntent(Context cxt) {
        return CIGlobalXmlManager.getInstance(cxt).getJumpHomeIntent(cxt);
    }

    /**
     * pageType为actionId，pageId为页面地址
     */
    @Override
    public CIIntent getJumpIntent(Context cxt, String pageType, String pageId, String parentId, String param, String pageName) {
        // parentId and pageName are not forwarded, and the last argument is always null here.
        return CIJumpPage.getJumpIntent(cxt, pageType, pageId, param, null);
    }

    @Override
    public void jumpPage(Context cxt, String pageType, String pageId, String param, String pageName, int actionCode) {
        CIIntent cii = CIJumpPage.getJumpIntent(cxt, pageType, pageId, param, null);
        // A page type or id that cannot be resolved is silently ignored; the caller gets no error.
        if (cii == null || cii.intent == null) {
            return;
        }
        if (cxt instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) cxt).startActivityForResult(cii.intent, actionCode, cii.jumpMode);
        } else {
            // A non-activity context needs a new task; without this flag Android refuses to start
            // the activity.
            cii.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cxt.startActivity(cii.intent);
        }
    }

    @Override
    public void logout(BaseFragmentActivity cxt, int backType) {
        UIUtils.logout(cxt, backType);
    }

    /**
     * imgUrl为{"url":..,"title":..}
     */
    @Override
    public void openImagePreview(Context ctx, String imgUrl, int position) {
        try {
            Bundle bundle = new Bundle();
            // Only the url field is passed on and title is dropped. Malformed JSON or a context
            // that is not an Activity ends in the catch below and is only logged.
            bundle.putString("extra_url", JsonUtils.getString(new JSONObject(imgUrl), "url"));
            NtFragActivity.accessInForResult((Activity) ctx, PreImageViewFragment.class, bundle, position);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public void openPdfPreview(Context ctx, String url, int position) {
        openPluginPage(ctx, "com.zaldavan.orm.lib.ci.plugin.documentreader.PdfFragment", url, position);
    }

    @Override
    public void openZipPreview(Context ctx, String url, int position) {
        openPluginPage(ctx, "com.zaldavan.orm.lib.ci.plugin.filemgr.SuiWuZipFragment", url, position);
    }

    // 插件页面按类名打开，页面从extra_page_args读取url、title
    private void openPluginPage(Context ctx, String fragClass, String pageArgs, int requestCode) {
        Bundle bundle = new Bundle();
        // The string is stored as-is under extra_page_args and is not parsed here.
        bundle.putString("extra_page_args", pageArgs);
        NtFragActivity.accessInForResult((Activity) ctx, fragClass, bundle, requestCode);
    }

    @Override
    public void runApp(Context cxt) {
        // Starts the app again from StartActivity. The new-task flag lets this work from any
        // context, including non-activity ones.
        Intent intent = new Intent(cxt, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cxt.startActivity(intent);
    }
}
