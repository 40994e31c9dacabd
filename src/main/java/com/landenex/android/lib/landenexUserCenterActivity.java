/*
 * Runs one user-center flow per launch, chosen by the "action" intent extra (an ActionType
 * ordinal), and reports its outcome to landenexLib.instance before or right after finishing. Init,
 * region selection, agreements, exit and timeout prompts send named events through
 * sendMessageCallback, and purchases go through purchaseFailed or purchaseSucceed. The login,
 * user-manage and anti flows open landenexUserCenterDialog with a new landenexViewRouter and
 * finish when that dialog is destroyed. onLoginSucceed and onLogout are public entry points for
 * the dialog's views. The realName branch of onLoginSucceed uses mRouter, which only
 * showUserCenterDialog sets, so it depends on one of those dialog flows having started first.
 */
package com.landenex.android.lib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.landenex.android.agreement.landenexAgreement;
import com.landenex.android.regionselector.landenexRegionSelector;
import com.landenex.android.share.Constants.RealNameInfo;
import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.IsnsdkBaseActivity;
import com.landenex.android.share.IsnsdkLib;
import com.landenex.android.share.IsnsdkPayChannel;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.MessageBoxCallback;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLoadingDialog;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts one user-center flow, picked by the "action" extra, and finishes itself when that flow
 * reports its result to landenexLib.
 */
public class landenexUserCenterActivity extends IsnsdkBaseActivity {
    /**
     * Router of the dialog shown last; showUserCenterDialog replaces it on each call, and
     * onLoginSucceed pushes the realName view through it.
     */
    private landenexViewRouter mRouter;

    /**
     * Callers pass these by ordinal in the "action" extra, so reordering or inserting constants
     * changes what existing intents mean; an ordinal outside 0..9 makes values()[...] throw.
     */
    public enum ActionType {
        INIT,
        SELECT_REGION,
        CONFIRM_AGREEMENT,
        SHOW_AGREEMENT,
        EXIT_GAME,
        GAME_REMAIN_TIMEOUT,
        SHOW_LOGIN,
        SHOW_USER_MANAGE,
        SHOW_ANTI,
        PURCHASE,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The fragment manager recreates a shown dialog through its no-argument constructor, so it
        // returns without its router or pending action; removing it with commitNow clears it
        // before any new dialog is added.
        if (savedInstanceState != null) {
            landenexLog.i("landenexUserCenterActivity.onCreate, restoring from savedState");
            landenexUserCenterDialog dialog = (landenexUserCenterDialog) getSupportFragmentManager().findFragmentByTag(landenexUserCenterDialog.TAG);
            if (dialog != null) {
                getSupportFragmentManager().beginTransaction().remove(dialog).commitNow();
            }
            landenexLib lib = landenexLib.instance;
            // A restored activity whose SDK side is missing or not ready has nowhere to send
            // results, so it finishes without running any flow.
            if (lib == null || !lib.isMessageCallbackReady()) {
                landenexLog.w("landenexUserCenterActivity.onCreate, SDK not ready (process restored), finishing");
                finish();
                return;
            }
        }

        // INIT is used both when there is no intent and when the extra is absent, since the
        // default passed to getIntExtra is INIT's ordinal, 0.
        ActionType actionType = ActionType.INIT;
        Intent intent = getIntent();
        if (intent != null) {
            actionType = ActionType.values()[intent.getIntExtra("action", actionType.ordinal())];
        }
        landenexLog.i("landenexUserCenterActivity.onCreate, actionType: " + actionType.name());

