/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding. The key comes from the
 * UTF-8 bytes of the key string, and the initialization vector is fixed. Ciphertext leaves encrypt
 * and enters decrypt as ORMBase64 text. decrypt reverses encrypt only with the same key string.
 * Plaintext is converted with the platform default charset in both directions.
 */
package com.zaldavan.orm.base.utils.safe;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtils {

    /**
     * Its 8 UTF-8 bytes make the 8-byte IV that DES CBC requires. Every call shares it.
     */
    private final static String  iv_text               = "12345678";

    public static String decrypt(String               message, String key)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException                                                 {
        byte[]      bytesrc      = ORMBase64.decode(message);
        Cipher      cipher       = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // DESKeySpec uses only the first 8 key bytes; a key under 8 bytes throws
        // InvalidKeyException. Example: "abcdefgh123" keys the same as "abcdefgh".
        DESKeySpec  desKeySpec   = new DESKeySpec(key.getBytes("UTF-8"));
        IvParameterSpec iv       = new IvParameterSpec(iv_text.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey   securekey    = keyFactory.generateSecret(desKeySpec);

        cipher.init(Cipher.DECRYPT_MODE, securekey, iv);

        // A wrong key or damaged input usually fails here, as BadPaddingException or
        // IllegalBlockSizeException.
        byte[] retByte = cipher.doFinal(bytesrc);

        // Uses the default charset, matching the getBytes() call in encrypt.
        return new String(retByte);
    }

    public static String encrypt(String               message, String key)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException                                           {
        Cipher      cipher       = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec  desKeySpec   = new DESKeySpec(key.getBytes("UTF-8"));
        IvParameterSpec iv       = new IvParameterSpec(iv_text.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey   securekey    = keyFactory.generateSecret(desKeySpec);

        cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);

        // Padding rounds up to whole 8-byte blocks. Example: 5 bytes become one 8-byte block, and
        // 8 bytes become 16 because a full padding block is added.
        byte[] retByte = cipher.doFinal(message.getBytes());

        return ORMBase64.encodeToString(retByte);
    }

}
