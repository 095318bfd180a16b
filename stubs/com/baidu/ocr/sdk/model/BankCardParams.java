/*
 * Stand-in for BankCardParams of the Baidu OCR SDK (not served by any registry here).
 */
package com.baidu.ocr.sdk.model;

public class BankCardParams extends OcrRequestParams {
}
