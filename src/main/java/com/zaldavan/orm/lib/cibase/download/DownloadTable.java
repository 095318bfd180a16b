package com.zaldavan.orm.lib.cibase.download;

import com.zaldavan.orm.base.db.ITable;

/**
 * Table definition. The name and the create SQL both come from DownloadResolver.
 */
public class DownloadTable extends ITable
{

    @Override
    public String getTableName()
    {

        return DownloadResolver.TB_NAME;
    }


    @Override
    public String getTableSqlName()
    {

        return DownloadResolver.SQL_NAME.toString();
    }

}