        switch (actionType) {
            case INIT: {
                init();
                break;
            }
            case SELECT_REGION: {
                selectRegion();
                break;
            }
            case CONFIRM_AGREEMENT: {
                confirmAgreement();
                break;
            }
            case SHOW_AGREEMENT: {
                // Absent "code" reads as 0. PURCHASE below likewise reads "paras", which is null
                // when absent.
                int code = intent.getIntExtra("code", 0);
                showAgreement(code);
                break;
            }
            case EXIT_GAME: {
                exitGame();
                break;
            }
            case GAME_REMAIN_TIMEOUT: {
                gameRemainTimeout();
                break;
            }
            case SHOW_LOGIN: {
                login();
                break;
            }
            case SHOW_USER_MANAGE: {
                showUserManage();
                break;
            }
            case SHOW_ANTI: {
                showAnti();
                break;
            }
            case PURCHASE: {
                String paras = intent.getStringExtra("paras");
                purchase(paras);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every registered auth channel receives each result, whatever the requestCode.
        for (Map.Entry<String, IsnsdkAuthChannel> entry : IsnsdkAuthChannel.channels.entrySet()) {
            entry.getValue().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Shows a loading dialog while the settings JSON loads, then ends in exactly one of
     * onInitSucceed or onInitFailed, both of which finish the activity.
     */
    private void init() {
        landenexLoadingDialog loading = landenexLoadingDialog.show(this);
        landenexSetting.loadFromJson(getApplicationContext(), new landenexSetting.LoadCallback() {
            @Override
            public void onSuccess() {
                if (loading != null) {
                    loading.dismiss();
                }
                // An empty region is resolved by the selector only when canSelectZone allows it;
                // otherwise init fails with "region is empty" and the message is shown twice
                // (showToast here, then again in onInitFailed).
                if (TextUtils.isEmpty(landenexSetting.getRegion())) {
                    if (landenexSetting.canSelectZone) {
                        landenexRegionSelector.execute(landenexUserCenterActivity.this, new landenexRegionSelector.Callback() {
                            @Override
                            public void onSuccess(boolean reselected) {
                                landenexLog.i("landenexUserCenterActivity.init, select region succeed");
                                landenexUserCenterActivity.this.onInitSucceed();
                            }

                            @Override
                            public void onFailed(String message) {
                                landenexLog.e("landenexUserCenterActivity.init, select region failed," + message);
                                landenexUserCenterActivity.this.onInitFailed(message);
                            }
                        });
                    } else {
                        landenexTools.showToast(landenexUserCenterActivity.this, "region is empty");
                        landenexUserCenterActivity.this.onInitFailed("region is empty");
                    }
                } else {
                    landenexLog.i("landenexUserCenterActivity.init, load region succeed");
                    onInitSucceed();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (loading != null) {
                    loading.dismiss();
                }
                landenexLog.e("landenexUserCenterActivity.init, load zone json failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                landenexUserCenterActivity.this.onInitFailed(errorMsg);
            }
        });
    }

    private void selectRegion() {
        // Both outcomes send "reselectZone" and finish. Success carries code 1000 with the current
        // settings, failure carries code -1, the message and an empty data object.
        landenexRegionSelector.execute(this, new landenexRegionSelector.Callback() {
            @Override
            public void onSuccess(boolean reselected) {
                landenexLog.i("landenexUserCenterActivity.selectRegion, select region succeed");
                // The user reset runs before the event is sent, so it has already happened when
                // the "reselectZone" listener runs.
                if (reselected) {
                    landenexUserManager userManager = landenexUserManager.instance;
                    if (userManager != null) {
                        userManager.resetCurrentUser();
                    }
                }
                if (landenexLib.instance != null) {
                    JsonObject data = new JsonObject();
                    data.addProperty("region", landenexSetting.getRegion());
                    data.addProperty("appId", landenexSetting.appId);
                    data.addProperty("sdkUrl", landenexSetting.baseUrl);
                    data.addProperty("gameUrl", landenexSetting.gameUrl);
                    data.addProperty("canSelectZone", landenexSetting.canSelectZone);
                    data.addProperty("reselected", reselected);

                    JsonObject json = new JsonObject();
                    json.addProperty("code", 1000);
                    json.add("data", data);

                    landenexLib.instance.sendMessageCallback("reselectZone", json);
                }
                finish();
            }

            @Override
            public void onFailed(String message) {
                landenexTools.showToast(landenexUserCenterActivity.this, message);
                if (landenexLib.instance != null) {
                    JsonObject data = new JsonObject();

                    JsonObject json = new JsonObject();
                    json.addProperty("code", -1);
                    json.addProperty("msg", message);
                    json.add("data", data);

                    landenexLib.instance.sendMessageCallback("reselectZone", json);
                }
                finish();
            }
        });
    }

    private void confirmAgreement() {
        // Sends "agreeAgreement" or "disagreeAgreement" with no payload, then finishes in either
        // case.
        landenexAgreement.confirmAgreement(landenexUserCenterActivity.this, new landenexAgreement.Callback() {
            @Override
            public void onAgree() {
                landenexLib lib = landenexLib.instance;
                if (lib != null) {
                    lib.sendMessageCallback("agreeAgreement", null);
                }
                finish();
            }

            @Override
            public void onDisagree() {
                landenexLib lib = landenexLib.instance;
                if (lib != null) {
                    lib.sendMessageCallback("disagreeAgreement", null);
                }
                finish();
            }
        });
    }

    private void showAgreement(int code) {
        // Only closes the activity; no event is sent for a shown agreement.
        landenexAgreement.showAgreement(landenexUserCenterActivity.this, code, new landenexAgreement.Callback() {
            @Override
            public void onClose() {
                finish();
            }
        });
    }

    private void exitGame() {
        // Both buttons finish the activity; only confirm sends "exitGame". finish() is called
        // before the event is sent.
        landenexMessageBox.confirm(landenexUserCenterActivity.this, null, landenexResourceTools.getString(landenexUserCenterActivity.this, "landenex_exit_game_message"), new MessageBoxCallback() {
            @Override
            public void confirm() {
                finish();
                landenexLib lib = landenexLib.instance;
                if (lib != null) {
                    lib.sendMessageCallback("exitGame", null);
                }
            }

            @Override
            public void cancel() {
                finish();
            }
        });
    }

    private void gameRemainTimeout() {
        // The alert text is real_name_msg_prefix followed by children_limit_time. Its OK button
        // finishes and then sends "logout".
        landenexMessageBox.alert(landenexUserCenterActivity.this, null, landenexUserCenterActivity.this.getString(R.string.real_name_msg_prefix) + landenexUserCenterActivity.this.getString(R.string.children_limit_time), () -> {
            finish();
            landenexLib lib = landenexLib.instance;
            if (lib != null) {
                lib.sendMessageCallback("logout", null);
            }
        });
    }

    private void login() {
        showUserCenterDialog(landenexUserCenterDialog.PendingAction.SHOW_LOGIN);
    }

    private void showUserManage() {
        showUserCenterDialog(landenexUserCenterDialog.PendingAction.SHOW_USER_MANAGE);
    }

    private void showAnti() {
        showUserCenterDialog(landenexUserCenterDialog.PendingAction.SHOW_ANTI);
    }

    /**
     * Closing the dialog by any path ends the activity through the destroy listener. The
     * isFinishing check covers the case where the activity finished first (as in onLoginSucceed),
     * since its teardown also destroys the dialog. show() only commits a transaction, so the
     * listener set right after it is in place before the dialog can be destroyed.
     */
    private void showUserCenterDialog(landenexUserCenterDialog.PendingAction action) {
        mRouter = new landenexViewRouter();
        landenexUserCenterDialog dialog = landenexUserCenterDialog.newInstance(action, mRouter);
        dialog.show(getSupportFragmentManager(), landenexUserCenterDialog.TAG);
        dialog.setOnDestroyListener(() -> {
            if (!isFinishing()) {
                finish();
            }
        });
    }

    /**
     * A user with can_login set is reported as "login" (code 1000, user JSON) and the activity
     * finishes. Otherwise an alert explains why, and the activity stays open.
     * landenexUserManager.instance is assumed non-null here.
     */
    public void onLoginSucceed() {
        landenexUser user = landenexUserManager.instance.currentUser;
        // Returns with only a toast and does not finish, so the dialog stays open.
        if (user == null) {
            landenexToast.show(landenexUserCenterActivity.this, "current user is null");
            return;
        }

        if (user.can_login) {
            landenexToast.show(landenexUserCenterActivity.this, "usercenter_login_success");
            if (landenexLib.instance != null) {
                JsonObject json = new JsonObject();
                json.addProperty("code", 1000);
                json.addProperty("msg", "success");
                json.add("data", user.toJson());
                landenexLib.instance.sendMessageCallback("login", json);
            }
            finish();
            return;
        }

        String title;
        String message;
        MessageBoxCallback onOK;
        // A real_name_state other than STATE_NO_NEED opens the realName view with source "login".
        // STATE_NO_NEED shows anti_message, or the in-progress text when anti_message is empty.
        if (user.real_name_state != RealNameInfo.STATE_NO_NEED) {
            message = getString(R.string.real_name_need_tips);
            title = getString(R.string.real_name_need_confirm);
            // Runs after the alert's OK and pushes onto the router from showUserCenterDialog,
            // keeping the user inside the same dialog.
            onOK = () -> {
                Map<String, Object> extra = new HashMap<>();
                extra.put("source", "login");
                mRouter.pushView("realName", extra);
            };
        } else {
            if (user.anti_message == null || user.anti_message.isEmpty())
                message = getString(R.string.real_name_msg_prefix) + getString(R.string.real_name_in_progress);
            else
                message = getString(R.string.real_name_msg_prefix) + user.anti_message;

            title = getString(R.string.tips);
            // Empty callback: the alert closes and the user stays on the current view.
            onOK = () -> {
            };
        }

        landenexMessageBox.alert(this, title, message, onOK);
    }

    /**
     * Only sends the event; the activity and dialog stay open.
     */
    public void onLogout() {
        if (landenexLib.instance != null) {
            landenexLib.instance.sendMessageCallback("logout", null);
        }
    }

    private void purchase(final String paras) {
        // With exactly one channel the selector is skipped and paras go through unchanged with no
        // currency. With zero or several channels the selection dialog is shown.
        Map<String, IsnsdkPayChannel> channels = IsnsdkPayChannel.channels;
        if (channels.size() == 1) {
            IsnsdkPayChannel channel = channels.values().iterator().next();
            startPurchase(channel, paras);
            return;
        }

        landenexSelectPayChannelDialog.showDialog(this, new landenexSelectPayChannelDialog.Callback() {
            @Override
            public void onCancel() {
                // Cancelling reports code -1 with "cancel_pay" after finishing.
                finish();
                if (landenexLib.instance != null) {
                    landenexLib.instance.purchaseFailed(-1, "cancel_pay");
                }
            }

            @Override
            public void onSelected(IsnsdkPayChannel channel, String currency) {
                // Re-serializes paras with the chosen currency added when one is given; for
                // example {"productId":"a"} with "USD" becomes {"productId":"a","currency":"USD"},
                // while a null or empty currency leaves the fields as they were.
                JsonObject obj = landenexGsonUtil.fromJson(paras, JsonObject.class);
                if (currency != null && !currency.isEmpty()) {
                    obj.addProperty("currency", currency);
                }

                startPurchase(channel, obj.toString());
            }
        });
    }

    /**
     * Channel callbacks are moved onto the UI thread before the loading dialog and toasts are
     * touched. finish() runs before the result is forwarded to landenexLib.
     */
    private void startPurchase(IsnsdkPayChannel channel, String paras) {
        // Kept in a local so each callback can close the same loading dialog it opened; both paths
        // dismiss it before finish().
        landenexLoadingDialog loading = landenexLoadingDialog.show(this);
        channel.purchase(this, paras, new IPurchaseCallback() {
            @Override
            public void onFailed(int code, String message) {
                landenexUserCenterActivity.this.runOnUiThread(() -> {
                    if (loading != null) {
                        loading.dismiss();
                    }
                    // Shows pay_failed as the title and the channel's message as detail, then
                    // forwards the same code and message.
                    landenexToast.show2(landenexUserCenterActivity.this, landenexUserCenterActivity.this.getString(R.string.pay_failed), message);
                    finish();

                    if (landenexLib.instance != null) {
                        landenexLib.instance.purchaseFailed(code, message);
                    }
                });
            }

            @Override
            public void onSuccess(String result) {
                landenexUserCenterActivity.this.runOnUiThread(() -> {
                    if (loading != null) {
                        loading.dismiss();
                    }
                    landenexToast.show(landenexUserCenterActivity.this, landenexUserCenterActivity.this.getString(R.string.pay_success));
                    finish();

                    if (landenexLib.instance != null) {
                        landenexLib.instance.purchaseSucceed(result);
                    }
                });
            }
        });
    }

    /**
     * Sends the payload built by IsnsdkLib.genInitResult, and finishes even when
     * landenexLib.instance is null.
     */
    private void onInitSucceed() {
        if (landenexLib.instance != null) {
            JsonObject initResult = IsnsdkLib.genInitResult();
            landenexLib.instance.sendMessageCallback("init", initResult);
        }
        finish();
    }

    private void onInitFailed(String message) {
        landenexTools.showToast(landenexUserCenterActivity.this, message);
        if (landenexLib.instance != null) {
            // Same shape as the reselectZone failure: code -1, msg, and an empty data object.
            JsonObject initResult = new JsonObject();
            initResult.addProperty("code", -1);
            initResult.addProperty("msg", message);

            JsonObject data = new JsonObject();
            initResult.add("data", data);
            landenexLib.instance.sendMessageCallback("init", initResult);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only logs. Results are sent from the flows themselves, so closing the activity any other
        // way sends no event.
        super.onDestroy();
        landenexLog.i("landenexUserCenterActivity.onDestroy");
    }
}
