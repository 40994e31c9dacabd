/*
 * Sends named events to Firebase Analytics, turning the JSON parameters into a Bundle. trackEvent
 * uses the FirebaseAnalytics instance that onApplicationCreate stores; if that hasn't run, the
 * call fails and the catch logs it. Events whose name begins with "purchase" also get Firebase's
 * standard currency, quantity, price and value parameters.
 */
package com.landenex.android.ad;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;

import java.util.Iterator;

public class AdFirebase implements IAdSDK {

    /**
     * Set by onApplicationCreate and null before it runs.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public void onApplicationCreate(final Application application) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);

        landenexLog.d("firebase.onApplicationCreate");
    }

    public void trackEvent(final String eventName, final JsonObject params) {
        try {
            // Only primitives are copied, with numbers stored as doubles; objects, arrays and JSON
            // null are omitted.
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

            // Any name that begins with "purchase" in any case, such as "PurchaseItem", takes this
            // path.
            if (eventName.toLowerCase().startsWith("purchase")) {
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                // the price is taken from the first parameter
                String key = params.keySet().iterator().next();
                try {
                    // The parsed price fills both PRICE and VALUE, so "1.99" gives 1.99 in each.
                    // If parsing fails, the event is still logged below with currency and quantity
                    // but with no price or value.
                    double price = Double.parseDouble(params.get(key).getAsString());
                    bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);

                    landenexLog.d("firebase.trackEvent:" + eventName + ", price:" + price);
                } catch (Exception e) {
                    landenexLog.e("firebase.trackEvent, parse purchase price exception:" + e.getMessage());
                    landenexLog.e(e.getStackTrace());
                }
            }

            mFirebaseAnalytics.logEvent(eventName, bundle);

            landenexLog.d("firebase.trackEvent:" + eventName);
        } catch (Exception e) {
            landenexLog.e("firebase.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }
}
