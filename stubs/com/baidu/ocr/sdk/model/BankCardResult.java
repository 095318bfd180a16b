/*
 * Stand-in for BankCardResult of the Baidu OCR SDK (not served by any registry here):
 * a bank card recognition result.
 */
package com.baidu.ocr.sdk.model;

public class BankCardResult extends OcrResponseResult {
}
