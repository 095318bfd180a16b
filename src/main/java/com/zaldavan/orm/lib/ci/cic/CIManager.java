/*
 * Holds the plugins created for one web view and drives them: plugin descriptions come from
 * CIPluginXmlManager, plugins are created on first request and cached in loadedPlugins, and
 * activity lifecycle and back-key events are forwarded to every cached plugin. Plugin methods are
 * called by reflection, with a permission request first when the method asks for it.
 * addJavascriptInterface sets the disable flag and preloads global plugins; before it runs,
 * disableState is null and no plugin is blocked.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.content.Intent;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPermission;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 插件管理类
 *
 */
public class CIManager {

    /** 实际加载插件容器 */
    private Map<String, CIPlugin> loadedPlugins = new HashMap<String, CIPlugin>();
    private CIInterface ciInterface;
    private CIWebView webView;
    /**
     * Value "1" blocks creating any plugin whose description is not marked open; only
     * addJavascriptInterface sets it.
     */
    private String disableState;

    public CIManager(CIWebView webView, CIInterface ciInterface) {
        this.webView = webView;
        this.ciInterface = ciInterface;
    }

    private Map<String, CIPluginObj> getPluginObjs() {
        return CIPluginXmlManager.getInstance(ciInterface.getCIActivity())
                .getPlugins();
    }

    public void onCreate() {
    }

    public void onResume() {
        // Reaches only plugins created so far, skipping null entries; the other lifecycle methods
        // below follow the same pattern.
        for (String className : loadedPlugins.keySet()) {
            CIPlugin p = loadedPlugins.get(className);
            if (p != null) {
                p.onResume();
            }
        }
    }

    public void onPause() {
        for (String className : loadedPlugins.keySet()) {
            CIPlugin p = loadedPlugins.get(className);
            if (p != null) {
                p.onPause();
            }
        }
    }

    public void onDestroy() {
        for (String className : loadedPlugins.keySet()) {
            CIPlugin p = loadedPlugins.get(className);
            if (p != null) {
                p.onDestroy();
            }
        }
    }

    public void reset() {
        for (String className : loadedPlugins.keySet()) {
            CIPlugin p = loadedPlugins.get(className);
            if (p != null) {
                p.reset();
            }
        }
    }

    public void onNewIntent(Intent intent) {
        for (String className : loadedPlugins.keySet()) {
            CIPlugin p = loadedPlugins.get(className);
            if (p != null) {
                p.onNewIntent(intent);
            }
        }
    }

    /**
     * When isCurPageBackToLastPage is true, the first plugin that returns true stops the loop and
     * the press counts as held. When it is false, every plugin is still asked but the result is
     * false; for example, two plugins that both hold with false input give false.
     */
    public boolean holdBackBtnPress(boolean isCurPageBackToLastPage) {
        for (String className : loadedPlugins.keySet()) {
            CIPlugin p = loadedPlugins.get(className);
            if (p != null) {
                boolean isHold = p.holdBackBtnPress();
                if (isCurPageBackToLastPage && isHold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes three interface names from the web view first, then either only logs that plugins
     * are disabled or creates every plugin whose description is global.
     */
    public void addJavascriptInterface(String disableState) {
        this.disableState = disableState;
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        if ("1".equals(disableState)) {
            logger.e("禁用所有插件");
        } else {
            Set<String> keys = getPluginObjs().keySet();
            for (String className : keys) {
                CIPluginObj pObj = getPluginObjs().get(className);
                if (!pObj.isGlobal) {
                    continue;
                }
                // 预先加载全局插件
                getCIPlugin(className);
            }
        }
    }

    /**
     * Looks up a public method taking (String[], CIArgs). Without an ORMPermission annotation, or
     * with an empty one, the method runs now and its result is returned. Otherwise null is
     * returned at once, and the method runs later in the grant callback with its result dropped.
     * Any failure is logged and yields null.
     */
    public Object callMethod(final CIPlugin plugin, final String methodName,
            final String[] arguments,final CIArgs cIArgs) {
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName,
                    String[].class, CIArgs.class);
            final Method finalMethod = method;
            ORMPermission ormPermission = method
                    .getAnnotation(ORMPermission.class);
            if(null==ormPermission){
                return method.invoke(plugin, arguments,cIArgs);
            }
            PermissionUtils.REQUESTCODE requestcodes[] = ormPermission.value();
            if (requestcodes == null || requestcodes.length == 0) {
                return method.invoke(plugin, arguments,cIArgs);
            }
            PermissionUtils.requestPermission(plugin.cipCxt.getCIActivity(),
                    requestcodes,
                    new PermissionUtils.PermissionGrant() {// 回调结果实现类
                        @Override
                        public void onPermissionGranted(PermissionUtils.REQUESTCODE requestcode) {
                            try {
                                finalMethod.invoke(plugin, arguments,cIArgs);
                            } catch (Exception e) {
                                logger.e(e);
                            }
                        }

                        @Override
                        public boolean isDefaultHandleDenied() {
                            return true;
                        }

                        @Override
                        public void onPermissionDenied(PermissionUtils.REQUESTCODE requestcode) {
                        }
                    });
            return null;
        } catch (Exception e) {
            logger.e(e);
            return null;
        }
    }

    public CIPlugin getPlugin(String clz) {
        return loadedPlugins.get(clz);
    }

    /**
     * The description's isOpen flag decides whether the disable flag may be bypassed; a name with
     * no description passes false and ends as null.
     */
    public CIPlugin getCIPlugin(String pluginName) {
        if (loadedPlugins.containsKey(pluginName)) {
            return loadedPlugins.get(pluginName);
        }
        CIPluginObj pluginObj = getPluginObjs().get(pluginName);
        if (pluginObj != null && pluginObj.isOpen) {
            return getCIPlugin(pluginName, true);
        } else {
            return getCIPlugin(pluginName, false);
        }
    }

    public CIPlugin getCIPlugin(String clz, boolean isOpen) {
        // With disableState "1" and isOpen false, this logs and returns null; isOpen true loads
        // regardless of the flag.
        if (!"1".equals(disableState) || isOpen) {
            if (loadedPlugins.containsKey(clz)) {
                return loadedPlugins.get(clz);
            }

            CIPluginObj app = getPluginObjs().get(clz);

            if (app == null) {
                return null;
            }
            CIPlugin p = null;
            try {
                // A new plugin gets onCreate then onResume at once; a failure here is only logged.
                p = (CIPlugin) app.jobject.newInstance(ciInterface);
                p.onCreate();
                p.onResume();
            } catch (Exception e) {
                logger.e(e);
            }
            // Only a plugin that was built is cached, keyed by its own getPluginName(), so a
            // failed creation returns null and is tried again on the next request.
            if (p != null) {
                loadedPlugins.put(p.getPluginName(), p);
            }
            return p;
        } else {
            logger.e("禁用所有插件");
        }
        return null;
    }
}
