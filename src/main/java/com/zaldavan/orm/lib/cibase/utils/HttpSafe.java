/*
 * Static helpers; encrypt returns the ciphertext and also sets two headers on the caller's
 * builder.
 */
package com.zaldavan.orm.lib.cibase.utils;

import com.zaldavan.orm.base.utils.safe.DesUtils;

import java.util.UUID;

import okhttp3.Request;

/**
 * httpSecurity type 2：报文用每次随机生成的密钥加密，密钥再用配置的pk加密后放在sendkey头里。
 * 应答用同样的方式：应答头sendkey带回服务端的密钥。
 */
public class HttpSafe {

    public static String encrypt(String body, String pk, String extraversion, Request.Builder builder) throws Exception {
        // 32 hex characters: a random UUID's 36 characters minus its four hyphens.
        String key = UUID.randomUUID().toString().replace("-", "");
        String data = DesUtils.encrypt(body, key);
        // Base64可能以换行结尾，请求头里不能带
        builder.header("sendkey", DesUtils.encrypt(key, pk).trim());
        builder.header("extraversion", extraversion);
        return data;
    }

    public static String decrypt(String body, String pk, String sendkey) throws Exception {
        // Undoes encrypt's layering: it recovers the message key from sendkey with pk, then
        // decrypts the body with that key.
        String key = DesUtils.decrypt(sendkey, pk);
        return DesUtils.decrypt(body, key);
    }
}
