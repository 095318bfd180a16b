/*
 * Stand-in for IDCardParams of the Baidu OCR SDK (not served by any registry here): options of ID
 * card recognition, not kept (see OcrRequestParams).
 */
package com.baidu.ocr.sdk.model;

public class IDCardParams extends OcrRequestParams {

    public void setIdCardSide(String idCardSide) {
    }

    public void setDetectDirection(boolean detectDirection) {
    }

    public void setImageQuality(int imageQuality) {
    }
}
