package com.zaldavan.orm.lib.cibase.http;

import com.zaldavan.orm.base.utils.safe.ORMBase64;

/**
 * httpSecurity type 1：报文按UTF-8做Base64编码传输，双方对称
 */
public class HttpSecurity {

    public static String encrypt(String text) throws Exception {
        return ORMBase64.encodeToString(text.getBytes("UTF-8"));
    }

    public static String decrypt(String text) throws Exception {
        return new String(ORMBase64.decode(text), "UTF-8");
    }
}
