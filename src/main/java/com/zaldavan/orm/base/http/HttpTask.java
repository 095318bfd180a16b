/*
 * Runs one HttpBean request as an AsyncTask on a shared cached thread pool and reports the outcome
 * to an IHttp callback. Constructing the task picks an OkHttpClient and starts the task at once.
 * onPreExecute calls onHttpPreExecute. doInBackground refreshes connectivity when needed, sends
 * the request through HttpFactory and lets the callback process it. onPostExecute reports success
 * or failure only while the Fragment, Activity or Service is still usable. Clients are cached in a
 * static map keyed by timeouts, no-cache flag and host, so requests with equal settings share one
 * client.
 */
package com.zaldavan.orm.base.http;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

//继承AsyncTask的类
public class HttpTask extends AsyncTask<HttpBean, Integer, Void> {

    // 可接受的最小超时时间
    private static final int DEFAULT_TIMEOUT = 5;
    /**
     * Shared by all tasks and never cleared; a null client from HttpFactory is stored too, but get
     * returns null for it the next time, so creation is retried.
     */
    private static Map<String, OkHttpClient> clientMap = new HashMap<String, OkHttpClient>();
    private static ExecutorService executor = null;

    static {
        //网络请求使用的线程池
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Holds the result of the callback's doHttpInBackground, and true leads to
     * onHttpExecuteSuccess; it stays false when the network is down, so that case ends in
     * onHttpExecuteFailed.
     */
    private boolean errorCode = false;
    //create http bean,http callback and context object
    private HttpBean bean;
    private IHttp task;
    private Object cxt;// create http context object
    private OkHttpClient curClient = null;

    /**
     * @param bean Http请求参数JavaBean
     * @param task Http请求回调接口
     * @param cxt  Http请求的上下文，可以是Fragment,Activity,Service
     */
    public HttpTask(HttpBean bean, IHttp task, Context cxt) {
        this.bean = bean;
        this.task = task;
        this.cxt = cxt;
        // The client is chosen on the constructing thread before the task starts.
        // executeOnExecutor also runs onPreExecute right here, so the fields must be set first,
        // and the task cannot be executed a second time.
        curClient = getClient(bean, cxt);
        super.executeOnExecutor(getExecutor(), bean);//使用线程池处理多个线程请求任务
    }

    public HttpTask(HttpBean bean, IHttp task, Fragment cxt) {
        this.bean = bean;
        this.task = task;
        this.cxt = cxt;
        curClient = getClient(bean, cxt.getActivity());
        super.executeOnExecutor(getExecutor(), bean);// 使用线程池合并多个线程批量处理http请求
    }

    // 为所有的网络请求获取共享的OkHttpClient对象
    public static OkHttpClient getClient(HttpBean bean, Context context) {
        long readTimeout = 30;
        long writeTimeout = 30;
        boolean isNoCashRequest = false;
        String host = "";
        // Without a bean the host stays empty and only the stored default timeout is used; a
        // stored value below 5 falls back to 30.
        if (bean == null) {
            int readTimeoutVal = PreferCIUtils.getInstance(context).getDefaultNetTimeOut();
            writeTimeout = readTimeout =
                    readTimeoutVal >= DEFAULT_TIMEOUT ? readTimeoutVal : 30;
        } else {
            //若HttpBean中设置了有效的超时时间则使用它，否则使用默认的超时时间
            if (bean.getReadTimeout() >= DEFAULT_TIMEOUT) {
                // Read and write timeouts get the same value: a bean timeout of 20 gives 20 for
                // both, while the default of -1 takes the branch below.
                readTimeout = bean.getReadTimeout();
                writeTimeout = bean.getReadTimeout();//先简单设置一样吧
            } else {
                int readTimeoutVal = PreferCIUtils.getInstance(context).getDefaultNetTimeOut();
                readTimeout = readTimeoutVal >= DEFAULT_TIMEOUT ? readTimeoutVal
                        : 30;
                writeTimeout = readTimeout;
            }
            //获取URL里面的host:port
            Uri urlUri = Uri.parse(bean.getBaseUrl());
            host = urlUri.getHost();// 获取域名或ip
            int port = urlUri.getPort();// 获取端口号
            // getPort returns -1 when the URL has no explicit port, so only explicit ports become
            // part of the key.
            if (port != -1) {
                host += ":" + port;
            }
            isNoCashRequest = bean.isNoCacheRequest();
        }
        // The key below joins the prefix, write timeout, read timeout, flag and host with no
        // separators: 20, 20, false and host h give key102020falseh. The fixed connect timeout of
        // 10 is not part of the key.
        logger.e("readTimeout : " + readTimeout);
        //通过将connectTimeOut、writeTimeout和readTimeout连接起来形成key1[n]
        String key1 = "key10" + writeTimeout + readTimeout + isNoCashRequest + host;
        //用key1从clientMap里面取出OkHttpClient()对象，不存在则新建一个然后put到clientMap中
        OkHttpClient client = clientMap.get(key1);
        if (client == null) {
            logger.e("\u7f51\u7edc\u8bf7\u6c42\u65f6\u521b\u5efa\u65b0\u7684OkHttpClient");
            client = HttpFactory.getInstance(context).getClient(10, writeTimeout, readTimeout, isNoCashRequest, host);
            clientMap.put(key1, client);
        } else {
            logger.e("\u7f51\u7edc\u8bf7\u6c42\u65f6\u4f7f\u7528\u5df2\u6709\u7684OkHttpClient");
        }
        return client;
    }

    private static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    @Override
    protected Void doInBackground(HttpBean... params) {

        boolean isNetState = false;
        // The cached flag starts false, so the first request always re-reads connectivity; a
        // context of any other type gets no refresh and relies on the cached flag.
        if (NetworkUtil.getIS_CONNECTED()) {
            isNetState = true;
        } else {
            //invoke correct net condition
            if (cxt instanceof Fragment) {
                Fragment cxt1 = (Fragment) cxt;
                Activity ctx = cxt1.getActivity();
                NetworkUtil.getNetworkInfo(ctx);
            } else if (cxt instanceof Activity) {
                Activity ctx = (Activity) cxt;
                NetworkUtil.getNetworkInfo(ctx);
            } else if (cxt instanceof Service) {
                Service ctx = (Service) cxt;
                NetworkUtil.getNetworkInfo(ctx);
            }
            isNetState = NetworkUtil.getIS_CONNECTED();
        }
        if (isNetState) {
            Context context = null;
            if (cxt instanceof Fragment) {
                Fragment cxt1 = (Fragment) cxt;
                context = cxt1.getActivity();
            } else if (cxt instanceof Activity) {
                context = (Activity) cxt;
            } else if (cxt instanceof Service) {
                context = (Service) cxt;
            }
            //如果是在当前网络下，且当前的网络请求以及设置好了，那么就可以通过HttpFactory去访问
            HttpFactory.getInstance(context).excute(bean, curClient);
            //这应该是执行excute方法和当前设置的HttpBean参数以后的返回数据进行逻辑处理
            errorCode = task.doHttpInBackground(bean, cxt);
        } else {
            logger.e("----network is disconnect--cancel http request--");
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        task.onHttpCancelled(bean, cxt);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Fragments count as usable only while visible, Activities while not finishing, and
        // Services always; any other type skips both result callbacks.
        if (cxt != null) {

            boolean ok = false;
            if (cxt instanceof Fragment) {
                ok = ((Fragment) cxt).isVisible();
            } else if (cxt instanceof Activity) {
                ok = !((Activity) cxt).isFinishing();
            } else if (cxt instanceof Service) {
                ok = true;
            }
            //如果上下文仍然有效
            if (ok) {
                if (errorCode) {
                    task.onHttpExecuteSuccess(bean, cxt);
                } else {
                    task.onHttpExecuteFailed(bean, cxt);
                }
            } else {
                logger.e("-------\u4e0d\u7528\u6267\u884conPostExecute\u65b9\u6cd5\u4e86...");
            }
        } else {
            logger.e("------cxt------is---null--");
        }
    }

    @Override
    protected void onPreExecute() {
        task.onHttpPreExecute(bean, cxt);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        logger.e(values);
    }
}
