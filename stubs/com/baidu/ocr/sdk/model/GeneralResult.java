/*
 * Stand-in for GeneralResult of the Baidu OCR SDK (not served by any registry here):
 * a general text recognition result.
 */
package com.baidu.ocr.sdk.model;

public class GeneralResult extends OcrResponseResult {
}
