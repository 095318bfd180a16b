package com.zaldavan.orm.lib.ci.plugin.ormcount;

import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;

/**
 * 插件 cipOrmCount：有此类时OrmCountIml才启用orm自有统计
 */
public class CIPOrmCount extends CIPlugin {

    public CIPOrmCount(CIInterface cipContext) {
        super(cipContext);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    @Override
    public String getPluginName() {
        return "cipOrmCount";
    }
}
