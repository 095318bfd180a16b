/*
 * Abstract analytics contract that a plugin class implements. ICountFactory creates that class by
 * name through its no-argument constructor and forwards init, activity pause and resume, and the
 * four onEvent overloads to it.
 */
package com.zaldavan.orm.base.three;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * 第三方统计接口，由统计插件实现（如 lib.ci.plugin.umeng.Umeng），经 ICountFactory 按类名加载
 */
public abstract class ICount {

    public abstract void init(Context context);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void setSessionContinueMillis(int time);

    public abstract void onEvent(Context context, String eventId);

    public abstract void onEvent(Context context, String eventId, String label);

    public abstract void onEvent(Context context, String eventId, Map<String, String> map);

    public abstract void onEvent(Context context, String eventId, Map<String, String> map, int du);

    public abstract void onKillProcess(Context context);
}
