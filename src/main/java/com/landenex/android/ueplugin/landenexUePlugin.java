/*
 * Forwards calls from native game code and Android lifecycle callbacks to one shared SDK library
 * instance, and sends SDK events back to native code through sendMessageToUe. The application
 * callbacks must run first, because onApplicationAttachBaseContext or onApplicationCreate build
 * the library through checkLandenex; init then records the activity that later UI calls use. Calls
 * that touch UI are posted with runOnUiThread onto the stored or passed activity, while lifecycle
 * forwarders call the library on the caller's thread. Purchase results are encoded as JSON strings
 * with code and msg fields before they reach native code.
 */
package com.landenex.android.ueplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.google.gson.JsonObject;
import com.landenex.android.qrscanner.landenexQrScanner;
import com.landenex.android.share.IsnsdkLib;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.LandenexMessageCallback;
import com.landenex.android.share.permission.landenexPermission;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

/**
 * Static bridge between the native side and the SDK. sLandenexLib is created only through the
 * application callbacks, and sActivity only through init. Most calls log and return while either
 * one is null.
 */
public class landenexUePlugin {
    /**
     * Neither static field is volatile or synchronized; they are read both on the threads native
     * code calls from and inside lambdas run later on the UI thread.
     */
    protected static IsnsdkLib sLandenexLib;
    /**
     * Replaced on each init call, so later UI work goes to the most recently initialised activity;
     * methods that take an activity parameter use that parameter for the SDK call instead.
     */
    protected static Activity sActivity;

    /**
     * One shared callback is handed to init, confirmAgreement and showAgreement, so every SDK
     * message from those calls reaches native code with its type string unchanged; only the type
     * is logged, not the message body.
     */
    private static final LandenexMessageCallback LANDENEX_MESSAGE_CALLBACK = (type, message) -> {
        landenexLog.d("landenexUePlugin.sendMessageToUe, " + type);
        sendMessageToUe(type, message);
    };

    // Implemented in native code.
    public static native void sendMessageToUe(String type, String message);

