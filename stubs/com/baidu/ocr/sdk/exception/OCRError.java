/*
 * Stand-in for OCRError of the Baidu OCR SDK (not served by any registry here).
 */
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    public OCRError(String message) {
        super(message);
    }
}
