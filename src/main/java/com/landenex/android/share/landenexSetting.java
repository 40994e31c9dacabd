/*
 * Holds the SDK's runtime configuration in static fields and fills it in two steps. loadFromJson
 * reads manifest meta-data, device info and saved preferences, then fetches a zone list from the
 * ZoneJsonUrl meta-data address. When exactly one zone is listed, or the saved region matches a
 * listed zone, it applies that zone through setRegion. setRegion copies the zone's appId and URLs
 * into the statics and saves its id, and isLoaded turns true once appId is non-empty. Otherwise
 * the zone list is kept and appId stays unset until a later setRegion call.
 */
package com.landenex.android.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static configuration, unsynchronized. The zone list comes from a remote JSON array,
 * and the chosen region and agreement flag are persisted in the "landenex" SharedPreferences file.
 */
public class landenexSetting {
    public static List<String> payWayList;
    public static List<String> enableLoginList;
    public static String channel;
    public static String deviceId;
    public static String deviceName;
    public static String appName;
    public static String baseUrl;
    /**
     * Default used by IsnsdkBaseActivity until something assigns another language.
     */
    public static String language = "en";
    public static String gameUrl;
    public static String appId;
    /**
     * null until a response parses; each parsed response replaces it with a new list.
     */
    public static List<landenexRegion> regionList;
    /**
     * Raw saved or chosen id; it may match no listed zone, which is why getRegion checks it
     * against regionList again.
     */
    private static String region;
    private static boolean agreementConfirmed;
    /**
     * true when more than one zone is listed and false for exactly one; it stays false before any
     * load.
     */
    public static boolean canSelectZone;

    public static boolean isLoaded() {
        // appId is written in this class only by setRegion after a zone matches, so a load that
        // still needs a zone choice counts as not loaded, and a later loadFromJson fetches again.
        return !TextUtils.isEmpty(landenexSetting.appId);
    }

    public static String getRegion() {
        if (TextUtils.isEmpty(landenexSetting.region)) {
            return "";
        }
        if (regionList == null) {
            return "";
        }

        landenexRegion selectRegion = null;
        for (int i = 0; i < regionList.size(); i++) {
            // The match ignores case, but the stored spelling is returned: a saved "SEA" matching
            // zone id "sea" returns "SEA".
            if (regionList.get(i).id.equalsIgnoreCase(landenexSetting.region)) {
                selectRegion = regionList.get(i);
                break;
            }
        }
        if (selectRegion == null) {
            return "";
        }

        return landenexSetting.region;
    }

    private static void initMembers(Context context) {
        landenexSetting.channel = landenexTools.getApplicationMetaValue(context, "com.landenex.android.Channel");
        landenexSetting.deviceId = landenexTools.getAndroidId(context);
        landenexSetting.deviceName = landenexTools.getAndroidName(context);
        landenexSetting.appName = landenexTools.getAppName(context);

        SharedPreferences landenexSettings = context.getSharedPreferences("landenex", Context.MODE_PRIVATE);
        // Restores the previous run's choices; region is "" when none was saved.
        landenexSetting.region = landenexSettings.getString("region", "");
        String agreementConfirmed = landenexSettings.getString("AgreementConfirmed", "false");
        // Saved as the string "true" or "false"; any other stored text reads as false.
        landenexSetting.agreementConfirmed = agreementConfirmed.equalsIgnoreCase("true");

        landenexLog.i("landenexSetting initMembers");
        landenexLog.i("channel:" + landenexSetting.channel);
        landenexLog.i("deviceId:" + landenexSetting.deviceId);
        landenexLog.i("deviceName:" + landenexSetting.deviceName);
        landenexLog.i("appName:" + landenexSetting.appName);
        landenexLog.i("region:" + landenexSetting.region);
    }

    public static boolean isAgreementConfirmed() {
        return agreementConfirmed;
    }

