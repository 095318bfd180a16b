/*
 * Stand-in for IDCardResult of the Baidu OCR SDK (not served by any registry here):
 * an ID card recognition result.
 */
package com.baidu.ocr.sdk.model;

public class IDCardResult extends OcrResponseResult {
}