    /**
     * When the library exists but init has not run, the call is skipped with no log, unlike login
     * and reselectZone, which log a no-init error.
     */
    public static void anti() {
        landenexLog.i("landenexUePlugin.anti");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.anti, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            sActivity.runOnUiThread(sLandenexLib::anti);
        }
    }

    /**
     * Creates the library once and keeps the first instance for later calls. If the factory
     * returns null, this throws and sLandenexLib stays null, so later calls hit their null guards.
     */
    private static void checkLandenex(Context context) throws Exception {
        if (sLandenexLib == null) {
            sLandenexLib = IsnsdkLib.createLandenexLib(context);
            if (sLandenexLib == null) {
                throw new Exception("create landenex lib failed");
            }
        }
    }

    /**
     * Uses the passed activity both for the UI thread and for the SDK call, so it works before
     * init has stored sActivity; the activity itself is not null-checked.
     */
    public static void confirmAgreement(Activity activity) {
        landenexLog.i("landenexUePlugin.confirmAgreement");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.confirmAgreement, invalidate sdk type");
            return;
        }
        activity.runOnUiThread(() -> sLandenexLib.confirmAgreement(activity, LANDENEX_MESSAGE_CALLBACK));
    }

    public static void exitGame() {
        landenexLog.i("landenexUePlugin.exitGame");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.exitGame, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            sActivity.runOnUiThread(sLandenexLib::exitGame);
        }
    }

    /**
     * Passes sActivity as is, so before init the helper receives null, and the result then depends
     * on landenexTools.
     */
    public static int getSystemScreenBrightness() {
        return landenexTools.getSystemScreenBrightness(sActivity);
    }

    public static void init(Activity activity, String params) {
        // The activity is stored before the library check, so UI-only helpers such as
        // saveScreenToGallery and setScreenBrightness still work when SDK creation failed.
        sActivity = activity;
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.init, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.init, " + params);
        // Scanner setup runs before SDK init inside the same UI-thread task, so both receive the
        // same params string; the params were already logged in full above.
        activity.runOnUiThread(() -> {
            landenexQrScanner.init(params);
            sLandenexLib.init(activity, params, LANDENEX_MESSAGE_CALLBACK);
        });
    }

    /**
     * Uses neither static field; it only reads the 12- or 24-hour setting through the given
     * context.
     */
    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Logs a distinct error for each missing piece, so the log shows whether creation or init was
     * skipped.
     */
    public static void login() {
        landenexLog.i("landenexUePlugin.login");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.login, invalidate sdk type");
            return;
        }
        if (sActivity == null) {
            landenexLog.e("landenexUePlugin.login, no init");
            return;
        }
        sActivity.runOnUiThread(() -> sLandenexLib.login());
    }

    public static void logout() {
        landenexLog.i("landenexUePlugin.logout");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.logout, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            sActivity.runOnUiThread(sLandenexLib::logout);
        }
    }

    /**
     * Unlike every other lifecycle forwarder, a missing library here is treated as fatal, and the
     * user is shown a dialog that ends the app.
     */
    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityCreate, invalidate sdk type");
            new AlertDialog.Builder(activity).setTitle("error")
                    .setMessage("The SDK instance was not properly created. The application will be forced to close.")
                    .setPositiveButton("OK", (dialog, id) -> {
                        // finishAffinity closes this activity and the ones below it in its task
                        // before System.exit(-1) stops the process; the dialog keeps the builder's
                        // default cancelable setting, so exit happens only when OK is pressed.
                        activity.finishAffinity();
                        System.exit(-1);
                            })
                    .show();
            // Returning here means the SDK never receives this create event, even if the user
            // dismisses the dialog.
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityCreate");
        // Runs on the caller's thread without runOnUiThread, as do all the onActivity forwarders.
        sLandenexLib.onActivityCreate(activity, savedInstanceState);
    }

    public static void onActivityDestroy(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityDestroy, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityDestroy");
        sLandenexLib.onActivityDestroy(activity);
    }

    public static void onActivityNewIntent(Activity activity, Intent intent) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityNewIntent, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityNewIntent");
        sLandenexLib.onActivityNewIntent(activity, intent);
    }

    public static void onActivityPause(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityPause, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityPause");
        sLandenexLib.onActivityPause(activity);
    }

    public static void onActivityRestart(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityRestart, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityRestart");
        sLandenexLib.onActivityRestart(activity);
    }

    public static void onActivityResult(
            Activity activity,
            int requestCode,
            int resultCode,
            Intent data
    ) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityResult, invalidate sdk type");
            return;
        }
        // The log includes the concrete library class name, which shows which SDK implementation
        // the factory produced.
        landenexLog.i("landenexUePlugin.onActivityResult,"
                + requestCode + "," + resultCode + "," + sLandenexLib.getClass().getName());
        // The scanner gets the result first, then the SDK gets it as well; neither call stops the
        // other, so each receives every request code.
        landenexQrScanner.onActivityResult(activity, requestCode, resultCode, data);
        sLandenexLib.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onActivityResume(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityResume, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityResume");
        sLandenexLib.onActivityResume(activity);
    }

    public static void onActivityStart(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityStart, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityStart");
        sLandenexLib.onActivityStart(activity);
    }

    public static void onActivityStop(Activity activity) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onActivityStop, invalidate sdk type");
            return;
        }
        landenexLog.i("landenexUePlugin.onActivityStop");
        sLandenexLib.onActivityStop(activity);
    }

    public static void onApplicationAttachBaseContext(Application application, Context base) {
        try {
            // Log file setup comes before library creation, so a creation failure can be written
            // to it; any exception from either step is logged and ends the call, so the SDK never
            // sees attachBaseContext.
            landenexLog.initLogFile(base);
            checkLandenex(base);
        } catch (Exception e) {
            landenexLog.e("landenexUePlugin.onApplicationAttachBaseContext, checkLandenex failed" + e.getMessage());
            landenexLog.e(e.getStackTrace());
            return;
        }
        landenexLog.i("landenexUePlugin.onApplicationAttachBaseContext");
        sLandenexLib.onApplicationAttachBaseContext(application, base);
    }

    public static void onApplicationCreate(Application application) {
        try {
            landenexLog.initLogFile(application);
            // This only creates the library if the attachBaseContext step did not. Otherwise
            // checkLandenex returns without doing anything.
            checkLandenex(application);
        } catch (Exception e) {
            landenexLog.e("landenexUePlugin.onApplicationCreate, checkLandenex failed" + e.getMessage());
            landenexLog.e(e.getStackTrace());
            return;
        }
        landenexLog.i("landenexUePlugin.onApplicationCreate");
        sLandenexLib.onApplicationCreate(application);
    }

    public static void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        landenexLog.i("landenexUePlugin.onRequestPermissionsResult:" + requestCode);
        // Permission results go to landenexPermission first, even when the library is missing, and
        // with sActivity, which is still null before init.
        landenexPermission.onRequestPermissionsResult(sActivity, requestCode, permissions, grantResults);
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.onRequestPermissionsResult, invalidate sdk type");
            return;
        }
        sLandenexLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void openUrl(String url) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.openUrl, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            // The lambda reads sActivity when it runs, not when it is posted, so an init in
            // between would pass the newer activity to openUrl.
            sActivity.runOnUiThread(() -> sLandenexLib.openUrl(sActivity, url));
        }
    }

    public static void pause() {
        landenexLog.i("landenexUePlugin.pause");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.pause, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            sActivity.runOnUiThread(sLandenexLib::pause);
        }
    }

    public static void purchase(String purchaseInfo) {
        // The purchase info string is logged in full before any checks, so it is recorded even
        // when the call is skipped.
        landenexLog.i("landenexUePlugin.purchase:" + purchaseInfo);
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.purchase, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            // The anonymous callback turns each SDK outcome into a JSON string sent under the
            // purchase type; for example, a failure with code 2 and msg x becomes
            // {"code":2,"msg":"x"}.
            sActivity.runOnUiThread(() -> sLandenexLib.purchase(purchaseInfo, new IPurchaseCallback() {
                @Override
                public void onFailed(int code, String msg) {
                    JsonObject jd = new JsonObject();
                    jd.addProperty("code", code);
                    jd.addProperty("msg", msg);
                    sendMessageToUe("purchase", jd.toString());
                }

                @Override
                public void onSuccess(String orderId) {
                    JsonObject jd = new JsonObject();
                    // Success always uses the fixed code 1000 and nests the order id under data,
                    // so native code receives
                    // {"code":1000,"msg":"succeed","data":{"order_id":...}}.
                    jd.addProperty("code", 1000);
                    jd.addProperty("msg", "succeed");
                    JsonObject data = new JsonObject();
                    data.addProperty("order_id", orderId);
                    jd.add("data", data);
                    sendMessageToUe("purchase", jd.toString());
                }
            }));
        }
    }

    /**
     * Needs only sActivity and not the library, so QR validation works even if SDK creation
     * failed; there is no log when init has not run.
     */
    public static void qrCodeValidate(String qrCodeValidateInfo) {
        if (sActivity != null) {
            sActivity.runOnUiThread(() -> landenexQrScanner.qrCodeValidate(sActivity, qrCodeValidateInfo));
        }
    }

    public static void reselectZone(Activity activity, String extraInfo) {
        landenexLog.i("landenexUePlugin.reselectZone");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.reselectZone, invalidate sdk type");
            return;
        }
        if (sActivity == null) {
            landenexLog.e("landenexUePlugin.reselectZone, no init");
            return;
        }
        // Posts to the UI thread of sActivity but hands the passed activity to the SDK, so this
        // needs both init and a usable activity argument, which is not checked.
        sActivity.runOnUiThread(() -> sLandenexLib.reselectZone(activity, extraInfo));
    }

    public static void resume() {
        landenexLog.i("landenexUePlugin.resume");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.resume, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            sActivity.runOnUiThread(sLandenexLib::resume);
        }
    }

    public static void saveImageDataToGallery(String base64Image, String imageType, boolean shouldResize) {
        // Only the image type is logged, not the Base64 payload, which keeps large image data out
        // of the log.
        landenexLog.i("landenexUePlugin.saveImageDataToGallery:" + imageType);
        if (sActivity != null) {
            sActivity.runOnUiThread(
                    () -> landenexTools.saveImageDataToGallery(sActivity, base64Image, imageType, shouldResize)
            );
        }
    }

    /**
     * Needs only sActivity, so it works without the library; the capture itself runs on the UI
     * thread.
     */
    public static void saveScreenToGallery() {
        landenexLog.i("landenexUePlugin.saveScreenToGallery");
        if (sActivity != null) {
            sActivity.runOnUiThread(() -> landenexTools.saveScreenToGallery(sActivity));
        }
    }

    public static void setLanguage(String locale) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.setLanguage, invalidate sdk type");
            return;
        }
        // Called directly on the caller's thread with no activity, so the language can be set
        // before init.
        sLandenexLib.setLanguage(locale);
    }

    public static void setScreenBrightness(int brightness) {
        if (sActivity != null) {
            // Needs only sActivity; the brightness value is passed through unchanged, and its
            // range is left to landenexTools.
            sActivity.runOnUiThread(() -> landenexTools.setScreenBrightness(sActivity, brightness));
        }
    }

    public static void showAgreement(Activity activity, int agreementType) {
        landenexLog.i("landenexUePlugin.showAgreement," + agreementType);
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.showAgreement, invalidate sdk type");
            return;
        }
        // Like confirmAgreement, this uses the passed activity for both the UI thread and the SDK,
        // so it does not depend on init.
        activity.runOnUiThread(
                () -> sLandenexLib.showAgreement(activity, agreementType, LANDENEX_MESSAGE_CALLBACK)
        );
    }

    public static void showFloatView(boolean visible) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.showFloatView, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            // The visible flag is captured by the lambda, so the value given at call time is
            // applied when the UI task runs.
            sActivity.runOnUiThread(() -> sLandenexLib.showFloatView(visible));
        }
    }

    public static void shut() {
        landenexLog.i("landenexUePlugin.shut");
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.shut, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            sActivity.runOnUiThread(sLandenexLib::shut);
        }
    }

    public static void trackAdEvent(String event, String payload) {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.trackAdEvent, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            // With an activity the event is posted to its UI thread; without one it is sent on the
            // caller's thread, so events are not skipped here for lack of init.
            sActivity.runOnUiThread(() -> sLandenexLib.trackAdEvent(event, payload));
        } else {
            sLandenexLib.trackAdEvent(event, payload);
        }
    }

    public static void trackEvent(String event)
    {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.trackEvent, invalidate sdk type");
            return;
        }
        if (sActivity != null) {
            sActivity.runOnUiThread(() -> sLandenexLib.trackEvent(event));
        } else {
            // Same fallback as trackAdEvent: without an activity the event goes to the library at
            // once on the current thread.
            sLandenexLib.trackEvent(event);
        }
    }

    public static void userManage() {
        if (sLandenexLib == null) {
            landenexLog.e("landenexUePlugin.userManage, invalidate sdk type");
            return;
        }
        // Logs only after the library check and at debug level, unlike most wrappers, so a skipped
        // call leaves only the error line.
        landenexLog.d("landenexUePlugin, userManage");
        if (sActivity != null) {
            sActivity.runOnUiThread(() -> sLandenexLib.userManage());
        }
    }
}
