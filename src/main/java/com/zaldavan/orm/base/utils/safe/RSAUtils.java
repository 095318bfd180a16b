/*
 * Checks SHA256withRSA signatures. The public key arrives as Base64 text of an X.509-encoded key
 * and is rebuilt through KeyFactory on every call, with nothing cached. The signature, also
 * Base64, is then checked against the raw data bytes.
 */
package com.zaldavan.orm.base.utils.safe;

import android.util.Base64;

import com.zaldavan.orm.base.utils.logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class RSAUtils {

    public static final String KEY_ALGORITHM = "RSA";
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * 校验数字签名，任何异常都按未通过处理
     *
     * @param data      已签名的数据
     * @param publicKey 公钥（BASE64编码的X.509）
     * @param sign      数字签名（BASE64编码）
     */
    public static boolean verify(byte[] data, String publicKey, String sign) {
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(key);
            signature.update(data);
            // signature.verify returns false when the signature does not match. A malformed key or
            // bad signature text throws instead, and the catch turns that into false as well.
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            logger.e(e);
            return false;
        }
    }
}
