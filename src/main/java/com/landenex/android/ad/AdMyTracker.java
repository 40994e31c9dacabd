/*
 * Starts MyTracker with a key from the app's manifest meta-data and forwards named events to it,
 * with each primitive parameter turned into a string. A "login" event that carries "openId" also
 * sets that id as MyTracker's custom user id. The id is remembered in userId, so a repeated login
 * with the same id doesn't set it again.
 */
package com.landenex.android.ad;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdMyTracker implements IAdSDK {

    /**
     * The last id passed to MyTracker, which stays null until the first login with an openId.
     */
    private String userId = null;
    private void trySetUserId(String userId){
        // The argument, not the field, is the receiver here, so the call still works while the
        // field is null on the first login.
        if (userId.equals(this.userId))
            return;

        this.userId = userId;

        MyTrackerParams trackerParams = MyTracker.getTrackerParams();
        trackerParams.setCustomUserId(userId);
        landenexLog.d("mytracker.trySetUserId,userId:" + userId + ",trackerParams.getCustomUserId():" + trackerParams.getCustomUserId());
    }

    public void onApplicationCreate(final Application application) {
        final String appKey = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.MyTrackerSdkKey");
        // the meta value may carry a "my" prefix
        final String key = appKey.startsWith("my")?appKey.substring(2):appKey;
        MyTracker.getTrackerParams();
        MyTracker.getTrackerConfig();
        MyTracker.initTracker(key, application);
        landenexLog.d("mytracker.onApplicationCreate");
    }

    public void trackEvent(final String eventName, final JsonObject params) {
        try {
            Iterator<String> iter = params.keySet().iterator();
            Map<String, String> mapParams = new HashMap<String, String>();
            while (iter.hasNext()) {
                String key = iter.next();
                // The user id is set before MyTracker.trackEvent below, so the login event itself
                // is sent with it.
                if (eventName.equals("login")){
                    if (key.equals("openId")){
                        trySetUserId(params.get(key).getAsString());
                    }
                }
                JsonElement jsonElement = params.get(key);

                // getAsString turns numbers and booleans into text, so 3 becomes "3" and true
                // becomes "true"; objects, arrays and JSON null are dropped.
                if (jsonElement.isJsonPrimitive()) {
                    JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
                    mapParams.put(key, jsonPrimitive.getAsString());
                }
            }

            MyTracker.trackEvent(eventName, mapParams);
            landenexLog.d("mytracker.trackEvent:" + eventName + ",userId:" + this.userId + ",params:" + mapParams);
        } catch (Exception e) {
            landenexLog.e("mytracker.trackEvent:" + eventName + ",exception:" + e.getMessage());
            landenexLog.exception(e);
        }
    }
}
