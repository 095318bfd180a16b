package com.zaldavan.orm.base.http;

/**
 * doHttpInBackground runs on the worker thread after the request. Its return value picks the
 * success or failure callback.
 */
public interface IHttp {

    /*
     * used for work thread,can't change ui thread model
     */

    public boolean doHttpInBackground(HttpBean bean, Object cxt);

    /*
     * used for callback
     */
    public void onHttpProgressUpdate(HttpBean bean, Integer val, Object cxt);

    public void onHttpCancelled(HttpBean bean, Object cxt);

    public void onHttpExecuteFailed(HttpBean bean, Object cxt);

    public void onHttpExecuteSuccess(HttpBean bean, Object cxt);

    public void onHttpPreExecute(HttpBean bean, Object cxt);

}
