/*
 * Starts the TikTok Business SDK with an app id taken from manifest meta-data, then forwards named
 * events with their primitive parameters as event properties. Setup and event tracking each catch
 * and log their own exceptions. The package name is passed as the app id, alongside the TikTok id.
 */
package com.landenex.android.ad;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Iterator;

public class AdTiktok implements IAdSDK {

    public void onApplicationCreate(final Application application) {
        final String packageName = application.getPackageName();
        final String appKey = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.TiktokAppId");
        try {
            // the meta value carries a two-character prefix
            String tiktokAppId = appKey.substring(2);
            TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(application.getApplicationContext())
                    .setAppId(packageName) //This is the package name of your app
                    .setTTAppId(tiktokAppId)
                    .enableAutoIapTrack(); //Auto track in-app purchase
            // Tracking starts right after initialisation, inside the same try, so it never runs if
            // initialisation throws.
            TikTokBusinessSdk.initializeSdk(ttConfig);
            TikTokBusinessSdk.startTrack();

            landenexLog.d("tiktok.onApplicationCreate, " + packageName + ", tiktokAppId:" + tiktokAppId);
        } catch (Exception e) {
            landenexLog.e("tiktok.onApplicationCreate failed, " + e.getMessage());
        }
    }

    public void trackEvent(final String eventName, final JsonObject params) {
        try {
            Iterator<String> iter = params.keySet().iterator();
            // The event name goes to the builder unchanged; there is no token lookup of the kind
            // AdAdjust does.
            TTBaseEvent.Builder builder = TTBaseEvent.newBuilder(eventName);
            while (iter.hasNext()) {
                String key = iter.next();
                JsonElement jsonElement = params.get(key);

                // Numbers keep their Number type here instead of being turned into doubles. JSON
                // null, objects and arrays add no property.
                if (jsonElement.isJsonPrimitive()) {
                    JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
                    if (jsonPrimitive.isNumber()) {
                        builder.addProperty(key, jsonPrimitive.getAsNumber());
                    } else if (jsonPrimitive.isBoolean()) {
                        builder.addProperty(key, jsonPrimitive.getAsBoolean());
                    } else if (jsonPrimitive.isString()) {
                        builder.addProperty(key, jsonPrimitive.getAsString());
                    }
                }
            }

            TikTokBusinessSdk.trackTTEvent(builder.build());
            landenexLog.d("tiktok.trackEvent:" + eventName);
        } catch (Exception e) {
            landenexLog.e("tiktok.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }
}
