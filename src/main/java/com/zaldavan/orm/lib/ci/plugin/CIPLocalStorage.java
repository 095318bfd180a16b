/*
 * Encrypted key-value storage exposed to scripts, grouped by a caller-chosen prefs name. Each
 * value is encrypted before it is written and decrypted on read. The first choice is an AES/CBC
 * key held in the Android keystore under alias "orm", saved as Base64 ciphertext, then "@@@@@@@",
 * then the Base64 IV. When no keystore key is available, values go through AESUtils keyed by the
 * package name instead. Prefs names on the comma-separated list kept by PreferPJUtils are stored
 * in LocalDataUtil under "name%$#@*key". All other names live in a SharedPreferences file of that
 * name. setLogoutClear moves a name's entries between the two stores, then rewrites both the saved
 * list and the in-memory copy that isLogoutClear reads.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.AESUtils;
import com.zaldavan.orm.base.utils.safe.ORMBase64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CIPLocalStorage extends CIPlugin {

    public CIPLocalStorage(CIInterface _cipCxt) {
        super(_cipCxt);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    @Override
    public String getPluginName() {
        return "cipLocalStorage";
    }


    /**
     * Nothing is returned to the script; success is silent and only bad arguments reach
     * errorCallback.
     */
    @ORMPluginInteface
    public void storeKeyValue(final String[] storeInfo, final CIArgs cjsArgs) {
        storeValue(storeInfo);
    }

    @ORMPluginInteface
    public void clear(final String[] args, final CIArgs cjsArgs) {
        clearPrefs(args);
    }

    /**
     * readValue already pushes the decrypted value to execJs along with the prefs name and key;
     * the same value is also returned here.
     */
    @ORMPluginInteface
    public String getValueByKey(String args[], CIArgs cjsArgs) {
        String value = readValue(args, cjsArgs);
        logger.e("==========>value:" + value);
        return value;
    }


    /**
     * 存储字段值
     *
     * @param args
     */
    private void storeValue(final String[] args) {
        // args are prefs name, key and plain value. For example ("user","token","abc") with "user"
        // on the list is stored in LocalDataUtil under "user%$#@*token". Either store receives the
        // same encrypted form.
        if (args != null && args.length >= 3) {
            String prefsName = args[0];
            String key = args[1];
            String value = encryptValue(args[2], "orm");

            if (isLogoutClear(prefsName)) {
                LocalDataUtil.getInstance().putKeyValue(prefsName + "%$#@*" + key, value);
            } else {
                SharedPreferences.Editor editor = getPrefs(prefsName).edit();
                editor.putString(key, value);
                // commit writes synchronously before returning; its boolean result is not checked.
                editor.commit();
            }

            return;
        }
        errorCallback("storeKeyValue", "error args ");
    }


    /**
     * 清除
     *
     * @param args
     */
    private void clearPrefs(final String[] args) {
        // The SharedPreferences file is cleared even for listed names. Listed entries in
        // LocalDataUtil are then set to "" rather than removed, so they stay in the key set with
        // empty values.
        if (args != null && args.length >= 1) {
            String prefsName = args[0];
            SharedPreferences.Editor editor = getPrefs(prefsName).edit();
            editor.clear();
            editor.commit();
            if (isLogoutClear(prefsName)) {
                String pre = prefsName + "%$#@*";
                for (String key : LocalDataUtil.getInstance().getKeySet()) {
                    if (StringUtils.nullToString(key).startsWith(pre)) {
                        LocalDataUtil.getInstance().putKeyValue(key, "");
                    }
                }
            }
            return;
        }

        errorCallback("clear", "error args ");
    }

    /**
     * 读取字段值
     *
     * @param args
     * @return
     */
    private String readValue(final String[] args, CIArgs cjsArgs) {
        // The store is chosen exactly as in storeValue, so a name must be read under the same list
        // state it was written under. If decryption throws, "" is returned without calling execJs.
        if (args != null && args.length >= 2) {

            String value = "";

            String prefsName = args[0];
            String key = args[1];

            if (isLogoutClear(prefsName)) {
                value = LocalDataUtil.getInstance().getData(prefsName + "%$#@*" + key);
            } else {
                value = getPrefs(prefsName).getString(key, "");
            }

            try {
                String res = decryptValue(StringUtils.nullToString(value), "orm");
                execJs(cjsArgs, prefsName, key, res);
                return res;
            } catch (Exception e) {
                logger.e(e);
                return "";
            }

        }

        errorCallback("getValueByKey", "error args ");
        return "";
    }

    private SharedPreferences getPrefs(String prefKey) {
        return cipCxt.getCIActivity().getSharedPreferences(prefKey, Context.MODE_APPEND);
    }

    /**
     * An empty input gives "". A value containing the separator is split into [ciphertext, IV] and
     * decrypted with the keystore key, and any failure there returns "". Values without the
     * separator, or reached when no keystore key exists, go to decryptAes. If that yields an empty
     * result or throws, the stored value comes back as it is.
     */
    private String decryptValue(String value, String alias) {
        if (StringUtils.isNull(value)) return "";
        SecretKey secretKey = getOrCreateKey(alias);
        if (secretKey != null) {
            try {
                Cipher cipher = Cipher.getInstance(AES_CBC_PKCS7Padding);
                if (value.indexOf("@@@@@@@") != -1) {
                    String[] valueA = value.split("@@@@@@@");
                    byte[] iv = ORMBase64.decode(valueA[1]);
                    IvParameterSpec ivParams = new IvParameterSpec(iv);
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
                    return new String(cipher.doFinal(ORMBase64.decode(valueA[0])),
                            StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                logger.w(e);
                return "";
            }
        }

        // values without an IV part are decrypted with the package-keyed AES
        try {
            String newValue = decryptAes(value);
            if (StringUtils.notNull(newValue)) return newValue;
        } catch (Exception e) {
            return value;
        }

        return value;
    }

    /**
     * init is given no IV, so the cipher produces a fresh one, and getIV reads it back so it can
     * be stored after the separator. If the keystore key is missing or encryption fails, the
     * package-keyed AESUtils output is used; it carries no separator and so is routed back to
     * decryptAes on read.
     */
    private String encryptValue(String value, String alias) {
        if (StringUtils.isNull(value)) return "";
        SecretKey secretKey = getOrCreateKey(alias);
        if (secretKey != null) {
            try {
                Cipher cipher = Cipher.getInstance(AES_CBC_PKCS7Padding);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] result = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                //cache iv
                byte[] iv = cipher.getIV();
                return ORMBase64.encodeToString(result) + "@@@@@@@" +
                        ORMBase64.encodeToString(iv);
            } catch (Exception e) {
                logger.w(e);
            }
        }

        return encryptAes(value);
    }


    /**
     * load(null) is required before an AndroidKeyStore can be queried. A key is only generated on
     * API 23 and later, where KeyGenParameterSpec exists; older devices get null and fall back to
     * the package-keyed path.
     */
    private SecretKey getOrCreateKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = loadKey(keyStore, alias);
            if (secretKey == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                secretKey = createKey(alias);
            }
            return secretKey;
        } catch (Exception e) {
            logger.w(e);
        }

        return null;
    }

    /**
     * For a missing alias getEntry returns null, the dereference throws, and the catch turns that
     * into null, which getOrCreateKey reads as "no key yet".
     */
    private SecretKey loadKey(KeyStore keyStore, String alias) {
        try {
            KeyStore.SecretKeyEntry res = (KeyStore.SecretKeyEntry)
                    keyStore.getEntry(alias, null);
            return res.getSecretKey();
        } catch (Exception e) {
            logger.w(e);
        }
        return null;
    }

    /**
     * The key from createKey is restricted to CBC with PKCS7 padding, so this transformation must
     * stay in line with those settings or init will reject the key.
     */
    private static final String AES_CBC_PKCS7Padding = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * The generated key is persisted in the keystore under the alias, so later loadKey calls find
     * it instead of creating a new one that could not decrypt older values.
     */
    private SecretKey createKey(String alias) {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGen.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            return keyGen.generateKey();
        } catch (Exception e) {
            logger.w(e);
        }
        return null;
    }

    private String decryptAes(String cryAes) {
        return AESUtils.decryptString(cipCxt.getCIActivity().getPackageName(), cryAes);
    }

    private String encryptAes(String aesKey) {
        return AESUtils.ecryptString(cipCxt.getCIActivity().getPackageName(), aesKey);
    }

    /**
     * A cache of the protected prefs names. It is filled lazily from the saved comma list on first
     * use, for example "user,cart" becomes [user, cart], and after that only setLogoutClear
     * refreshes it.
     */
    private List<String> logoutClearKeys = null;

    private boolean isLogoutClear(String prefName) {
        if (logoutClearKeys == null) {
            logoutClearKeys = new ArrayList<>();
            String ready = PreferPJUtils.getInstance(cipCxt.getCIActivity()).getLogoutClear();
            if (!StringUtils.isNull(ready)) {
                if (ready.contains(",")) {
                    logoutClearKeys.addAll(Arrays.asList(ready.split(",")));
                } else {
                    logoutClearKeys.add(ready);
                }
            }
        }

        if (logoutClearKeys.contains(prefName)) {
            return true;
        }

        return false;
    }

    /**
     * Copies every "name%$#@*"-prefixed entry into the prefs file with the prefix stripped. Values
     * are copied still encrypted, so readValue decrypts them the same way. The LocalDataUtil
     * entries are left in place.
     */
    private void restoreToPrefs(String prefsName) {
        SharedPreferences.Editor editor = getPrefs(prefsName).edit();
        String pre = prefsName + "%$#@*";

        for (String key : LocalDataUtil.getInstance().getKeySet()) {

            if (StringUtils.nullToString(key).startsWith(pre)) {
                editor.putString(key.replace(pre, ""), LocalDataUtil.getInstance().getData(key));
            }
        }

        editor.commit();
    }

    /**
     * Each prefs entry is copied as its toString under the prefixed key. A failing entry is logged
     * and the loop continues, and the prefs file is cleared afterwards.
     */
    private void moveToLocalData(String prefsName) {
        SharedPreferences prefs = getPrefs(prefsName);
        Map all = prefs.getAll();

        for (Object k : all.keySet()) {
            try {
                LocalDataUtil.getInstance().putKeyValue(prefsName + "%$#@*" + k, all.get(k).toString());
            } catch (Exception e) {
                logger.e(e);
            }
        }

        prefs.edit().clear().commit();
    }


    /**
     * args are prefs name and type. A missing or unparseable type stays 0 and nothing changes.
     * Type 1 adds the name to the list and moves its data into LocalDataUtil. Any other non-zero
     * type removes the name and copies its data back into SharedPreferences.
     */
    @ORMPluginInteface
    public void setLogoutClear(String[] args, CIArgs cjsArgs) {
        if (args == null || args.length < 2) return;
        String prefsName = args[0];
        int type = 0;
        try {
            type = Integer.parseInt(args[1]);
        } catch (Exception e) {
            logger.e(e);
        }

        if (type == 0) return;//只支持1 保护存储 2使用内置存储

        List<String> preloads = new ArrayList<>();
        String ready = PreferPJUtils.getInstance(cipCxt.getCIActivity()).getLogoutClear();
        if (!StringUtils.isNull(ready)) {
            if (ready.contains(",")) {
                preloads.addAll(Arrays.asList(ready.split(",")));
            } else {
                preloads.add(ready);
            }
        }

        if (type == 1) {//保护存储
            if (!preloads.contains(prefsName)) {
                preloads.add(prefsName);
            }

            moveToLocalData(prefsName);

        } else {//使用内置存储
            if (preloads.contains(prefsName)) {
                preloads.remove(prefsName);
            }

            //从内置存储中复原至安卓内置sp
            restoreToPrefs(prefsName);
        }

        // Rejoins the names with commas and drops the trailing one, for example [a, b] gives
        // "a,b," then "a,b"; an empty list is saved as "".
        StringBuilder builder = new StringBuilder();
        for (String k : preloads) {
            builder.append(k).append(",");
        }

        if (builder.length() > 0) {
            PreferPJUtils.getInstance(cipCxt.getCIActivity()).setLogoutClear(builder.substring(0, builder.length() - 1));
        } else {
            PreferPJUtils.getInstance(cipCxt.getCIActivity()).setLogoutClear("");
        }

        // The cache is rebuilt from the same list, so later isLogoutClear calls see the change
        // without re-reading PreferPJUtils.
        if (logoutClearKeys == null) {
            logoutClearKeys = new ArrayList<>();
        }

        logoutClearKeys.clear();
        logoutClearKeys.addAll(preloads);

    }

}
