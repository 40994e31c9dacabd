/*
 * Contract for an ad SDK: set up from the Application, then given named events with JSON payloads.
 */
package com.landenex.android.share;

import android.app.Application;

import com.google.gson.JsonObject;

public interface IAdSDK {
    // ad sdk需要在Application初始化
    void onApplicationCreate(Application application);

    // 跟踪广告事件
    void trackEvent(String eventName, JsonObject jsonObject);
}
