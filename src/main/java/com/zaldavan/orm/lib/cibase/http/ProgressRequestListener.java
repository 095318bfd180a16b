/*
 * Callback reporting how far a request body upload has progressed.
 */
package com.zaldavan.orm.lib.cibase.http;

/**
 * 请求体上传进度回调
 */
public interface ProgressRequestListener {

    void onRequestProgress(long bytesWritten, long contentLength, boolean done);
}
