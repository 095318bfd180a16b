/*
 * Per-plugin record filled by CIPluginXmlManager: two flags from class annotations, plus the
 * plugin class's public constructor that takes a CIInterface.
 */
package com.zaldavan.orm.lib.ci.cic;

import java.lang.reflect.Constructor;

/**
 * 插件登记信息：是否全局预加载（@GlobalPlugin）、禁用插件时是否仍可用（@OpenPlugin），以及 (CIInterface) 构造器
 */
public class CIPluginObj {
    public boolean isGlobal;
    public boolean isOpen;
    public Constructor<?> jobject;
}
