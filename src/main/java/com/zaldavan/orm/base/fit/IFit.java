/*
 * Lists the operations the app shell supplies to the base layer. FitFactory, the caller shown,
 * creates the implementation reflectively and wraps every call, so exceptions thrown by these
 * methods are logged instead of reaching the caller.
 */
package com.zaldavan.orm.base.fit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zaldavan.orm.base.CIIntent;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;

/**
 * 提供不同接口调取的接口类.
 */
public interface IFit {

    /**
     * Called by FitFactory.doPlay with all seven arguments passed through unchanged.
     */
    public void doPlay(Activity activity, String paramsJson,
                       String movieId, String guideMovieId,
                       int fromSelf, int type, int mediaPlayerFlag);

    public void exitApp();

    /**
     * 获得程序的首页
     */
    public Intent getJumpHomeIntent(Context cxt);

    /**
     * 该方法可以传各种参数去适配目标界面
     */
    public CIIntent getJumpIntent(Context cxt, String pageType, String pageId, String parentId, String param, String pageName);


    /**
     * 跳转到指定的界面
     *
     * @param pageType   跳转页面类型ID
     * @param pageId     跳转页面ID
     * @param param      跳转页面所需参数
     * @param pageName   跳转页面名称
     * @param actionCode 跳转页面ACTION编号
     */
    public void jumpPage(Context cxt, String pageType, String pageId, String param, String pageName, int actionCode);


    /**
     * Takes a BaseFragmentActivity rather than a plain Context, so callers must already hold that
     * activity type.
     */
    public void logout(BaseFragmentActivity cxt, int backType);

    public void openImagePreview(Context ctx, String imgUrl, int position);

    public void openPdfPreview(Context ctx, String url, int position);

    public void openZipPreview(Context ctx, String url, int position);

    public void runApp(Context cxt);

}