    public static void setAgreementConfirmed(Context context, boolean confirmed) {
        // The in-memory flag changes even when commit fails, so it holds for this run but may not
        // survive a restart.
        landenexSetting.agreementConfirmed = confirmed;
        SharedPreferences landenexSettings = context.getSharedPreferences("landenex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = landenexSettings.edit();
        editor.putString("AgreementConfirmed", confirmed?"true":"false");
        // commit writes synchronously and reports whether the write succeeded.
        if (editor.commit()) {
            landenexLog.i("setAgreementConfirmed succeed");
        } else {
            landenexLog.e("setAgreementConfirmed failed");
        }
    }

    /**
     * Failures are only logged; callers learn the outcome through getRegion or isLoaded.
     */
    public static void setRegion(Context context, String regionValue) {
        String failedMsg = null;
        if (TextUtils.isEmpty(regionValue)) {
            failedMsg = "setRegion failed, region is empty";
        } else if (regionList == null) {
            failedMsg = "setRegion failed, regionList is null";
        } else {
            landenexRegion selectRegion = null;
            for (int i = 0; i < regionList.size(); i++) {
                if (regionList.get(i).id.equalsIgnoreCase(regionValue)) {
                    selectRegion = regionList.get(i);
                    break;
                }
            }
            if (selectRegion == null) {
                failedMsg = "setRegion failed, not found region from regionList," + regionValue;
            } else {
                // regionValue is stored as passed, not in the zone's own id spelling.
                landenexSetting.region = regionValue;
                landenexSetting.appId = selectRegion.appId;
                landenexSetting.baseUrl = selectRegion.sdkUrl;
                landenexSetting.gameUrl = selectRegion.gameUrl;
                // Ensures a trailing slash so paths can be appended directly: "api/v1" becomes
                // "api/v1/", while "api/v1/" is left unchanged.
                if (!baseUrl.endsWith("/")) {
                    landenexSetting.baseUrl += "/";
                }

                // Saved so the next run's initMembers restores this choice.
                SharedPreferences landenexSettings = context.getSharedPreferences("landenex", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = landenexSettings.edit();
                editor.putString("region", regionValue);
                if (editor.commit()) {
                    landenexLog.i("setRegion succeed");
                } else {
                    landenexLog.e("setRegion failed");
                }
            }
        }
        if (failedMsg != null) {
            landenexLog.e(failedMsg);
        }
    }

    public static void loadFromJson(Context context, LoadCallback callback) {
        // Once appId is set this returns at once, without rereading preferences or fetching the
        // list again.
        if (isLoaded()) {
            landenexLog.i("landenexSetting loadFromJson succeed, already loaded");
            if (callback != null)
                callback.onSuccess();
            return;
        }

        // Runs before the fetch so the saved region is in place when the response is matched
        // against it.
        initMembers(context);

        String jsonUrl = landenexTools.getApplicationMetaValue(context, "com.landenex.android.ZoneJsonUrl");
        // The millisecond timestamp makes each request URL unique, so an HTTP cache cannot return
        // an old list.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        landenexLog.i("loadFromJson start," + jsonUrl);
        HttpRequest.get(jsonUrl + "?timestamp=" + timeStamp, null, new HttpRequestCallBack() {

            @Override
            protected void onError(int errorNo, String strMsg) {
                landenexLog.e("landenexSetting loadFromJson failed, code:" + errorNo + " msg:" + strMsg);
                super.onError(errorNo, strMsg);
                if (callback != null)
                    callback.onError(errorNo, strMsg);
            }

            @Override
            protected void onResponse(String response) {
                try {
                    // A malformed body, a non-object item or a missing field throws and is
                    // reported through the catch below with code -1.
                    JsonArray jsonArray = landenexGsonUtil.fromJson(response, JsonArray.class);
                    if (jsonArray.isEmpty()) {
                        landenexLog.e("landenexSetting loadFromJson failed, array is empty");
                        if (callback != null)
                            callback.onError(-1, "array is empty");
                        return;
                    }

                    // The list is assigned before the items are read, so a failure partway leaves
                    // the earlier items in it.
                    landenexSetting.regionList = new ArrayList<>();
                    for (int i=0; i < jsonArray.size(); i++) {
                        JsonObject regionItem = jsonArray.get(i).getAsJsonObject();
                        landenexRegion region = new landenexRegion();
                        region.id = regionItem.get("id").getAsString();
                        region.name = regionItem.get("name").getAsString();
                        region.sdkUrl = regionItem.get("sdkUrl").getAsString();
                        region.gameUrl = regionItem.get("gameUrl").getAsString();
                        region.appId = regionItem.get("appId").getAsString();
                        landenexSetting.regionList.add(region);
                    }
                    // jsonArray有多条，需要用户选择区服，否则使用默认区服
                    landenexRegion selectRegion = null;
                    // Example: with one zone "a" it is picked whatever was saved; with two zones
                    // and "b" saved, "b" is picked; with two zones and nothing saved, none is.
                    if (jsonArray.size() == 1) {
                        landenexSetting.canSelectZone = false;
                        selectRegion = landenexSetting.regionList.get(0);
                    } else {
                        landenexSetting.canSelectZone = true;
                        if (!TextUtils.isEmpty(landenexSetting.region)) {
                            for (int i = 0; i < landenexSetting.regionList.size(); i++) {
                                if (landenexSetting.regionList.get(i).id.equalsIgnoreCase(landenexSetting.region)) {
                                    selectRegion = landenexSetting.regionList.get(i);
                                    break;
                                }
                            }
                        }
                    }
                    // Success is still reported when no zone is chosen; appId stays unset until
                    // setRegion is called with a listed id.
                    if (selectRegion == null) {
                        landenexLog.i("landenexSetting loadFromJson, region is empty, need select region");
                        if (callback != null)
                            callback.onSuccess();
                        return;
                    }
                    // setRegion searches the list again and saves the id; with a single zone this
                    // replaces any different saved region.
                    setRegion(context, selectRegion.id);
                    landenexLog.i("landenexSetting loadFromJson succeed: region:" + landenexSetting.region);
                    landenexLog.i("landenexSetting loadFromJson succeed: appId:" + landenexSetting.appId);
                    landenexLog.i("landenexSetting loadFromJson succeed: baseUrl:" + landenexSetting.baseUrl);
                    landenexLog.i("landenexSetting loadFromJson succeed: gameUrl:" + landenexSetting.gameUrl);

                    if (callback != null)
                        callback.onSuccess();
                } catch (Exception e) {
                    landenexLog.e("landenexSetting loadFromJson, parse json failed," + e.getLocalizedMessage());
                    landenexLog.exception(e);
                    if (callback != null)
                        callback.onError(-1, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * onSuccess also fires when a zone still has to be chosen; onError gets the HTTP error code,
     * or -1 for an empty array or a parse failure.
     */
    public interface LoadCallback {
        void onSuccess();
        void onError(int errorNo, String strMsg);
    }

    /**
     * One zone from the remote array; its id is matched against the region setting ignoring case.
     */
    public static class landenexRegion {
        public String id;
        public String name;
        public String sdkUrl;
        public String gameUrl;
        public String appId;
    }
}
