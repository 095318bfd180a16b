package com.zaldavan.orm.lib.cibase.player.cache;

import com.zaldavan.orm.base.db.ITable;

/**
 * Table definition, loaded by DBFactory by name. The name and the create SQL come from
 * PlayExtendsResolver.
 */
public class PlayExtendsTable extends ITable {

	@Override
	public String getTableName() {
		return PlayExtendsResolver.TB_NAME;
	}

	@Override
	public String getTableSqlName() {
		return PlayExtendsResolver.SQL_NAME.toString();
	}
}
