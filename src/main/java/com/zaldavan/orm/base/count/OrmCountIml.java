/*
 * Lazily built singleton that loads an IOrmCount implementation by class name through reflection
 * and forwards each counting call to it. The constructor first checks that a plugin class is on
 * the classpath, then creates the counter, reads the support flag from preferences and initialises
 * the counter with the first Context given to getInstance. Each forwarding method null-checks the
 * counter, so callers work the same whether or not counting is present.
 */
package com.zaldavan.orm.base.count;

import android.content.Context;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.util.Map;

/**
 * 功能：ormcount的工具类，因为有后面的行为，所以实现单例
 */
public class OrmCountIml {

    /**
     * Created by the first getInstance call and then reused; later Context arguments are ignored.
     */
    private static OrmCountIml factory;
    /**
     * Context from the first call, later used by updateOrmLogFlag to reach preferences.
     */
    private Context context;
    /**
     * Set false when the plugin class is missing, otherwise true only when the stored preference
     * equals "1".
     */
    public static boolean supprotOrmCount;
    /**
     * Stays null when either class cannot be loaded or built, which turns every forwarding method
     * into a no-op.
     */
    private IOrmCount count;

    private OrmCountIml(Context context) {
        this.context = context;
        try {
            if (StringUtils.notNull("com.zaldavan.orm.lib.ci.plugin.ormcount.CIPOrmCount")) {
                try {
                    // If this probe fails the constructor returns before any counter is made.
                    Class.forName("com.zaldavan.orm.lib.ci.plugin.ormcount.CIPOrmCount");
                } catch (ClassNotFoundException e) {
                    logger.myerror("class not found");
                    supprotOrmCount = false;
                    return;
                }
            }
            if (StringUtils.notNull("com.zaldavan.orm.lib.cibase.count.OrmCount")) {
                Class<?> ormCount = Class
                        .forName("com.zaldavan.orm.lib.cibase.count.OrmCount");
                // Needs a public no-argument constructor; a load, construct or cast failure falls
                // into the outer catch with count still null.
                count = (IOrmCount) ormCount.newInstance();
                // 读取统计开关后启动计数
                updateOrmLogFlag();
                count.init(context);
            }

        } catch (Exception e) {
            logger.myerror("class not found");
        }
    }

    /**
     * Builds the shared instance on the first call, using that call's context.
     */
    public static final OrmCountIml getInstance(Context context) {
        if (null == factory) {
            factory = new OrmCountIml(context);
        }
        return factory;
    }

    public void cleanAllCache() {
        if (null != count) {
            count.cleanAllCache();
        }
    }

    public void init(Context context) {
        if (null != count) {
            count.init(context);
        }
    }

    public void init(Context context, String key) {
        if (null != count) {
            count.init(context, key);
        }
    }

    public void recorderEvent(String id) {
        if (null != count) {
            count.recorderEvent(id);
        }
    }

    public void recorderEvent(String id, Map<String, String> value) {
        if (null != count) {
            count.recorderEvent(id, value);
        }
    }

    public void recorderEvent(String id, Map<String, String> value, int logType) {
        if (null != count) {
            count.recorderEvent(id, value, logType);
        }
    }

    public void recorderEvent(String id, Map<String, String> logMap,
                              int logType, int priority) {
        if (null != count) {
            count.recorderEvent(id, logMap, logType, priority);
        }
    }

    public void recorderEvent(String id, Map<String, String> value,
                              int logType, int priority, int isRealtime) {
        if (null != count) {
            count.recorderEvent(id, value, logType, priority, isRealtime);
        }
    }

    public void setChannel(String channel) {
        if (null != count) {
            count.setChannel(channel);
        }
    }

    public void setTime() {
        if (null != count) {
            count.setTime();
        }
    }

    public void setUserId(String userId) {
        if (null != count) {
            count.setUserId(userId);
        }
    }

    /**
     * "1".equals returns false for null or any other value; an exception keeps the flag's previous
     * value.
     */
    public void updateOrmLogFlag() {
        try {
            supprotOrmCount = "1".equals(
                    PreferCIUtils.getInstance(context).getDefaultSupportOrmLog());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
