/*
 * Sends named events and their parameters to Facebook App Events. onApplicationCreate creates the
 * logger that trackEvent needs; until then, events are dropped with an error log. Events whose
 * name begins with "purchase" are logged with a price value, a fixed currency and a quantity of
 * one.
 */
package com.landenex.android.ad;

import android.app.Application;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;

import java.util.Iterator;

public class AdFacebook implements IAdSDK {

    /**
     * Null until onApplicationCreate runs.
     */
    AppEventsLogger logger;

    public void onApplicationCreate(final Application application) {
        landenexLog.d("AdFacebook.onApplicationCreate");
        logger = AppEventsLogger.newLogger(application.getBaseContext());
    }

    public void trackEvent(final String eventName, final JsonObject params) {
        if (logger == null) {
            landenexLog.e("AdFacebook.trackEvent, logger is null");
            return;
        }

        try {
            // Each primitive value becomes a Bundle entry typed as double, boolean or string;
            // nested objects, arrays and JSON null are left out.
            Iterator<String> iter = params.keySet().iterator();
            Bundle bundle = new Bundle();
            while (iter.hasNext()) {
                String key = iter.next();
                JsonElement jsonElement = params.get(key);

                if (jsonElement.isJsonPrimitive()) {
                    JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
                    if (jsonPrimitive.isNumber()) {
                        bundle.putDouble(key, jsonPrimitive.getAsNumber().doubleValue());
                    } else if (jsonPrimitive.isBoolean()) {
                        bundle.putBoolean(key, jsonPrimitive.getAsBoolean());
                    } else {
                        bundle.putString(key, jsonPrimitive.getAsString());
                    }
                }
            }

            // The prefix test ignores case, so "Purchase_gold" also takes this path, and the fixed
            // currency and quantity overwrite any parameters with the same names.
            if (eventName.toLowerCase().startsWith("purchase")) {
                bundle.putString("currency", "USD");
                bundle.putLong("quantity", 1);

                // the price is taken from the first parameter
                String key = params.keySet().iterator().next();
                try {
                    // A first value of 4.99 or "4.99" both give a price of 4.99. If the value
                    // doesn't parse, the inner catch logs the error and this purchase event is not
                    // sent.
                    double price = Double.parseDouble(params.get(key).getAsString());
                    bundle.putDouble("price", price);
                    logger.logEvent(eventName, price, bundle);
                    landenexLog.d("AdFacebook.trackEvent:" + eventName + ",price:" + price);
                } catch (Exception e) {
                    landenexLog.e("AdFacebook.trackEvent, parse purchase price exception:" + e.getMessage());
                    landenexLog.e(e.getStackTrace());
                }
            } else {
                logger.logEvent(eventName, bundle);
                landenexLog.d("AdFacebook.trackEvent:" + eventName);
            }

            landenexLog.d("AdFacebook.trackEvent:" + eventName);
        } catch (Exception e) {
            landenexLog.e("AdFacebook.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }
}
