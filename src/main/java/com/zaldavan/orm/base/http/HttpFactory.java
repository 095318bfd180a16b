/*
 * Loads an IHttpExec implementation by class name and forwards request execution and OkHttpClient
 * creation to it. The single instance is built on the first getInstance call, and that call's
 * Context is handed to the implementation's constructor. If loading fails, the error is logged and
 * exec stays null; excute then does nothing and every getClient overload returns null. Exceptions
 * thrown by the implementation are caught and logged rather than passed to the caller.
 */
package com.zaldavan.orm.base.http;

import android.content.Context;

import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import okhttp3.OkHttpClient;

/**
 * 网络请求接口制造工厂.
 */
public final class HttpFactory {

    //通过单例模式去创建一个HttpFactory对象，并定义一个私有的对象
    private static HttpFactory instance = null;
    //定义一个IHttpExec接口对象，用于获取IHttpExec实现类的准备
    private IHttpExec exec = null;

    /**
     * 私有的、参数包含context的httpFactory构造方法，用于通过反射去创建
     * IHttpExec的实现类，然后赋给上面定义的IHttpExec接口对象。
     */
    private HttpFactory(Context cxt) {
        // The implementation needs a public constructor taking exactly one Context; getConstructor
        // fails for any other signature, and the catch below then leaves exec null.
        try {
            //这是用反射创建一个实现了IHttpExec接口的类（通过全路径来确定）
            if (StringUtils.notNull("com.zaldavan.orm.lib.cibase.http.HttpExec")) {
                Class<?> http = Class.forName("com.zaldavan.orm.lib.cibase.http.HttpExec");
                logger.e("=======>" + http.getName());
                logger.e("=========>" + http.getConstructor(Context.class));
                //获取HttpExec（）的实现类，并赋个exec
                exec = (IHttpExec) http.getConstructor(Context.class).newInstance(cxt);
            } else {
                logger.e("--------------your project not implement IHttpExec--------------");
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
    }

    /**
     * Factory 本身不会和生产关系紧紧捆绑，所以我们将Factory设计做单例模式
     */
    public static final HttpFactory getInstance(Context cxt) {
        // Later calls get the existing instance and their Context is ignored, so the
        // implementation keeps the Context from the very first call.
        if (instance == null) {
            instance = new HttpFactory(cxt);
        }
        return instance;
    }

    /**
     * @param bean   请求参数对象
     * @param client OkHttp3请求对象
     */
    public void excute(HttpBean bean, OkHttpClient client) {
        try {
            if (this.exec != null) {
                this.exec.excute(bean, client);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * @param callTimeout 每一次连接的超时时间
     * @param writeTimeout 每一次写操作的超时时间
     * @param readTimeout  每一次读操作的超时时间
     * @return OkHttpClient对象
     */
    public OkHttpClient getClient(long callTimeout, long writeTimeout, long readTimeout) {
        // HttpTask uses the five-argument overload; a null return from any overload means either
        // that no implementation is loaded or that it threw.
        try {
            if (this.exec != null) {
                return this.exec.getClient(callTimeout, writeTimeout, readTimeout);
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }

    public OkHttpClient getClient(long callTimeout, long writeTimeout, long readTimeout, boolean noCacheRequest) {
        try {
            if (this.exec != null) {
                return this.exec.getClient(callTimeout, writeTimeout, readTimeout, noCacheRequest);
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }

    public OkHttpClient getClient(long callTimeout, long writeTimeout, long readTimeout,
                                  boolean noCacheRequest, String host) {
        try {
            if (this.exec != null) {
                return this.exec.getClient(callTimeout, writeTimeout, readTimeout, noCacheRequest, host);
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }
}
