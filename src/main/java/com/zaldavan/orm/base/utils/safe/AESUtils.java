/*
 * Encrypts and decrypts strings with AES. getCipher turns any key string into a 16-byte AES key by
 * hashing its UTF-8 bytes with MD5, and each public call builds a fresh cipher, so calls share no
 * state. Encrypted bytes go out as Base64 through ORMBase64, and decryption reverses both steps.
 */
package com.zaldavan.orm.base.utils.safe;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding，密钥为 key 的 MD5（16 字节），密文为 Base64
 */
public class AESUtils {

    private static Cipher getCipher(int mode, String key) throws Exception {
        // An MD5 digest is always 16 bytes, so a key string of any length becomes an AES-128 key.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }

    public static String ecryptString(String key, String text) {
        try {
            return ORMBase64.encodeToString(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as a null key or text, is printed and reported to the caller as null
        // instead of an exception.
        return null;
    }

    public static String decryptString(String key, String text) {
        try {
            return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(ORMBase64.decode(text)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Malformed Base64 or a wrong key also ends here, so a null result is the only sign that
        // decryption failed.
        return null;
    }
}
