/*
 * Shared constants for the CI framework: action IDs, intent actions and extra keys passed between
 * pages, configuration and preference key names, UI flag values, orientation and tab-location
 * codes, response field names and relative server paths. getUrl turns a relative path into a full
 * URL against the root URL stored in PreferCIUtils.
 */
package com.zaldavan.orm.base;

import android.content.Context;

import com.zaldavan.orm.base.prefer.PreferCIUtils;

import java.util.HashMap;
import java.util.Map;

public class RLConst {


	/**
	 * Action ID strings; DEFAULT_ACTION_ID is the generic "CI" action.
	 */
	public static final String ACTION_ID_CloseAppCI = "CloseAppCI";
	public static final String ACTION_ID_CIRoute = "CIRoute";
	public static final String ACTION_ID_Scanner = "Scanner";
	public static final String ACTION_ID_MultiCI = "MultiCI";
	public static final String DEFAULT_ACTION_ID = "CI";

    /**
     * Same "1"/"0" values as CIPlugin's status constants.
     */
    public static final String F_C_SUCCESS = "1";
    public static final String F_C_FAILED = "0";

    /**
     * Intent action strings for executing JS and returning its callback.
     */
    public static final String ACTION_EXEC_JS_CALLBACK = "com.zaldavan.orm.lib.action.execJs.callback";
    public static final String ACTION_EXEC_JS = "com.zaldavan.orm.lib.action.execJs";
	/**
	 * Intent extra keys used to pass page settings, scheme data and URLs between pages.
	 */
	public static final String EXTRA_PAGE_MAIN = "extra_page_main";
	public static final String EXTRA_PAGE_ACTION = "extra_frag_action";
	public static final String EXTRA_PAGE_URL = "extra_url";
	public static final String EXTRA_PAGE_LEVEL = "extra_frag_level";
	public static final String EXTRA_PAGE_DRAWER = "extra_frag_drawer";
	public static final String EXTRA_PAGE_FRAG = "extra_frag_class";
	public static final String EXTRA_PAGE_ARGS = "extra_page_args";
	public static final String EXTRA_PAGE_LASTURL = "extra_page_lasturl";
    public static final String EXTRA_PAGE_ORIENTATION = "extra_page_orientation";
	public static final String EXTRA_PAGE_PAGEID = "extra_page_pageID";
	public static final String EXTRA_CURL = "extra_ss_curl";
	public static final String EXTRA_SCHEMEACTIONID = "extra_schemeActionId";
	public static final String EXTRA_SCHEMEQUERY = "extra_schemeQuery";
	public static final String EXTRA_SCHEMEARGS = "extra_schemeArgs";
	public static final String EXTRA_SCHEMEDRAWERS= "extra_schemeDrawers";
	public static final String EXTRA_SCHEMEURL = "extra_schemeUrl";
	public static final String EXTRA_PAGE_ALWAYS_HIDDEN = "extra_page_always_hidden";
	public static final String EXTRA_FIRST = "extra_first";
	public static final String EXTRA_SECOND = "extra_second";
	public static final String EXTRA_THRID = "extra_thrid";
    public static final String EXTRA_SOURCE_URL = "extra_source_url";

	/**
	 * Key names prefixed with cip_, kept as plain strings.
	 */
	public static final String cip_log_flag = "cip_log_flag";
	public static final String cip_citp_key = "cip_citp_key";
	public static final String cip_appwhite_key = "cip_appwhite_key";
	public static final String cip_long_service = "cip_long_service";
	public static final String cip_phone_permission = "cip_phone_permission";
	public static final String cip_db_authority = "cip_db_authority";

	/**
	 * Visibility codes: 0 shows, 1 hides.
	 */
	public static final int SHOW = 0;
	public static final int HIDDEN = 1;

	/**
	 * The values work as bits, so 3 equals 1 | 2, text plus image.
	 */
	public static final int FLAG_TITLE_SHOW_BTN_TXT = 1;
	public static final int FLAG_TITLE_SHOW_BTN_IMG = 2;
	public static final int FLAG_TITLE_SHOW_BTN_TXT_AND_IMG = 3;

    //配置文件中定义的全局常量
	public static final String gl_defaultTitleTextSize = "defaultTitleTextSize";
	public static final String gl_defaultForbiddenScreenCap = "defaultForbiddenScreenCap";
	public static final String gl_defaultNavButtons = "defaultNavButtons";
	public static final String gl_homeTabLocation = "homeTabLocation";
	public static final String gl_defaultSafeMode = "defaultSafeMode";
	public static final String gl_httpsecurity = "httpSecurity";
    /**
     * Short key names for feature entries such as download, http and push.
     */
    public static final String KV_DOWNLOAD = "download";
    public static final String KV_HTTP = "http";
    public static final String KV_PUSH = "push";
    public static final String KV_FIT = "fit";
    public static final String KV_COUNT = "count";
    public static final String KV_SHARE = "share";

    /**
     * Home tab position codes 0, 1 and 2 for bottom, left and right.
     */
    public static final int homeTabLocation_bottom = 0;
	public static final int homeTabLocation_left = 1;
	public static final int homeTabLocation_right = 2;

	/**
	 * Orientation codes are strings, "0", "1" and "2", not ints.
	 */
	public static final String bc_orientation_default = "0";
	public static final String bc_orientation_portrait = "1";
	public static final String bc_orientation_landscape = "2";

	public static final int DEFAULT_NET_TIMEOUT = 30;//默认网络请求超时时间

	/**
	 * CODE and MSG name response fields; SUCCESS is the status value "1000".
	 */
	public static final String CODE = "status";
	public static final String SUCCESS = "1000";
	public static final String MSG = "message";


	public static final String android = "android";

	/**
	 * Static and non-final, so every user of RLConst shares and can change the same plain HashMap.
	 */
	public static Map<String,String> waterMarkSet=new HashMap<>();
	public static final String KV_STATUSBARTRANSLUCENT = "statusbartranslucent";


	/**
	 * Begins with a dot so it can be appended directly after another name.
	 */
	public static final String LOADAPP_ACTION_END = ".action.loadAppResult";

    /**
     * Relative paths without a leading slash, in the form getUrl expects.
     */
    public static final String checkUpdate = "sword/x/version/checkUpdate";
    public static final String addEvent = "sword/x/statistic/getData";

    /**
     * 根据path获取rooturl地址
     * @param context
     * @param path
     * @return
     */
    public  static final String getUrl(Context context,String path){
        String temp = PreferCIUtils.getInstance(context).getRootUrl();
        // Adds a slash only when the root lacks one: root "R/" or "R" with path "p" both give
        // "R/p"; a path that itself starts with "/" would produce a double slash.
        if(temp.endsWith("/")){
            return temp+path;
        }
        return  temp+"/"+path;
    }
}
