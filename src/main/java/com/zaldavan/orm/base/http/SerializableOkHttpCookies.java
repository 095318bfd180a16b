/*
 * Wraps an OkHttp Cookie so it can go through Java serialization, which PersistentCookieStore uses
 * to store cookies as hex text. writeObject writes the cookie's fields one by one, and readObject
 * reads them back in the same order to rebuild a new Cookie. getCookies returns the rebuilt cookie
 * after deserialization, or the wrapped one otherwise.
 */
package com.zaldavan.orm.base.http;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

public class SerializableOkHttpCookies implements Serializable {

    /**
     * Fixed so that stored cookie bytes still deserialize after the class is recompiled; a
     * different value would make reading them fail.
     */
    private static final long serialVersionUID = -5927228379461563399L;

    /**
     * Transient because Cookie is written field by field in writeObject, not by default
     * serialization.
     */
    private final transient Cookie cookie;

    /**
     * Set only by readObject; stays null on a wrapper built from the constructor.
     */
    private transient Cookie decodedCookie;

    public SerializableOkHttpCookies(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Must read the fields in exactly the order writeObject writes them. The persistent flag is
     * read so the stream stays aligned, but it is not passed to the builder. hostOnly chooses
     * between hostOnlyDomain and domain.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        boolean persistent = in.readBoolean();

        Cookie.Builder builder = new Cookie.Builder().name(name).value(value)
                .expiresAt(expiresAt);
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder
                .domain(domain);
        builder = builder.path(path);
        builder = secure ? builder.secure() : builder;
        builder = httpOnly ? builder.httpOnly() : builder;

        decodedCookie = builder.build();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }

    /**
     * Prefers the deserialized cookie, so a read-back wrapper, whose cookie field is null, still
     * returns a cookie.
     */
    public Cookie getCookies() {
        Cookie bestCookie = cookie;
        if (decodedCookie != null) {
            bestCookie = decodedCookie;
        }

        return bestCookie;
    }

}
