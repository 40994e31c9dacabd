/*
 * Loads optional ad and attribution SDKs chosen by manifest flags and passes tracking events to
 * every one that loaded. onApplicationCreate must run first: it empties the list, reads five
 * meta-data flags and, for each enabled one, creates the named class by reflection and starts it.
 * trackAdEvent then parses the event properties once and hands the same JSON object to each loaded
 * SDK in load order.
 */
package com.landenex.android.lib;

import android.app.Application;

import com.google.gson.JsonObject;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.ArrayList;
import java.util.Iterator;

public class AdManager {
    /**
     * Holds only SDKs whose class was found, instantiated and started without an exception, in the
     * order of the flag checks: TikTok, Adjust, Firebase, Facebook, MyTracker.
     */
    protected ArrayList<IAdSDK> mAdSDKs = new ArrayList<IAdSDK>();

    private void tryInitAdSDK(Application application, String adSdkClass) {
        try {
            // The class must be in the build and have a public no-argument constructor; a missing
            // class or failed construction is caught below, logged and skipped without affecting
            // the other SDKs.
            IAdSDK adSdk = (IAdSDK)Class.forName(adSdkClass).newInstance();
            // The SDK is listed only after onApplicationCreate returns, so one that throws there
            // receives no events.
            adSdk.onApplicationCreate(application);
            mAdSDKs.add(adSdk);
            landenexLog.i("AdManager, add adSDK succeed, " + adSdkClass);
        } catch (Exception e) {
            landenexLog.e("AdManager, add adSDK failed," + adSdkClass + ",err:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    public void onApplicationCreate(Application application) {
        landenexLog.i("AdManager, onApplicationCreate");
        // Clearing first means a repeated call rebuilds the list instead of adding each SDK a
        // second time.
        mAdSDKs.clear();
        String tiktok = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseTiktokAdSdk");
        String adjust = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseAdjustAdSdk");
        String firebase = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseFirebaseAdSdk");
        String facebook = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseFacebookAdSdk");
        String mytracker = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseMyTrackerAdSdk");
        // An absent or empty meta-data value leaves that SDK off.
        if(tiktok != null && !tiktok.isEmpty()) {
            boolean useTiktok = tiktok.substring(1).equalsIgnoreCase("true");
            if(useTiktok) {
                tryInitAdSDK(application, "com.landenex.android.ad.AdTiktok");
            }
        }
        if(adjust != null && !adjust.isEmpty()) {
            boolean useAdjust = adjust.substring(1).equalsIgnoreCase("true");
            if(useAdjust) {
                tryInitAdSDK(application, "com.landenex.android.ad.AdAdjust");
            }
        }
        if(firebase != null && !firebase.isEmpty()) {
            boolean useFirebase = firebase.substring(1).equalsIgnoreCase("true");
            if(useFirebase) {
                tryInitAdSDK(application, "com.landenex.android.ad.AdFirebase");
            }
        }
        if(facebook != null && !facebook.isEmpty()) {
            boolean useFacebook = facebook.substring(1).equalsIgnoreCase("true");
            if(useFacebook) {
                tryInitAdSDK(application, "com.landenex.android.ad.AdFacebook");
            }
        }
        if(mytracker != null && !mytracker.isEmpty()) {
            boolean useMyTracker = mytracker.substring(1).equalsIgnoreCase("true");
            if(useMyTracker) {
                tryInitAdSDK(application, "com.landenex.android.ad.AdMyTracker");
            }
        }
    }

    public void trackAdEvent(String eventName, String properties) {
        landenexLog.d("AdManager trackAdEvent," + eventName + ",properties:" + properties);
        try {
            if (mAdSDKs != null) {
                // The properties string is parsed only once, and the same object is shared by
                // every SDK.
                JsonObject properties_json = landenexGsonUtil.fromJson(properties, JsonObject.class);
                Iterator<IAdSDK> itr = mAdSDKs.iterator();
                // Because the try wraps the whole loop, an exception from parsing or from one
                // SDK's trackEvent skips every SDK after it for this event.
                while (itr.hasNext()) {
                    itr.next().trackEvent(eventName, properties_json);
                }
            }
        } catch (Exception e) {
            landenexLog.e("AdManager trackAdEvent," + eventName + ",error:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }
}
