/*
 * Sends HttpBean requests through HttpTaskTest.run to a loopback MockWebServer. In the first test,
 * an httpSecurity setting of type 2 with key PK must make the request body leave DES-encrypted
 * under a key that travels, itself encrypted with PK, in a "sendkey" header. A reply encrypted
 * under the server's own key, sent the same way, must come back decrypted. A bean with
 * ignoreSecurity 1 must go out and come back plain. The second test checks that response data type
 * 6 yields the Base64 of the raw reply bytes. tearDown clears the stored setting.
 */
package com.zaldavan.orm.lib.cibase.http;

import android.app.Activity;

import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.HttpTaskTest;
import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.safe.DesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpExecTest {

    private static final String PK = "pk345678";
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // PreferCIUtils is a singleton: keep the setting out of other tests
        PreferCIUtils.getInstance(RuntimeEnvironment.getApplication()).storeDefaultValueByKey("httpSecurity", "");
    }

    /**
     * REQTYPE_RAW sends the "raw" argument as the body, as the plain case's exact body check
     * shows; the reply is parsed as JSON.
     */
    private HttpBean raw(String body, int ignoreSecurity) {
        HttpBean bean = new HttpBean();
        bean.setBaseUrl(server.url("/api").toString());
        bean.setReqType(HttpBean.REQTYPE_RAW);
        bean.setResponseDataType(HttpBean.HTTP_RESPONSE_DATA_TYPE_JSON);
        bean.setArgs("raw", body);
        bean.setIgnoreSecurity(ignoreSecurity);
        return bean;
    }

    @Test
    public void encryptedBodyGoesOutAndEncryptedReplyIsDecrypted() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkUtil.getNetworkInfo(activity);
        PreferCIUtils.getInstance(activity).storeDefaultValueByKey("httpSecurity",
                "{\"type\":2,\"pk\":\"" + PK + "\",\"extraversion\":\"v1\"}");
        String serverKey = "srvkey99";
        // The client must recover serverKey by decrypting this header with PK, then use it to
        // decrypt the body into {"answer":42}.
        server.enqueue(new MockResponse().setHeader("sendkey", DesUtils.encrypt(serverKey, PK).trim())
                .setBody(DesUtils.encrypt("{\"answer\":42}", serverKey)));

        HttpBean bean = raw("{\"q\":\"secret\"}", 0);
        assertEquals("success", HttpTaskTest.run(bean, activity));
        RecordedRequest r = server.takeRequest();
        String sent = r.getBody().readUtf8();
        assertNotEquals("{\"q\":\"secret\"}", sent);
        // The request's own key is recovered the same way, from its sendkey header decrypted with
        // PK.
        String key = DesUtils.decrypt(r.getHeader("sendkey"), PK);
        assertEquals("{\"q\":\"secret\"}", DesUtils.decrypt(sent, key));
        assertEquals(42, bean.getResponseJson().getInt("answer"));

        // a request marked ignoreSecurity goes out and comes back plain
        server.enqueue(new MockResponse().setBody("{\"answer\":7}"));
        // ignoreSecurity 1 leaves both directions unencrypted, even with the security setting
        // still stored.
        HttpBean plain = raw("{\"q\":1}", 1);
        assertEquals("success", HttpTaskTest.run(plain, activity));
        assertEquals("{\"q\":1}", server.takeRequest().getBody().readUtf8());
        assertEquals(7, plain.getResponseJson().getInt("answer"));
    }

    @Test
    public void binaryReplyOfType6ComesBackAsTheBase64OfItsBytes() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bytes include 0 and 0xff, and 0xff is never valid UTF-8, so reading them as text
        // would alter them; the result must equal their NO_WRAP Base64, which has no line breaks.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, (byte) 0xd8};
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(png)));
        HttpBean bean = new HttpBean();
        bean.setBaseUrl(server.url("/logo.png").toString());
        bean.setReqType("get");
        bean.setResponseDataType(6);
        assertEquals("success", HttpTaskTest.run(bean, activity));
        assertEquals(android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP), bean.getResponsetext());
    }
}
