package com.zaldavan.orm.lib.cibase.upload;

import com.zaldavan.orm.base.db.ITable;

/**
 * Table definition. The name and the create SQL both come from UploadInfoResolver.
 */
public class UploadTable extends ITable
{

    @Override
    public String getTableName()
    {

        return UploadInfoResolver.TB_NAME;
    }


    @Override
    public String getTableSqlName()
    {

        return UploadInfoResolver.SQL_NAME.toString();
    }

}
