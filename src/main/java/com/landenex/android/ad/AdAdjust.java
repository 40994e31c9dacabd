/*
 * Reads an Adjust configuration from the app's assets, starts the Adjust SDK with it, and forwards
 * named events to Adjust, with revenue attached when the parameters include a currency.
 * onApplicationCreate must run first. It fills the static map from event names to Adjust event
 * tokens that trackEvent looks up. It also registers lifecycle callbacks that report each activity
 * resume and pause to the SDK. Exceptions from SDK setup and from event tracking are caught and
 * logged rather than thrown.
 */
package com.landenex.android.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdAdjust implements IAdSDK {

    /**
     * Static, so every instance and every call sees the tokens loaded by onApplicationCreate;
     * names that are not in the config have no entry.
     */
    private static final Map<String, String> allEventTokens = new HashMap<>();

    public void onApplicationCreate(final Application application) {
        final String packageName = application.getPackageName();

        // A null result means the asset couldn't be read, and setup then stops before any SDK
        // call, leaving the token map empty.
        String config_json = landenexTools.readAssetsTextFile(application.getApplicationContext(), "adjust_config.json");
        if (config_json == null) {
            landenexLog.w("adjust.onApplicationCreate, load adjust_config.json failed");
            return;
        }

        // The config needs a "token" string, an "isSandbox" boolean, and an "events" object that
        // maps each event name to its Adjust token string; these reads happen before the try block
        // below.
        JsonObject config_object = landenexGsonUtil.fromJson(config_json, JsonObject.class);
        final String adjustToken = config_object.get("token").getAsString();
        final boolean adjustIsSandbox = config_object.get("isSandbox").getAsBoolean();

        JsonObject eventObject = config_object.get("events").getAsJsonObject();
        Set<String> eventKeys = eventObject.keySet();
        for (String eventName : eventKeys)
            allEventTokens.put(eventName, eventObject.get(eventName).getAsString());

        try {
            String environment;
            if (adjustIsSandbox) {
                environment = AdjustConfig.ENVIRONMENT_SANDBOX;
            } else {
                environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            }

            AdjustConfig config = new AdjustConfig(application.getApplicationContext(), adjustToken, environment);
            // The SDK logs verbosely only in the sandbox environment; in production it logs
            // warnings and above.
            config.setLogLevel(environment.equals(AdjustConfig.ENVIRONMENT_SANDBOX) ? LogLevel.VERBOSE : LogLevel.WARN);
            // The Facebook app id is passed on only when the manifest meta-data holds one.
            final String fbAppId = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.facebook.sdk.ApplicationId");
            if (fbAppId != null)
                config.setFbAppId(fbAppId);
            Adjust.initSdk(config);
            // The callbacks are registered only after initSdk returns; if any step above throws,
            // the catch skips registration.
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
            landenexLog.d("adjust.onApplicationCreate, " + packageName + ", adjustToken:" + adjustToken + ", adjustIsSandbox:" + adjustIsSandbox);
        } catch (Exception e) {
            landenexLog.e("adjust.onApplicationCreate failed, " + e.getMessage());
        }
    }

    /**
     * Only the resume and pause hooks do anything, so the Adjust SDK is told whenever any activity
     * comes to or leaves the foreground.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public void trackEvent(final String eventName, final JsonObject params) {
        try {
            // The lookup uses the exact event name, so a name missing from the config yields a
            // null token.
            String adjustEventToken = allEventTokens.get(eventName);

            AdjustEvent adjustEvent = new AdjustEvent(adjustEventToken);
            String currency = null;
            double price = 0;
            // Keys match case-insensitively, so "Price" and "PRICE" both count, and if several
            // spellings occur the last one in iteration wins; all other keys are ignored.
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                JsonElement jsonElement = params.get(key);
                if (key.equalsIgnoreCase("currency"))
                    currency = jsonElement.getAsString();
                else if (key.equalsIgnoreCase("price"))
                    price = jsonElement.getAsNumber().doubleValue();
            }

            // Revenue is attached only with a non-empty currency, and the price stays 0 when it is
            // absent. For example, {"currency":"USD","price":4.99} gives setRevenue(4.99, "USD"),
            // while {"price":4.99} alone sends the event with no revenue.
            if (currency != null && !currency.isEmpty())
                adjustEvent.setRevenue(price, currency);

            Adjust.trackEvent(adjustEvent);
            landenexLog.d("adjust.trackEvent:" + eventName);
        } catch (Exception e) {
            landenexLog.e("adjust.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }
}
