/*
 * Singleton that supplies an OkHttp interceptor only while logger.debugFlag is set. The
 * interceptor logs each request's method and url, then the response code, url and elapsed
 * milliseconds. The flag is read when getDebugInterceptor is called, so a client built while the
 * flag was off gets null and logs nothing.
 */
package com.zaldavan.orm.base.three;

import android.content.Context;

import com.zaldavan.orm.base.utils.logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 调试工厂：调试日志打开（cip_log_flag）时给网络请求加上记录请求与响应的拦截器
 */
public final class IDebugerFactory {

    private static IDebugerFactory instance = null;

    public static synchronized IDebugerFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IDebugerFactory();
        }
        return instance;
    }

    /**
     * 调试日志关闭时返回 null
     */
    public Interceptor getDebugInterceptor() {
        if (!logger.debugFlag) {
            return null;
        }
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                long start = System.currentTimeMillis();
                logger.d("--> " + request.method() + " " + request.url());
                // The response body is not consumed here, so the caller can still read it.
                Response response = chain.proceed(request);
                logger.d("<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + "ms)");
                return response;
            }
        };
    }
}
