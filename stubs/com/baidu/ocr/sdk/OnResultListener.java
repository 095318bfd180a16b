/*
 * Stand-in for OnResultListener of the Baidu OCR SDK (not served by any registry here): the answer
 * of an OCR call.
 */
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
