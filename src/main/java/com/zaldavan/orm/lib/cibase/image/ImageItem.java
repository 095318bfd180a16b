/*
 * Plain data holder with public fields and no behaviour; callers fill what they need.
 */
package com.zaldavan.orm.lib.cibase.image;

/**
 * 图片项：相册目录（名称、封面、数量）或待上传的图片（路径、序号、上传后的id）
 */
public class ImageItem {
    public String name;
    public String url;
    public String onlineId;
    public int childCount;
    public int sort;
}
