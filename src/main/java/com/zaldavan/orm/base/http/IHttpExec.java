/*
 * Contract for the reflectively loaded HTTP backend; HttpFactory builds it through a public
 * Context constructor and forwards request execution and OkHttpClient creation to it.
 */
package com.zaldavan.orm.base.http;

import okhttp3.OkHttpClient;

public interface IHttpExec {

    public void excute(HttpBean bean, OkHttpClient client);

    public OkHttpClient getClient(long callTimeout, long writeTimeout, long readTimeout);

    public OkHttpClient getClient(long callTimeout, long writeTimeout, long readTimeout, boolean noCahceRequest);

    public OkHttpClient getClient(long callTimeout, long writeTimeout, long readTimeout, boolean noCacheRequest, String host);

}
