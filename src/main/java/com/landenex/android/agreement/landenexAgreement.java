/*
 * Gives host code static entry points to the agreement flow in two styles. The Activity-based
 * calls start landenexAgreementActivity with an action ordinal plus extras, so any result arrives
 * through the host's activity result. The Callback-based calls show landenexAgreementDialog or
 * landenexAgreementShowDialog directly over the caller's activity and forward button events into
 * the caller's Callback. Confirm paths store the user's choice with
 * landenexSetting.setAgreementConfirmed before notifying the caller.
 */
package com.landenex.android.agreement;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.Constants;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;

public class landenexAgreement {


    /**
     * Every method has an empty default, so callers override only the events they need; each
     * forwarding site checks for a null Callback and logs any exception it throws.
     */
    public interface Callback {
        default void onAgree() {
        }

        default void onClose() {
        }

        default void onDisagree() {
        }
    }


    /**
     * The result comes back under request code REQUEST_CODE_AGREEMENT, with a boolean "confirmed"
     * extra. needConfirm makes the dialog show Agree and Disagree.
     */
    public static void confirmAgreement(Activity activity) {
        Intent intent = new Intent(activity, landenexAgreementActivity.class);
        intent.putExtra("action", landenexAgreementActivity.ActionType.CONFIRM_AGREEMENT.ordinal());
        intent.putExtra("needConfirm", true);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_AGREEMENT);
    }

    /**
     * Shows the dialog with canBack false, so Agree and Disagree are its buttons and the choice is
     * saved before the callback runs.
     */
    public static void confirmAgreement(Activity activity, Callback callback) {
        landenexAgreementDialog.show(activity, false, new landenexAgreementDialog.Callback() {

            // Reported to the caller as a disagreement, but unlike onDisagree below it leaves the
            // stored setting untouched.
            @Override
            public void onClose() {
                landenexLog.i("landenexAgreement.confirmAgreement.onClose");
                try {
                    if (callback != null)
                        callback.onDisagree();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }

            @Override
            public void onAgree() {
                try {
                    // Saved before notifying, so a callback that reads landenexSetting sees the
                    // new value.
                    landenexSetting.setAgreementConfirmed(activity, true);
                    if (callback != null)
                        callback.onAgree();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }

            @Override
            public void onDisagree() {
                try {
                    landenexSetting.setAgreementConfirmed(activity, false);
                    if (callback != null)
                        callback.onDisagree();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }
        });
    }

    /**
     * Reuses the CONFIRM_AGREEMENT action with needConfirm false, giving a read-only dialog that
     * has only a back button; it is started without a request code, so no result comes back.
     */
    public static void showAgreement(Activity activity) {
        Intent intent = new Intent(activity, landenexAgreementActivity.class);
        intent.putExtra("action", landenexAgreementActivity.ActionType.CONFIRM_AGREEMENT.ordinal());
        intent.putExtra("needConfirm", false);
        activity.startActivity(intent);
    }

    /**
     * Opens a single term page through SHOW_AGREEMENT; code is passed as is to
     * landenexAgreementShowDialog.
     */
    public static void showAgreement(Activity activity, int code) {
        Intent intent = new Intent(activity, landenexAgreementActivity.class);
        intent.putExtra("action", landenexAgreementActivity.ActionType.SHOW_AGREEMENT.ordinal());
        intent.putExtra("code", code);
        activity.startActivity(intent);
    }

    public static void showAgreement(Activity activity, int code, Callback callback) {
        landenexAgreementShowDialog.show(activity, code, false, true, new landenexAgreementShowDialog.Callback() {
            @Override
            public void onClose() {
                try {
                    if (callback != null)
                        callback.onClose();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }
        });
    }

    public static void showAgreement(Activity activity, Callback callback) {
        // canBack true shows only the back button, so onClose is the one event this caller can
        // receive.
        landenexAgreementDialog.show(activity, true, new landenexAgreementDialog.Callback() {
                   @Override
                    public void onClose() {
                       try {
                           if (callback != null)
                               callback.onClose();
                       } catch (Exception e) {
                           landenexLog.exception(e);
                       }
                    }
               }
        );
    }
}
