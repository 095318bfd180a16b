package com.zaldavan.orm.lib.cibase.image.okhttp;

import android.content.Context;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * An {@link ModelLoader} for translating  {@link GlideUrl}
 * models into
 * {@link InputStream} data using the OkHttp library.
 */
public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    private final Call.Factory client;

    /**
     * The default factory for {@link OkHttpUrlLoader}s. Shares one lazily
     * created {@link OkHttpClient} between all factories built without a client.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        public static HostnameVerifier defaultHostnameVerifier() {
            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            return hostnameVerifier;
        }
        /**
         * volatile is required for the double-checked locking below: without it another thread
         * could see a non-null reference to a client that is not fully built.
         */
        private static volatile Call.Factory defaultClient;
        private Call.Factory client;

        private static Call.Factory getDefaultClient() {
            if (defaultClient == null) {
                synchronized (Factory.class) {
                    // The second check under the lock ensures only one client is built when
                    // several threads race past the first check.
                    if (defaultClient == null) {
                    	// The client trusts the platform default certificate store and uses the
                    	// same hostname verifier as HttpsURLConnection.
                    	defaultClient=new OkHttpClient().newBuilder().sslSocketFactory(createSslSocketFactory(), defaultTrustManager()).hostnameVerifier(defaultHostnameVerifier()).build();
                        
                    }
                }
            }
            return defaultClient;
        }

        public static SSLSocketFactory createSslSocketFactory() {

            try {

                SSLContext sc = SSLContext.getInstance("SSL");

                // Null key managers mean no client certificate is presented.
                sc.init(null, createTrustManagers(), new SecureRandom());

                return sc.getSocketFactory();

            } catch (Exception e) {

                // Any setup failure is rethrown unchecked out of the no-argument Factory
                // constructor; defaultClient stays null, so the next construction tries again.
                throw new RuntimeException(e);

            }

        }

        // OkHttp 3.12 cannot extract the trust manager from a socket factory on newer platforms.
        private static X509TrustManager defaultTrustManager() {
            try {
                return (X509TrustManager) createTrustManagers()[0];
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        // Trust managers backed by the platform's trusted certificate store.
        private static TrustManager[] createTrustManagers() throws GeneralSecurityException {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();

        }

        /**
         * Constructor for a new Factory that runs requests using a static,
         * singleton client.
         */
        public Factory() {
            this(getDefaultClient());
        }

        /**
         * Constructor for a new Factory that runs requests using given client.
         *
         * @param client this is typically an instance of {@code OkHttpClient}.
         */
        public Factory(Call.Factory client) {
            this.client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Each call returns a new loader, but all of them share this factory's client.
            return new OkHttpUrlLoader(client);
        }

        /**
         * The client is not closed here because the same instance may be shared with other
         * factories.
         */
        @Override
        public void teardown() {
            // Nothing to release.
        }
    }

    /**
     * @param client this is typically an instance of {@code OkHttpClient}.
     */
    public OkHttpUrlLoader(Call.Factory client) {
        this.client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // Builds a new fetcher per request; width and height are not used.
        return new OkHttpStreamFetcher(client, model);
    }

}
