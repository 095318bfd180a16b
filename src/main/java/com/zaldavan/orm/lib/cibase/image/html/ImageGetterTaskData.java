package com.zaldavan.orm.lib.cibase.image.html;

/**
 * The image an ImageGetterTask fetches; handed back to the listener unchanged.
 */
public class ImageGetterTaskData {

    private final String sourceUrl;

    public ImageGetterTaskData(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
