/*
 * Describes the count table to the ITable layer, taking both its name and the text of its
 * create-table SQL from OrmCountResolver statics.
 */
package com.zaldavan.orm.lib.cibase.count;

import com.zaldavan.orm.base.db.ITable;

public class OrmCountTable extends ITable
{

    @Override
    public String getTableName()
    {

        return OrmCountResolver.tableName;
    }


    @Override
    public String getTableSqlName()
    {

        return OrmCountResolver.createTableSql.toString();
    }

}
