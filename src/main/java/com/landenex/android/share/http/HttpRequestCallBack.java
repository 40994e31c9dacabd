/*
 * Base for HttpRequest callbacks. HttpRequest sets costTime, then calls onResponse or onError on
 * the main thread; onError only logs unless overridden.
 */
package com.landenex.android.share.http;

import com.landenex.android.share.utils.landenexLog;

/**
 * HttpResponse callback
 */
public abstract class HttpRequestCallBack {

    public long costTime;

    protected abstract void onResponse(String result);

    protected void onError(int code, String msg) {
        landenexLog.e("HttpError: code: " + code + ", message: " + msg);
    }
}
