/*
 * Stand-in for AccessToken of the Baidu OCR SDK (not served by any registry here): the token the
 * cloud service would give for an AK/SK pair. The stand-in holds none.
 */
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
