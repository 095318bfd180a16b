/*
 * Stand-in for GeneralParams of the Baidu OCR SDK (not served by any registry here): options of
 * general text recognition, not kept (see OcrRequestParams).
 */
package com.baidu.ocr.sdk.model;

public class GeneralParams extends OcrRequestParams {

    public void setDetectDirection(boolean detectDirection) {
    }

    public void setVertexesLocation(boolean vertexesLocation) {
    }

    public void setRecognizeGranularity(String recognizeGranularity) {
    }
}
