/*
 * Builds the plugin registry once per process. The constructor streams assets/plugins.xml. For
 * each plugin element that has both a name and a class, it loads the class without initializing
 * it, records a CIPluginObj, and copies the class annotations into the action, scheme, app-start,
 * app-check and main-page tables. Alongside this it builds one JavaScript stub per distinct
 * annotated method name. After parsing, even a failed or partial parse, the whole script is passed
 * to CIPScript.initOrmAPIJS. The tables are filled only during construction, and the getters
 * return the live collections.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.content.Context;
import android.util.Xml;

import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.annotation.GlobalPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginAction;
import com.zaldavan.orm.base.annotation.ORMPluginAppCheck;
import com.zaldavan.orm.base.annotation.ORMPluginAppStart;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.annotation.ORMPluginMainPage;
import com.zaldavan.orm.base.annotation.ORMScheme;
import com.zaldavan.orm.base.annotation.OpenPlugin;
import com.zaldavan.orm.base.iapp.AppCheckItem;
import com.zaldavan.orm.base.iapp.AppStartItem;
import com.zaldavan.orm.base.iapp.MainPageItem;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 插件登记：assets/plugins.xml 列出插件（js名称与类名），其余信息来自插件类的注解；
 * 同时生成插件接口的js（每个 @ORMPluginInteface 方法一个）交给 CIPScript
 */
public class CIPluginXmlManager {

    /**
     * Asset name, opened from the app's assets folder.
     */
    private static final String PLUGINS_XML = "plugins.xml";

    private static CIPluginXmlManager instance = null;

    /**
     * LinkedHashMap keeps plugins.xml order. A repeated name replaces the earlier value but keeps
     * its first position, and its stubs are appended a second time.
     */
    private final Map<String, CIPluginObj> plugins = new LinkedHashMap<String, CIPluginObj>();
    /**
     * actionId to page class name. A later plugin that declares the same actionId overwrites an
     * earlier one.
     */
    private final Map<String, String> actions = new HashMap<String, String>();
    /**
     * Scheme host to handler class name, with the same last-wins rule.
     */
    private final Map<String, String> schemes = new HashMap<String, String>();
    /**
     * Each of these lists gets one item per annotated plugin, in plugins.xml order.
     */
    private final List<AppStartItem> appStarts = new ArrayList<AppStartItem>();
    private final List<AppCheckItem> appChecks = new ArrayList<AppCheckItem>();
    private final List<MainPageItem> mainPages = new ArrayList<MainPageItem>();

