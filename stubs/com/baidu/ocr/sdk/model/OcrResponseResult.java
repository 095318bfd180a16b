/*
 * Stand-in for OcrResponseResult of the Baidu OCR SDK (not served by any registry here): a
 * recognition result as the service's JSON.
 */
package com.baidu.ocr.sdk.model;

public class OcrResponseResult {
    private String jsonRes;

    public void setJsonRes(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public String getJsonRes() {
        return jsonRes;
    }
}
