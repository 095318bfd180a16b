/*
 * Describes the data_handle table for ITable, reusing NetDataResolver's CREATE statement so both
 * share one schema.
 */
package com.zaldavan.orm.lib.ci.plugin;

import com.zaldavan.orm.base.db.ITable;

public class NetDataTable extends ITable {

    @Override
    public String getTableName() {
        return "data_handle";
    }

    @Override
    public String getTableSqlName() {
        return NetDataResolver.CREATE_TABLE_SQL.toString();
    }

}
