/*
 * Acts as the SDK entry point behind the IsnsdkLib interface. Most calls check that init has run,
 * then start landenexUserCenterActivity with an action code in the "action" extra, so the
 * interactive work happens in that activity. Results come back through the static instance:
 * sendMessageCallback, purchaseSucceed and purchaseFailed pass them to the game's
 * LandenexMessageCallback or to the stored IPurchaseCallback. init has to come first. It stores
 * the activity, creates the user manager, fills landenexSetting, and initializes the auth and pay
 * channels. Afterwards onActivityDestroy clears the activity, and shut clears the user manager and
 * the static instance.
 */
package com.landenex.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.lib.landenexUserCenterActivity.ActionType;
import com.landenex.android.share.Constants;
import com.landenex.android.share.Constants.RealNameInfo;
import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.IsnsdkLib;
import com.landenex.android.share.IsnsdkPayChannel;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.LandenexMessageCallback;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexTools;

import java.util.Arrays;
import java.util.Map;

public class landenexLib implements IsnsdkLib {

    /**
     * Set by the constructor and cleared by shut, so code outside this class reaches the live
     * library through it. The lint suppression is there because the object holds an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static landenexLib instance = null;
    /**
     * Created on the first startGameRemain call and reused afterwards, so a new timeout can cancel
     * the one already pending.
     */
    private Handler gameRemainHandler;
    /**
     * Assigned by init, confirmAgreement and showAgreement. The last assignment wins, and every
     * later message goes to that callback only.
     */
    private LandenexMessageCallback landenexMessageCallback;
    /**
     * Null until init and again after onActivityDestroy. Most launching methods return early while
     * it is null.
     */
    private Activity mActivity;
    private landenexUserManager userManager;
    /**
     * Only the most recent purchase's callback is kept. purchaseSucceed and purchaseFailed report
     * to it, and it is never cleared after a result.
     */
    private IPurchaseCallback purchaseCallback;
    private final AdManager mAdManager = new AdManager();

    /**
     * Runs when the play-time allowance scheduled by startGameRemain runs out. It silently does
     * nothing if the activity is already gone.
     */
    private final Runnable gameRemainRunnable = () -> {
        if (mActivity == null) {
            return;
        }
        Intent intent = new Intent(mActivity, landenexUserCenterActivity.class);
        // The action travels as the enum ordinal, so landenexUserCenterActivity must decode it
        // against the same ActionType constant order.
        intent.putExtra("action", ActionType.GAME_REMAIN_TIMEOUT.ordinal());
        mActivity.startActivity(intent);
    };

    public landenexLib() {
        instance = this;
    }

    /**
     * Needs both init state pieces, the activity and the user manager. Missing the user manager
     * shows the init-needed toast.
     */
    @Override
    public void anti() {
        landenexLog.i("landenexLib, anti.");
        if (mActivity == null) {
            landenexLog.e("landenexLib anti, activity is null.");
            return;
        }

        if (userManager == null) {
            landenexLog.e("landenexLib anti, userManager is null.");
            landenexToast.show(mActivity, "landenex_need_init_correct");
            return;
        }

        Intent intent = new Intent(mActivity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.SHOW_ANTI.ordinal());
        mActivity.startActivity(intent);
    }

    @Override
    public void confirmAgreement(Activity activity, LandenexMessageCallback messageCallback) {
        landenexLog.i("landenexLib, confirmAgreement.");
        if (activity == null) {
            landenexLog.e("landenexLib, confirmAgreement, activity is null");
            return;
        }

        if (!landenexSetting.isLoaded()) {
            landenexLog.e("landenexLib, confirmAgreement, landenexSetting is not loaded");
            landenexToast.show(activity, "landenex_need_init_correct");
            return;
        }

        landenexMessageCallback = messageCallback;

        Intent intent = new Intent(activity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.CONFIRM_AGREEMENT.ordinal());
        activity.startActivity(intent);
    }

    @Override
    public void exitGame() {
        landenexLog.i("landenexLib, exitGame.");
        if (mActivity == null) {
            landenexLog.e("landenexLib, activity is null.");
            return;
        }
        Intent intent = new Intent(mActivity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.EXIT_GAME.ordinal());
        mActivity.startActivity(intent);
    }

