package com.zaldavan.orm.lib.cibase.checkupdate;

/**
 * 版本检测结果（CheckHttp解析）
 */
public class UpdateModel {
    // H5模板
    public String h5DownUrl;
    public String h5Desc;
    public String h5Sign;
    // APP
    public String appDownUrl;
    public String appVerCode;
    public String appDesc;
    // 1：强制更新
    public int appForceType;
    // 0：应用内下载，1：交给应用市场/页面，2：浏览器下载并退出
    public int appInstallType;
}
