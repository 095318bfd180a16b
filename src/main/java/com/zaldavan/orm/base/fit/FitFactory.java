/*
 * Forwards app-level actions (playback, page jumps, home and logout flow, file previews, exit and
 * app start) to an IFit implementation loaded by class name through reflection when the single
 * FitFactory is first built. Each wrapper method checks that the implementation was loaded, calls
 * the matching IFit method and catches any exception, logging it. When an exception is caught, the
 * void calls do nothing and the Intent-returning calls return null. If the class cannot be loaded,
 * that failure is only logged, and from then on every wrapper is a no-op or returns null.
 */
package com.zaldavan.orm.base.fit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zaldavan.orm.base.CIIntent;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

/**
 * 接口制造工场.
 */
public final class FitFactory {

    //单例
    private static FitFactory instance = null;
    //定义一个fit接口的成员变量，该变量副值后可调用接口方法功能
    private IFit fit;

    //私有的构造函数，用于通过反射创建fit接口的实现类给上面定义的fit成员变量
    private FitFactory(Context cxt) {
        // Class.newInstance needs the implementation to have an accessible no-argument
        // constructor; a missing class, a failing constructor or a failed cast to IFit all end in
        // the catch below and leave fit null.
        try {
            //通过反射创建ci包中实现了IFit接口的类
            if (StringUtils.notNull("com.zaldavan.orm.lib.ci.fit.FitImpl")) {
                fit = (IFit) Class.forName("com.zaldavan.orm.lib.ci.fit.FitImpl").newInstance();
            } else {
                logger.e("your project not implement IHttpExec");
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
    }

    /**
     * Lazily creates the single instance on the first call; the Context of later calls is not
     * used, and the instance, with whatever fit it loaded, stays in the static field from then on.
     */
    public static final FitFactory getInstance(Context cxt) {
        if (instance == null) {
            instance = new FitFactory(cxt);
        }
        return instance;
    }

    /**
     * 先判断fit是否为空，不为空再调用其接口方法
     */
    public void doPlay(Activity activity, String paramsJson,
                       String movieId, String guideMovieId,
                       int fromSelf, int type, int mediaPlayerFlag) {
        // Playback arguments are passed through unchanged; with no implementation loaded the call
        // is skipped without any log entry.
        try {
            if (this.fit != null) {
                fit.doPlay(activity, paramsJson, movieId, guideMovieId, fromSelf, type, mediaPlayerFlag);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void exitApp() {
        try {
            if (this.fit != null) {
                fit.exitApp();
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Returns null both when no implementation is loaded and when the implementation throws, so
     * callers cannot tell these cases apart from an implementation that itself returns null.
     */
    public Intent getJumpHomeIntent(Context cxt) {
        try {
            if (this.fit != null) {
                return fit.getJumpHomeIntent(cxt);
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }

    /**
     * 该方法可以传各种参数去适配目标界面
     */
    public CIIntent getJumpIntent(Context cxt, String pageType, String pageId, String parentId, String param, String pageName) {
        try {
            if (this.fit != null) {
                return fit.getJumpIntent(cxt, pageType, pageId, parentId, param, pageName);
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }

    /**
     * 跳转到指定的界面
     *
     * @param pageType   跳转页面类型ID
     * @param pageId     跳转页面ID
     * @param param      跳转页面所需参数
     * @param pageName   跳转页面名称
     * @param actionCode 跳转页面ACTION编号
     */
    public void jumpPage(Context cxt, String pageType, String pageId, String param, String pageName, int actionCode) {
        try {
            if (this.fit != null) {
                fit.jumpPage(cxt, pageType, pageId, param, pageName, actionCode);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void logout(BaseFragmentActivity cxt, int backType) {
        try {
            if (this.fit != null) {
                fit.logout(cxt, backType);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Like the wrappers above, exceptions from the three preview calls are logged, not rethrown.
     */
    public void openImagePreview(Context ctx, String imgUrl, int position) {
        try {
            if (this.fit != null) {
                fit.openImagePreview(ctx, imgUrl, position);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void openPdfPreview(Context ctx, String url, int position) {
        try {
            if (this.fit != null) {
                fit.openPdfPreview(ctx, url, position);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void openZipPreview(Context ctx, String url, int position) {
        try {
            if (this.fit != null) {
                fit.openZipPreview(ctx, url, position);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void runApp(Context cxt) {
        try {
            if (this.fit != null) {
                fit.runApp(cxt);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }
}