    @Override
    public String getSDKType() {
        return "LANDENEX";
    }

    @Override
    public void init(Activity activity, String config, LandenexMessageCallback messageCallback) {
        mActivity = activity;
        userManager = new landenexUserManager(activity.getApplicationContext());
        landenexMessageCallback = messageCallback;

        try {
            JsonObject json = landenexGsonUtil.fromJson(config, JsonObject.class);

            // setLanguage also applies the language to mActivity, which is already assigned at
            // this point.
            if (json.has("language")) {
                setLanguage(json.get("language").getAsString());
            }

            String enableLoginList = landenexTools.getApplicationMetaValue(activity.getApplicationContext(), "com.landenex.android.EnableLoginList");
            String payWayList = landenexTools.getApplicationMetaValue(activity.getApplicationContext(), "com.landenex.android.PayWayList");

            // manifest meta-data takes precedence over the init config
            landenexSetting.enableLoginList = enableLoginList != null && !enableLoginList.isEmpty()
                    ? Arrays.asList(enableLoginList.split(","))
                    : Arrays.asList(json.get("enableLoginList").getAsString().split(","));

            landenexSetting.payWayList = payWayList != null && !payWayList.isEmpty()
                    ? Arrays.asList(payWayList.split(","))
                    : Arrays.asList(json.get("payWayList").getAsString().split(","));

            // gather auth channels
            IsnsdkAuthChannel.gatherChannels(activity.getApplication(), landenexSetting.enableLoginList);
            // Every auth channel in the shared static map is initialized with the whole raw config
            // string.
            for (Map.Entry<String, IsnsdkAuthChannel> ch : IsnsdkAuthChannel.channels.entrySet()) {
                ch.getValue().init(activity, config);
            }

            // gather pay channels
            IsnsdkPayChannel.gatherChannels(activity.getApplication(), landenexSetting.payWayList);
            // A pay channel flagged unique is allowed only when it is the sole channel. With two
            // channels where one is flagged, init shows a toast, calls exitGame and returns, so no
            // pay channel is initialized and no "init" message is sent.
            if (IsnsdkPayChannel.channels.size() > 1) {
                for (Map.Entry<String, IsnsdkPayChannel> ch : IsnsdkPayChannel.channels.entrySet()) {
                    if (ch.getValue().getUniqueChannel()) {
                        landenexLog.e("gatherChannels failed, " + ch.getValue().getName() + " must be unique pay channel");
                        landenexToast.show(mActivity, ch.getValue().getName() + " must be unique pay channel");
                        exitGame();
                        return;
                    }
                }
            }
            for (Map.Entry<String, IsnsdkPayChannel> ch : IsnsdkPayChannel.channels.entrySet()) {
                ch.getValue().init(activity, config);
            }

            // When settings are already loaded, the init result is reported at once. Otherwise the
            // INIT action hands loading to the user-center activity, which starts with no
            // transition animation.
            if (landenexSetting.isLoaded()) {
                if (landenexMessageCallback != null) {
                    JsonElement data = IsnsdkLib.genInitResult();
                    landenexMessageCallback.onMessage("init", data.toString());
                }
            } else {
                Intent intent = new Intent(activity, landenexUserCenterActivity.class);
                intent.putExtra("action", ActionType.INIT.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            landenexLog.e("landenexLib.init failed, " + e.getMessage());
            landenexLog.e(e.getStackTrace());
            if (landenexMessageCallback != null) {
                JsonObject result = new JsonObject();
                result.addProperty("code", -1);
                result.addProperty("msg", e.getMessage());
                result.add("data", new JsonObject());
                landenexMessageCallback.onMessage("init", result.toString());
            }
        }
    }

    /**
     * True only once a message callback and a user manager both exist, which normally means init
     * has run and shut has not.
     */
    public boolean isMessageCallbackReady() {
        return landenexMessageCallback != null && userManager != null;
    }

    @Override
    public void login() {
        landenexLog.i("landenexLib login.");
        if (mActivity == null) {
            landenexLog.e("landenexLib login, activity is null.");
            return;
        }
        if (userManager == null) {
            landenexToast.show(mActivity, "landenex_need_init_correct");
            landenexLog.e("landenexLib login, userManager is null.");
            return;
        }
        Intent intent = new Intent(mActivity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.SHOW_LOGIN.ordinal());
        mActivity.startActivity(intent);
    }

    @Override
    public void logout() {
        landenexLog.i("landenexLib, logout.");
        if (mActivity == null) {
            landenexLog.e("landenexLib logout, activity is null.");
            return;
        }

        if (userManager == null) {
            landenexLog.e("landenexLib logout, userManager is null.");
            landenexToast.show(mActivity, "landenex_need_init_correct");
            return;
        }

        userManager.clearUserToken(mActivity, userManager.currentUser);

        sendMessageCallback("logout", null);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        landenexLog.i("landenexLib, onActivityDestroy");
        mActivity = null;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        landenexLog.i("landenexLib, onActivityResult,requestCode:" + requestCode + ", resultCode:" + resultCode);
    }

    @Override
    public void onApplicationCreate(Application application) {
        landenexLog.i("landenexLib, onApplicationCreate");
        mAdManager.onApplicationCreate(application);
    }

    @Override
    public void openUrl(Activity activity, String url) {
        if (activity != null) {
            landenexLog.i("landenexLib, openUrl:" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    @Override
    public void pause() {
        landenexLog.i("landenexLib, pause");
    }

    @Override
    public void purchase(String paras, IPurchaseCallback callback) {
        // Early failures call back synchronously with ERROR_BAD_REQUEST and keep no callback.
        if (mActivity == null) {
            landenexLog.e("landenexLib, purchase failed, mActivity is null");
            landenexToast.show(mActivity, "landenex_need_init_correct");
            callback.onFailed(Constants.ERROR_BAD_REQUEST, Constants.ERROR_MSG_BAD_REQUEST);
            return;
        }

        if (userManager == null) {
            landenexLog.e("landenexLib purchase failed, userManager is null.");
            landenexToast.show(mActivity, "landenex_need_init_correct");
            callback.onFailed(Constants.ERROR_BAD_REQUEST, Constants.ERROR_MSG_BAD_REQUEST);
            return;
        }

        // Stored so that later purchaseSucceed or purchaseFailed calls can reach it. It replaces
        // any earlier purchase's callback.
        purchaseCallback = callback;

        Intent intent = new Intent(mActivity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.PURCHASE.ordinal());
        // The order parameters go to the activity as the raw string, without being parsed here.
        intent.putExtra("paras", paras);
        mActivity.startActivity(intent);
    }

    @Override
    public void reselectZone(Activity activity, String zoneJsonUrl) {
        if (activity == null) {
            landenexLog.e("landenexLib, reselectZone, activity is null");
            return;
        }

        if (!landenexSetting.isLoaded()) {
            landenexLog.e("landenexLib, showAgreement, landenexSetting is not loaded");
            landenexToast.show(activity, "landenex_need_init_correct");
            return;
        }

        Intent intent = new Intent(activity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.SELECT_REGION.ordinal());
        intent.putExtra("zoneJsonUrl", zoneJsonUrl);
        activity.startActivity(intent);
    }

    @Override
    public void resume() {
        landenexLog.i("landenexLib, resume");
    }

    /**
     * Runs side effects chosen by method, then forwards method and data to the game, using "{}"
     * when data is null. Nothing happens at all if no message callback is set.
     */
    public void sendMessageCallback(String method, JsonObject data) {
        if (landenexMessageCallback == null) {
            return;
        }

        switch (method) {
            case "login":
                landenexUser user = userManager.currentUser;
                // Without a current user the method returns here, so the game never receives the
                // "login" message.
                if (user != null) {
                    trackAdEvent("login", "{\"openId\":\"" + user.user_id + "\"}");
                } else {
                    landenexLog.e("landenexLib, sendMessageCallback, login, curUser is null");
                    return;
                }
                // After each login, every registered pay channel is told to start querying.
                for (Map.Entry<String, IsnsdkPayChannel> ch : IsnsdkPayChannel.channels.entrySet()) {
                    ch.getValue().startQuery();
                }
                // The play-time check runs only for real-name types strictly between TYPE_GUEST
                // and TYPE_AGE_19. The server's remainder_time is in seconds; a response of 3600
                // schedules the timeout 3,600,000 ms later, and 0 or less schedules nothing.
                if (user.real_type > RealNameInfo.TYPE_GUEST && user.real_type < RealNameInfo.TYPE_AGE_19) {
                    ServerApiImpl.startGame(mActivity.getApplicationContext(), user.access_token, user.user_id, new IServerApiCallBack() {
                        @Override
                        protected void onResponse(JsonObject data) {
                            long remainder_time = data.get("remainder_time").getAsLong();
                            if (remainder_time > 0) {
                                startGameRemain(remainder_time);
                            }
                        }
                    });
                }
                break;
            case "logout":
                user = userManager.currentUser;
                if (user != null) {
                    trackAdEvent("logout", "{\"openId\":\"" + user.user_id + "\"}");
                }
                break;
            case "exitGame":
                // The activity is finished before the game receives "exitGame".
                if (mActivity != null) {
                    mActivity.finish();
                }
                break;
            default:
                break;
        }

        String msgData = data == null ? "{}" : data.toString();
        landenexMessageCallback.onMessage(method, msgData);
    }

    @Override
    public void setLanguage(String language) {
        landenexSetting.language = language;

        if (mActivity != null) {
            landenexTools.setupLanguage(mActivity, language);
        }
    }

    @Override
    public void showAgreement(Activity activity, int apOrUserAgreement, LandenexMessageCallback messageCallback) {
        landenexLog.i("landenexLib, showAgreement," + apOrUserAgreement);
        if (activity == null) {
            landenexLog.e("landenexLib, showAgreement, activity is null");
            return;
        }

        if (!landenexSetting.isLoaded()) {
            landenexLog.e("landenexLib, showAgreement, landenexSetting is not loaded");
            landenexToast.show(activity, "landenex_need_init_correct");
            return;
        }
        landenexMessageCallback = messageCallback;

        Intent intent = new Intent(activity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.SHOW_AGREEMENT.ordinal());
        intent.putExtra("code", apOrUserAgreement);
        activity.startActivity(intent);
    }

    @Override
    public void showFloatView(boolean show) {
        landenexLog.e("landenexLib, showFloatView," + show);
    }

    @Override
    public void shut() {
        landenexLog.i("landenexLib SDK shut");

        if (userManager != null) {
            userManager.destroy();
        }
        userManager = null;

        instance = null;
    }

    /**
     * Called once the user-center activity finishes a purchase. If no purchase ever stored a
     * callback, the result is only logged.
     */
    public void purchaseFailed(int code, String message) {
        landenexLog.e("landenexLib, purchaseFailed, " + message);
        if (purchaseCallback != null) {
            purchaseCallback.onFailed(code, message);
        }
    }

    public void purchaseSucceed(String orderId) {
        landenexLog.i("landenexLib, purchaseSucceed, orderId:" + orderId);
        if (purchaseCallback != null) {
            purchaseCallback.onSuccess(orderId);
        }
    }

    /**
     * Any pending timeout is cancelled first, so only one is ever queued and each call restarts
     * the countdown. For 90 seconds the delay is 90 × 1000L = 90,000 ms. The long multiply keeps
     * large second counts from overflowing int.
     */
    public void startGameRemain(long remainSeconds) {
        if (gameRemainHandler != null) {
            gameRemainHandler.removeCallbacks(gameRemainRunnable);
        } else {
            gameRemainHandler = new Handler();
        }
        gameRemainHandler.postDelayed(gameRemainRunnable, remainSeconds * 1000L);
    }

    @Override
    public void trackAdEvent(String eventName, String eventParas) {
        mAdManager.trackAdEvent(eventName, eventParas);
    }

    @Override
    public void trackEvent(String eventParas) {
        landenexLog.d("trackEvent," + eventParas);
    }

    @Override
    public void userManage() {
        landenexLog.i("landenexLib, userManage");
        if (mActivity == null) {
            landenexLog.e("landenexLib userManage, activity is null.");
            landenexToast.show(mActivity, "landenex_need_init_correct");
            return;
        }

        if (userManager == null) {
            landenexLog.e("landenexLib userManage, userManager is null.");
            landenexToast.show(mActivity, "landenex_need_init_correct");
            return;
        }

        Intent intent = new Intent(mActivity, landenexUserCenterActivity.class);
        intent.putExtra("action", ActionType.SHOW_USER_MANAGE.ordinal());
        mActivity.startActivity(intent);
    }
}
