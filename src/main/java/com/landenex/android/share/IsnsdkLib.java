/*
 * Declares the facade a game calls into: setup from Application callbacks, init with a region,
 * agreement, login and logout, purchase, zone selection, ad events, and forwarding of Activity
 * lifecycle, results and permission results. Twelve methods are abstract and the rest default to
 * no-ops. createLandenexLib picks and builds the variant by reflection from manifest meta-data.
 * genInitResult packs the current landenexSetting state into a JSON result, so appId and URLs are
 * only filled once landenexSetting.setRegion has matched a zone.
 */
package com.landenex.android.share;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.LandenexMessageCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexReporter;
import com.landenex.android.share.utils.landenexTools;

import java.lang.reflect.InvocationTargetException;

/**
 * Facade implemented by each SDK variant. Instances come only from createLandenexLib, which
 * instantiates the class by name.
 */
public interface IsnsdkLib {

    /**
     * Picks the implementation from manifest meta-data "com.landenex.android.sdkType". "landenex" in any
     * case maps to com.landenex.android.lib.landenexLib. Otherwise "Abc" maps to
     * com.landenex.android.abc.lib.landenexLib. Returns null on any failure. Missing meta-data is only
     * logged; load and construct failures are also reported.
     */
    static IsnsdkLib createLandenexLib(Context context) {
        String landenexType = landenexTools.getApplicationMetaValue(context, "com.landenex.android.sdkType");
        if (landenexType == null) {
            landenexLog.e("createLandenexLib failed, landenexType is null");
            return null;
        }

        String className;
        // toLowerCase uses the default locale; only the non-"landenex" branch puts the type into
        // the package name.
        if (landenexType.equalsIgnoreCase("landenex"))
            className = "com.landenex.android.lib." + "landenexLib";
        else
            className = "com.landenex.android." + landenexType.toLowerCase() + ".lib." + "landenexLib";
        Class<?> clazz;
        try {
            // The context's class loader is tried first; Class.forName, which uses this
            // interface's own loader, is only a fallback.
            clazz = context.getClassLoader().loadClass(className);
            landenexLog.i("classLoader landenexLib succeed: " + className);
        } catch (ClassNotFoundException e) {
            // 类未找到时，再使用另一种方法加载
            try {
                clazz = Class.forName(className);
                landenexLog.i("class.forName landenexLib succeed: " + className);
            } catch (Exception classNotFoundException) {
                landenexLog.e("class.forName landenexLib failed, " + className + "," + classNotFoundException.getMessage());
                landenexReporter.report(context, 0L, landenexReporter.LoadLandenexLibFailed, 0, classNotFoundException.getMessage());
                return null;
            }
        } catch (Exception e2) {
            landenexLog.e("classLoader landenexLib failed, " + className + "," + e2.getMessage());
            landenexReporter.report(context, 0L, landenexReporter.LoadLandenexLibFailed, 0, e2.getMessage());
            return null;
        }

        try {
            // getDeclaredConstructor also finds a private no-arg constructor, but newInstance then
            // throws IllegalAccessException, handled by the generic catch.
            IsnsdkLib isnsdkLib = (IsnsdkLib) clazz.getDeclaredConstructor().newInstance();
            // getSDKType runs on the fresh instance just for this log; if it throws, the generic
            // catch drops the instance and returns null.
            landenexLog.i("create landenexLib instance: " + className + "," + isnsdkLib.getSDKType());
            return isnsdkLib;
        } catch (InvocationTargetException itex) {
            landenexLog.e("landenexLib construct failed: " + landenexTools.getThrowableMsg(itex));
            landenexLog.exception(itex);
            landenexReporter.report(context, 0L, landenexReporter.CreateLandenexLibFailed, 0, itex.getMessage());
            return null;
        } catch (Exception e) {
            landenexLog.e("create landenexLib instance failed, " + className + "," + e.getMessage());
            landenexLog.exception(e);
            landenexReporter.report(context, 0L, landenexReporter.CreateLandenexLibFailed, 0, e.getMessage());
            return null;
        }
    }

    /**
     * Builds {"code":1000,"data":{region, appId, sdkUrl, gameUrl, agreementConfirmed,
     * canSelectZone}} from landenexSetting. region is "" when it is unset or not in regionList.
     * appId, sdkUrl and gameUrl stay null, and become JSON nulls, until setRegion succeeds.
     */
    static JsonObject genInitResult() {
        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("region", landenexSetting.getRegion());
        data.addProperty("appId", landenexSetting.appId);
        data.addProperty("sdkUrl", landenexSetting.baseUrl);
        data.addProperty("gameUrl", landenexSetting.gameUrl);
        data.addProperty("agreementConfirmed", landenexSetting.isAgreementConfirmed());
        data.addProperty("canSelectZone", landenexSetting.canSelectZone);
        result.addProperty("code", 1000);
        result.add("data", data);
        return result;
    }

    /**
     * Application hooks; a variant overrides only those it needs.
     */
    default void onApplicationAttachBaseContext(Application application, Context context) {
    }
    default void onApplicationCreate(Application application) {
    }

    String getSDKType();
    default void anti() {
    }
    /**
     * Abstract, with getSDKType, showFloatView, userManage, purchase, login, pause, logout, shut,
     * setLanguage, trackAdEvent and resume: each variant must implement all twelve.
     */
    void init(Activity activity, String region, LandenexMessageCallback callback);
    default void showAgreement(Activity activity, int rowId, LandenexMessageCallback callback) {
    }
    default void confirmAgreement(Activity activity, LandenexMessageCallback callback) {
    }
    void showFloatView(boolean canShow);
    /**
     * Lifecycle forwarders that receive the host Activity; all default to no-ops.
     */
    default void onActivityCreate(Activity activity, Bundle savedInstanceState) {
    }
    default void onActivityStart(Activity activity) {
    }
    default void onActivityResume(Activity activity) {
    }
    default void onActivityPause(Activity activity) {
    }
    default void onActivityStop(Activity activity) {
    }
    default void onActivityDestroy(Activity activity) {
    }
    default void onActivityRestart(Activity activity) {
    }

    default void onActivityNewIntent(Activity activity, Intent intent) {
    }

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    default void trackEvent(String eventName) {
    }

    void userManage();
    default void reselectZone(Activity activity, String region) {
    }
    default void openUrl(Activity activity, String url) {
    }
    /**
     * Unlike IsnsdkPayChannel.purchase, no Activity is passed here.
     */
    void purchase(String productId, IPurchaseCallback callback);

    void login();

    void pause();

    void logout();

    void shut();

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    void setLanguage(String languageName);
    default void exitGame() {
    }

    void trackAdEvent(String eventName, String eventValue);
    void resume();
}