    private CIPluginXmlManager(Context context) {
        StringBuilder methodsJS = new StringBuilder();
        InputStream is = null;
        try {
            is = context.getAssets().open(PLUGINS_XML);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            // Only start tags named plugin are used, so plugin elements may sit under any parent
            // element.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
                    addPlugin(context, parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "class"), methodsJS);
                }
            }
        } catch (Exception e) {
            // A missing asset or malformed XML stops parsing. Plugins registered before the error
            // stay registered.
            logger.e(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        // This sits outside the try, so the JS API is set up even when no plugin loaded.
        CIPScript.initOrmAPIJS(context, methodsJS.toString());
    }

    public static synchronized CIPluginXmlManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is passed on, so setup never holds an Activity.
            instance = new CIPluginXmlManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 插件类不存在或不能加载时跳过
     */
    private void addPlugin(Context context, String name, String clazz, StringBuilder methodsJS) {
        // A plugin element missing either attribute is skipped without logging.
        if (StringUtils.isNull(name) || StringUtils.isNull(clazz)) {
            return;
        }
        CIPluginObj obj = new CIPluginObj();
        StringBuilder js = new StringBuilder();
        Class<?> c;
        try {
            // Passing false loads the class without running its static initializers, which
            // annotation reads and getMethods do not need.
            c = Class.forName(clazz, false, context.getClassLoader());
            // getConstructor throws when there is no public (CIInterface) constructor, so such a
            // class is skipped like a missing one.
            obj.jobject = c.getConstructor(CIInterface.class);
            // 例：cipWidget.setTitle=function(){return c_p.x('cipWidget','setTitle',c_p_j(arguments));};
            js.append("window.").append(name).append("=window.").append(name).append("||{};");
            // getMethods lists every public overload, inherited ones included. Only the first
            // method with each name emits a stub, because the stub passes just the plugin and
            // method name.
            Set<String> names = new HashSet<String>();
            for (Method m : c.getMethods()) {
                if (m.isAnnotationPresent(ORMPluginInteface.class) && names.add(m.getName())) {
                    js.append(name).append('.').append(m.getName()).append("=function(){return c_p.x('")
                            .append(name).append("','").append(m.getName()).append("',c_p_j(arguments));};");
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers linkage errors such as NoClassDefFoundError. The
            // plugin then leaves no entry and no script.
            logger.myerror("plugin not found : " + clazz);
            return;
        }
        // From this point on, only classes that loaded and have the constructor reach the tables.
        obj.isGlobal = c.isAnnotationPresent(GlobalPlugin.class);
        obj.isOpen = c.isAnnotationPresent(OpenPlugin.class);
        plugins.put(name, obj);
        // The stubs are appended only after the class loaded, so a failed class leaves no partial
        // script.
        methodsJS.append(js);

        ORMPluginAction action = c.getAnnotation(ORMPluginAction.class);
        if (action != null) {
            actions.put(action.actionId(), action.actionValue());
        }
        // Both the single annotation and the Actions container are read, so a class may declare
        // one action or several.
        ORMPluginAction.Actions actionList = c.getAnnotation(ORMPluginAction.Actions.class);
        if (actionList != null) {
            for (ORMPluginAction a : actionList.value()) {
                actions.put(a.actionId(), a.actionValue());
            }
        }
        ORMPluginAppStart appStart = c.getAnnotation(ORMPluginAppStart.class);
        if (appStart != null) {
            AppStartItem item = new AppStartItem();
            item.pluginName = name;
            item.clazz = appStart.clazz();
            item.uuid = appStart.uuid();
            appStarts.add(item);
        }
        ORMPluginAppCheck appCheck = c.getAnnotation(ORMPluginAppCheck.class);
        if (appCheck != null) {
            AppCheckItem item = new AppCheckItem();
            item.pluginName = name;
            item.clazz = appCheck.clazz();
            item.uuid = appCheck.uuid();
            appChecks.add(item);
        }
        ORMPluginMainPage mainPage = c.getAnnotation(ORMPluginMainPage.class);
        if (mainPage != null) {
            MainPageItem item = new MainPageItem();
            item.pluginName = name;
            item.clazz = mainPage.clazz();
            item.uuid = mainPage.uuid();
            mainPages.add(item);
        }
        // Each plugin class can register one scheme host.
        ORMScheme scheme = c.getAnnotation(ORMScheme.class);
        if (scheme != null) {
            schemes.put(scheme.host(), scheme.clazz());
        }
    }

    /**
     * 按js名称登记的插件
     */
    public Map<String, CIPluginObj> getPlugins() {
        // Returns the live map, not a copy, so changes made by a caller change the registry.
        return plugins;
    }

    /**
     * actionId 对应的页面类名，没有时为 null
     */
    public String getAction(String actionId) {
        return actions.get(actionId);
    }

    /**
     * This and getFragClassByAction do the same lookup as getAction.
     */
    public String getActionClassName(String actionId) {
        return getAction(actionId);
    }

    public String getFragClassByAction(String actionId) {
        return getAction(actionId);
    }

    public List<AppCheckItem> getAppChecks() {
        return appChecks;
    }

    /**
     * Same list as getAppChecks.
     */
    public List<AppCheckItem> getAppCheckConfig() {
        return getAppChecks();
    }

    public List<MainPageItem> getMainPages() {
        return mainPages;
    }

    public List<AppStartItem> getAppStartInfo() {
        return appStarts;
    }

    /**
     * 处理该 host 的 scheme 的类（@ORMScheme），没有时为 null
     */
    public String getSchemeClass(String host) {
        // A null host returns null without a lookup.
        return host == null ? null : schemes.get(host);
    }
}
