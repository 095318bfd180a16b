/*
 * Keeps OkHttp cookies in memory per host and mirrors them into a SharedPreferences file so they
 * survive restarts, with one shared instance per process. The constructor reloads that file; add,
 * remove and removeAll change memory and file together; get builds the cookie list for a request.
 * Each cookie is stored through SerializableOkHttpCookies as a hex string of Java serialization
 * bytes, keyed by name@domain, while each host's entry lists those keys joined by commas. Cookies
 * are also pushed to, and read back from, CookieUtil by host or URL string.
 */
package com.zaldavan.orm.base.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore {

    /**
     * Lazily created by getInstance and kept for the process lifetime.
     */
    private static PersistentCookieStore instance = null;

    /**
     * The "Cookies_Prefs" file holds two kinds of entries: host to comma-joined cookie keys, and
     * cookie key to hex-encoded cookie.
     */
    private final SharedPreferences preferences;

    /**
     * Both the outer map and the per-host maps are concurrent.
     */
    private final Map<String, ConcurrentHashMap<String, Cookie>> cookieMap;

    /**
     * Application context, so holding it in the singleton does not keep an activity alive.
     */
    private Context appContext;

    private PersistentCookieStore(Context context) {
        appContext = context.getApplicationContext();
        preferences = context.getApplicationContext()
                .getSharedPreferences("Cookies_Prefs", 0);
        cookieMap = new ConcurrentHashMap<>();
        // Every preference value is split on commas, and each piece is looked up as a key; pieces
        // with no stored string or that fail to decode are skipped. Any exception is logged and
        // stops loading, leaving whatever was loaded so far.
        try {
            Map<String, ?> prefsMap = preferences.getAll();
            if (prefsMap != null) {
                for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                    String[] cookieNames = TextUtils.split(
                            (String) entry.getValue(), ",");
                    for (String name : cookieNames) {
                        String encodedCookie = preferences.getString(name,
                                null);
                        if (encodedCookie != null) {
                            Cookie decodedCookie = decodeCookie(encodedCookie);
                            if (decodedCookie != null) {
                                if (!cookieMap.containsKey(entry.getKey())) {
                                    cookieMap
                                            .put(entry.getKey(),
                                                    new ConcurrentHashMap<>());
                                }
                                cookieMap.get(entry.getKey()).put(name,
                                        decodedCookie);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Parses one "name=value" piece split at the first '='; " sid = a=1" gives name "sid" and
     * value "a=1". A piece with no '=' throws here. A cookie of the same name already in the list
     * is replaced, and the new one's domain is the request host.
     */
    private void addCookie(ArrayList<Cookie> cookies, String cookie, String url) {
        String name = cookie.split("=", 2)[0].trim();
        String value = cookie.split("=", 2)[1].trim();
        int index = -1;
        for (int i = 0; i < cookies.size(); i++) {
            Cookie kl = cookies.get(i);
            if (name.equals(kl.name())) {
                index = i;
                break;
            }
        }
        if (index > -1)
            cookies.remove(index);
        Cookie.Builder builder = new Cookie.Builder();
        builder.name(name);
        builder.value(value);
        builder.domain(url);
        Cookie c = builder.build();
        cookies.add(c);

    }

    /**
     * Synchronized so only one instance is built; the context passed on later calls is ignored.
     */
    public static final synchronized PersistentCookieStore getInstance(Context context) {
        if (instance == null) {
            instance = new PersistentCookieStore(context);
        }
        return instance;
    }

    /**
     * Returns null for a null cookie or when serialization fails; otherwise the serialized bytes
     * in hex, two characters per byte.
     */
    protected String encodeCookie(SerializableOkHttpCookies cookie) {
        if (cookie == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (IOException e) {
            logger.e("IOException in encodeCookie", e);
            return null;
        }

        return byteArrayToHex(os.toByteArray());
    }

    protected String cookieKey(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain();
    }

    /**
     * Converts a byte array to an upper-case hex string.
     *
     * @param bytes byte array to be converted
     * @return string containing hex values
     */
    protected String byteArrayToHex(byte[] bytes) {
        // Sized for exactly two characters per byte.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte element : bytes) {
            // Masking turns a negative byte such as -1 into 255, so it prints "ff" and becomes
            // "FF".
            int v = element & 0xff;
            // Pads single hex digits, so byte 5 becomes "05" and every byte takes two characters.
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Reverses encodeCookie and returns null when reading the stream fails or the class is
     * unknown.
     */
    protected Cookie decodeCookie(String cookieString) {
        byte[] bytes = hexToByteArray(cookieString);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    byteArrayInputStream);
            cookie = ((SerializableOkHttpCookies) objectInputStream
                    .readObject()).getCookies();
        } catch (IOException e) {
            logger.e("IOException in decodeCookie", e);
        } catch (ClassNotFoundException e) {
            logger.e("ClassNotFoundException in decodeCookie", e);
        }

        return cookie;
    }

    /**
     * The host's map is created on first use, and the cookie replaces any cookie with the same
     * name@domain key. A persistent cookie whose expiry is already past is dropped from memory
     * right away. The host's key list is then rewritten from memory, so the dropped key also
     * leaves the stored list. Any exception is logged and not rethrown.
     */
    public void add(HttpUrl url, Cookie cookie) {
        try {
            String host = url.host();
            logger.e("cookie url host : " + host);
            String name = cookieKey(cookie);

            if (!cookieMap.containsKey(host)) {
                cookieMap.put(host, new ConcurrentHashMap<>());
            }

            cookieMap.get(host).put(name, cookie);

            if (cookie.persistent()) {
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    if (cookieMap.containsKey(host)) {
                        cookieMap.get(host).remove(name);
                    }
                    logger.e("cookie expired remove : " + url);
                }
            }
            SharedPreferences.Editor prefsWriter = preferences.edit();
            prefsWriter.putString(host, TextUtils.join(",", cookieMap.get(host)
                    .keySet()));
            prefsWriter.putString(name,
                    encodeCookie(new SerializableOkHttpCookies(cookie)));
            prefsWriter.apply();

            String cookieStr = cookie.toString();
            CookieUtil.syncCookie(appContext, url.host(), cookieStr);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Expects an even-length hex string; "0A" gives 0 * 16 + 10 = 10. An odd length makes charAt(i
     * + 1) throw.
     */
    protected byte[] hexToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
                    .digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns a new list, first with every cookie stored under the exact host, then with any
     * cookie from another host that Cookie.matches accepts for this URL, skipping equal ones
     * already added.
     */
    public List<Cookie> get(HttpUrl url) {
        String host = url.host();
        logger.e("cookie url host : " + host);
        ArrayList<Cookie> list = new ArrayList<>();

        if (cookieMap.containsKey(host)) {
            ConcurrentHashMap<String, Cookie> cookies = cookieMap.get(host);
            for (Cookie cookie : cookies.values()) {
                list.add(cookie);
            }
        }

        Set<String> keySet = cookieMap.keySet();
        for (String key : keySet) {
            ConcurrentHashMap<String, Cookie> map = cookieMap.get(key);
            if (map != null) {
                for (Cookie cookie : map.values()) {
                    if (cookie != null) {
                        if (!list.contains(cookie)) {
                            if (cookie.matches(url)) {
                                list.add(cookie);
                            }
                        }
                    }
                }
            }

        }
        // The cookie string from CookieUtil for this URL is split on ';' and merged last, so its
        // values replace same-named cookies already collected. A parse failure is logged and keeps
        // the cookies added before it.
        try {
            String cookies = CookieUtil.getCookie(url.toString());
            if (StringUtils.notNull(cookies)) {
                if (cookies.contains(";")) {
                    String[] cookieStr = cookies.split(";");
                    for (String kooc : cookieStr) {
                        addCookie(list, kooc, host);
                    }
                } else {
                    addCookie(list, cookies, host);
                }
            }
        } catch (Exception e) {
            logger.e("webview cookie 解析失败");
        }

        return list;

    }

    /**
     * Flattens every host's cookies into one new list with no URL filtering.
     */
    public List<Cookie> getCookies() {
        ArrayList<Cookie> cookies = new ArrayList<>();

        for (String host : cookieMap.keySet()) {
            cookies.addAll(cookieMap.get(host).values());
        }

        return cookies;
    }

    /**
     * Returns false, changing nothing, when the host or the name@domain key is not stored.
     * Otherwise it deletes the encoded cookie and rewrites the host's key list.
     */
    public boolean remove(HttpUrl url, Cookie cookie) {
        String name = cookieKey(cookie);

        if (cookieMap.containsKey(url.host())
                && cookieMap.get(url.host()).containsKey(name)) {
            cookieMap.get(url.host()).remove(name);

            SharedPreferences.Editor prefsWriter = preferences.edit();
            if (preferences.contains(name)) {
                prefsWriter.remove(name);
            }
            prefsWriter.putString(url.host(), TextUtils.join(",",
                    cookieMap.get(url.host()).keySet()));
            prefsWriter.apply();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears every entry in this preferences file and all in-memory hosts; always returns true.
     */
    public boolean removeAll() {
        SharedPreferences.Editor prefsWriter = preferences.edit();
        prefsWriter.clear();
        prefsWriter.apply();
        cookieMap.clear();
        return true;
    }

    /**
     * Pushes each stored cookie of each host to CookieUtil; nothing is read back.
     */
    public void syncCookieToWebview() {
        for (String host : cookieMap.keySet()) {
            for (Cookie cookie : cookieMap.get(host).values()) {
                CookieUtil.syncCookie(appContext, host, cookie.toString());
            }
        }
    }

}
