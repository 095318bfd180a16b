/*
 * Stand-in for OcrRequestParams of the Baidu OCR SDK (not served by any registry here): the image
 * to recognise. The stand-in sends nothing to the service, so it keeps none of the options.
 */
package com.baidu.ocr.sdk.model;

import java.io.File;

public class OcrRequestParams {

    public void setImageFile(File imageFile) {
    }
}
