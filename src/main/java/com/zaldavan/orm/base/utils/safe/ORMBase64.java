/*
 * Base64 helpers over Android's Base64. Encoding uses NO_WRAP, so the output is a single line, and
 * the String overload encodes the text's UTF-8 bytes. Decoding uses the DEFAULT flags.
 */
package com.zaldavan.orm.base.utils.safe;

import android.util.Base64;

import java.nio.charset.Charset;

public class ORMBase64 {

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeToString(String text) {
        return encodeToString(text.getBytes(Charset.forName("UTF-8")));
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
