/*
 * Loads certificate entries from a JSON config, decrypting it when possible, and answers whether a
 * host matches any entry. loadConfig picks the config source and returns it with a debug flag. The
 * private constructor parses it into Cert objects plus a host:file summary. getInstance keeps one
 * shared instance, reset rebuilds it by reading the config again, and checkAllHost tests each
 * entry through checkOneHost.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;
import android.util.Pair;

import com.zaldavan.orm.base.utils.safe.DesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertUtils {
    /**
     * Shared instance, created lazily by getInstance and replaced by reset.
     */
    private static CertUtils instance = null;
    private static String cryptKey = "CERT_CONFIG_KEY_PLACEHOLDER";
    /**
     * True when the config came from the cache directory instead of the bundled asset.
     */
    private boolean debug = false;
    /**
     * One host:file line per entry, for display; stays null if parsing fails.
     */
    private String showData = null;

    private CertUtils(Context context) {
        // Replaces the list from the field initializer, which runs before this body; if parsing
        // fails partway, the entries added so far remain.
        certs = new ArrayList<>();
        try {
            certs.clear();
            Pair<Boolean, String> rt = loadConfig(context);
            debug = rt.first;
            StringBuffer sb = new StringBuffer();

            // When loadConfig fails it returns an empty string, which JSONArray rejects, so the
            // catch leaves certs empty and showData null.
            JSONArray json = new JSONArray(rt.second);
            for (int ai = 0; ai < json.length(); ai++) {
                JSONObject _obj = json.optJSONObject(ai);
                // * file 证书路径
                String file = JsonUtils.getString(_obj, "file");
                //* type 证书类型 二进制还是P12
                String type = JsonUtils.getString(_obj, "type");
                //* pwd	 密码
                String pwd = JsonUtils.getString(_obj, "pwd");
                // * clientFile	双向证书
                String clientFile = JsonUtils.getString(_obj, "clientFile");
                // * clientType	双向证书
                String clientType = JsonUtils.getString(_obj, "clientType");
                // * clientPwd	 双向证书
                String clientPwd = JsonUtils.getString(_obj, "clientPwd");
                //* host	 校验域名
                String host = JsonUtils.getString(_obj, "host");
                //* port  校验端口
                String port = JsonUtils.getString(_obj, "port");

                // An entry with host api.host.test and file certs/a.cer adds the line
                // "api.host.test:certs/a.cer".
                sb.append(host).append(":").append(file).append("\n");
                certs.add(new Cert(file, type, pwd, clientFile, clientType, clientPwd, host, port));
            }
            showData = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<Cert> certs = new ArrayList<>();

    public ArrayList<Cert> getCerts() {
        return certs;
    }

    /**
     * Reads ormcert/conf.json from the cache directory, and sets debug, only when X9XFragment is
     * present and that file exists; otherwise reads the same path from assets. Lines are joined
     * without separators; empty content gives "[]" and any read error gives false with an empty
     * string.
     */
    private static Pair<Boolean, String> loadConfig(Context context) {
        BufferedReader in = null;
        try {
            boolean debug = false;
            if (CIMUtil.hasEntry()) {
                File file = new File(DirUtils.getInstance().getCacheDir() + "ormcert/conf.json");
                if (file.exists()) {
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    debug = true;
                } else {
                    in = new BufferedReader(new InputStreamReader((context.getAssets().open("ormcert/conf.json"))));
                }
            } else {
                in = new BufferedReader(new InputStreamReader((context.getAssets().open("ormcert/conf.json"))));
            }
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = in.readLine()) != null)
                buffer.append(line);
            if (buffer.length() == 0) {
                return new Pair<>(debug, "[]");
            }

            String mDataString = buffer.toString();
            //解密
            if (StringUtils.notNull(mDataString)) {
                // Decryption is tried on all non-empty content; if it throws, the text is kept as
                // read and parsed as plain JSON.
                try {
                    logger.d("证书配置文件解密");
                    mDataString = DesUtils.decrypt(mDataString, cryptKey);
                    logger.d("证书配置文件解密成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.w("证书配置文件是明文");
                }
            }
            return new Pair<>(debug, mDataString);
        } catch (Exception e) {
            logger.w(e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return new Pair<>(false, "");
    }


    public static CertUtils getInstance(Context context) {
        if (instance == null) {
            instance = new CertUtils(context);
        }
        return instance;
    }

    /**
     * Unlike getInstance, always builds a new instance, re-reading the config and dropping the
     * previous entries.
     */
    public static void reset(Context context) {
        instance = new CertUtils(context);
    }

    /**
     * Returns true at the first matching entry; with no entries the answer is false.
     */
    public boolean checkAllHost(String host) {

        for (Cert cert : certs) {
            //* host	 校验域名
            String chost = cert.host;
            //* port  校验端口
            String cport = cert.port;

            if (checkOneHost(host, chost, cport)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no configured port, any port on host is removed before comparing. With a port, it is
     * appended to chost, so host must carry the same port. A leading "*." matches the bare domain
     * or any subdomain: "*.host.test" with port 8443 becomes "host.test:8443". That matches
     * "api.host.test:8443" and "host.test:8443" but not "api.host.test".
     */
    public boolean checkOneHost(String host, String chost, String cport) {
        if (StringUtils.isNull(cport)) {//server上配置的端口
            if (host.lastIndexOf(":") != -1) {
                host = host.substring(0, host.lastIndexOf(":"));
            }
        } else {
            chost = chost + ":" + cport;
        }
        if (chost.startsWith("*.")) {
            chost = chost.replaceFirst("\\*\\.", "");
            if (!host.endsWith("." + chost) && !host.equals(chost)) {
                return false;
            }
        } else {
            if (!host.equals(chost)) {
                return false;
            }
        }
        return true;
    }

    public String getShowData() {
        return showData;
    }

    public boolean isDebug() {
        return debug;
    }

}
