/*
 * Contract for an event-counting library: init sets it up, the recorderEvent overloads each add
 * one more detail (value map, log type, priority, realtime flag), and setters attach channel, time
 * and user id.
 */
package com.zaldavan.orm.base.count;

import android.content.Context;

import java.util.Map;

/**
 * 功能：ormcount库接口
 */
public interface IOrmCount {

    public void cleanAllCache();

    public void init(Context context);

    public void init(Context context, String appKey);

    public void recorderEvent(String id);

    public void recorderEvent(String id, Map<String, String> value);

    /**
     * OrmCountUtil passes logType 1, which it names LOGTYPE_POINT.
     */
    public void recorderEvent(String id, Map<String, String> value, int logType);

    public void recorderEvent(String id, Map<String, String> value, int logType, int priority);

    public void recorderEvent(String id, Map<String, String> value, int logType, int priority, int isRealtime);

    public void setChannel(String channel);

    public void setTime();

    public void setUserId(String userId);

}
