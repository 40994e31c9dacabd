/*
 * Receives a server call's outcome: subclasses must handle the success payload, while errors are
 * only logged unless overridden.
 */
package com.landenex.android.share.serverapi;

import com.google.gson.JsonObject;
import com.landenex.android.share.utils.landenexLog;

public abstract class IServerApiCallBack {

    protected abstract void onResponse(JsonObject jsonObject);

    protected void onError(int code, String msg) {
        landenexLog.e("IServerApiCallBack: code: " + code + ", message: " + msg);
    }
}
