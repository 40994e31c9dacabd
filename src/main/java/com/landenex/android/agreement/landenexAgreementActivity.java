/*
 * Hosts the agreement flow as its own activity, choosing a path in onCreate from the "action"
 * extra. The launch path loads settings behind a loading dialog and runs the region selector when
 * settings are not loaded and zone selection is allowed. It then goes straight to the next
 * activity if the agreement is already confirmed, or asks for it. The other paths show a confirm
 * or read-only dialog and finish with or without a result. Load errors, region failures and a
 * refused agreement end in exit, which sends the task to the back and finishes after a delay.
 */
package com.landenex.android.agreement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.landenex.android.regionselector.landenexRegionSelector;
import com.landenex.android.share.IsnsdkBaseActivity;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLoadingDialog;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

public class landenexAgreementActivity extends IsnsdkBaseActivity {

    /**
     * Passed between activities as its ordinal in the "action" extra, so reordering the constants
     * changes what existing callers request.
     */
    public enum ActionType {
        LAUNCH, REGION_SELECTOR, CONFIRM_AGREEMENT, SHOW_AGREEMENT
    }

    /**
     * Set once exit has scheduled its delayed finish, so repeated exit calls schedule it only
     * once.
     */
    private boolean inFinishing = false;

    /**
     * Runs once the region is settled. A stored confirmation skips the dialog; otherwise the
     * dialog is shown with canBack false, and only Agree moves on, storing the choice first, while
     * Disagree and Close both go to exit.
     */
    private void afterCheckRegion() {
        landenexLog.i("landenexAgreementActivity.afterCheckRegion");
        try {
            if (landenexSetting.isAgreementConfirmed()) {
                enterSplashActivity();
            } else {
                landenexAgreementDialog.show(this, false, new landenexAgreementDialog.Callback() {
                    @Override
                    public void onAgree() {
                        try {
                            landenexSetting.setAgreementConfirmed(landenexAgreementActivity.this, true);
                            enterSplashActivity();
                        } catch (Exception e) {
                            landenexLog.exception(e);
                        }
                    }

                    @Override
                    public void onClose() {
                        landenexLog.i("landenexAgreement.confirmAgreement.onClose");
                        exit();
                    }

                    @Override
                    public void onDisagree() {
                        exit();
                    }
                });
            }
        } catch (Exception e) {
            landenexLog.exception(e);
        }
    }

    /**
     * The dialog's canBack is the opposite of needConfirm: confirming shows Agree and Disagree,
     * otherwise only the back button. Agree and disagree both return RESULT_OK, so the caller
     * must read "confirmed" to tell them apart. Close finishes only when needConfirm is false;
     * otherwise the activity stays.
     */
    private void confirmAgreement(boolean needConfirm) {
        landenexAgreementDialog.show(this, !needConfirm, new landenexAgreementDialog.Callback() {
            @Override
            public void onAgree() {
                try {
                    landenexSetting.setAgreementConfirmed(landenexAgreementActivity.this, true);
                    Intent result = new Intent();
                    result.putExtra("confirmed", true);
                    setResult(RESULT_OK, result);
                    finish();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }

            @Override
            public void onClose() {
                landenexLog.i("landenexAgreement.confirmAgreement.onClose");
                if (!needConfirm) {
                    finish();
                }
            }

            @Override
            public void onDisagree() {
                try {
                    landenexSetting.setAgreementConfirmed(landenexAgreementActivity.this, false);
                    Intent result = new Intent();
                    result.putExtra("confirmed", false);
                    setResult(RESULT_OK, result);
                    finish();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }
        });
    }

    /**
     * The next activity's class name comes from the manifest meta-data key
     * com.landenex.android.nextActivity. If starting it fails, the error is logged and this activity
     * stays open.
     */
    private void enterSplashActivity() {
        landenexLog.i("landenexAgreementActivity.EnterSplashActivity");
        try {
            String splashActivity = landenexTools.getApplicationMetaValue(getApplicationContext(), "com.landenex.android.nextActivity");
            landenexLog.i("landenexAgreementActivity.EnterSplashActivity, startActivity:" + splashActivity);
            Intent intent = new Intent();
            intent.setClassName(this, splashActivity);
            startActivity(intent);
            finish();
            // Called right after finish with zero animations, so the switch to the next activity
            // shows no transition.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            landenexLog.e("landenexAgreementActivity.EnterSplashActivity, " + e.getLocalizedMessage());
            landenexLog.exception(e);
        }
    }

    private void exit() {
        landenexLog.i("landenexAgreementActivity.Finish");
        // Nothing to schedule when the activity is already going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (inFinishing) {
            return;
        }
        inFinishing = true;
        Handler handler = new Handler();
        // After 1000 ms, moveTaskToBack(true) sends the whole task to the background, then this
        // activity finishes.
        handler.postDelayed(() -> {
            moveTaskToBack(true);
            finish();
        }, 1000);
    }

    private void launch() {
        landenexLog.i("landenexAgreementActivity.launch");
        // The loading dialog is dismissed at the start of both loadFromJson outcomes, before any
        // toast, dialog or selector appears.
        landenexLoadingDialog loading = landenexLoadingDialog.show(this);
        landenexSetting.loadFromJson(getBaseContext(), new landenexSetting.LoadCallback() {
            @Override
            public void onError(int errorNo, String errorMsg) {
                try {
                    if (loading != null)
                        loading.dismiss();
                    // The load error message is shown as a toast before exit begins its delayed
                    // finish.
                    landenexTools.showToast(landenexAgreementActivity.this, errorMsg);
                    exit();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }

            @Override
            public void onSuccess() {
                landenexLog.i("landenexAgreementActivity.launch, loadFromJson success");
                try {
                    if (loading != null) {
                        loading.dismiss();
                    }

                    // A loaded setting goes straight to the agreement check; otherwise the region
                    // has to be chosen, which is allowed only when canSelectZone is set.
                    if (landenexSetting.isLoaded()) {
                        // 直接用json里面的region
                        afterCheckRegion();
                        return;
                    }
                    if (!landenexSetting.canSelectZone) {
                        // 不让选不叫region
                        landenexTools.showToast(landenexAgreementActivity.this, "region is empty");
                        exit();
                        return;
                    }
                } catch (Exception e) {
                    landenexLog.exception(e);
                    // On an exception the selector is not started and exit is not called, so the
                    // activity stays as it is.
                    return;
                }
                // 弹region selector
                landenexRegionSelector.execute(landenexAgreementActivity.this, new landenexRegionSelector.Callback() {
                    @Override
                    public void onFailed(String error) {
                        try {
                            landenexTools.showToast(landenexAgreementActivity.this, error);
                            exit();
                        } catch (Exception e) {
                            landenexLog.exception(e);
                        }
                    }

                    @Override
                    public void onSuccess(boolean hasChanged) {
                        afterCheckRegion();
                    }
                });
            }
        });
    }

    /**
     * Read-only view of one term page; closing it finishes this activity without setting a result.
     */
    private void showAgreement(int code) {
        landenexAgreementShowDialog.show(this, code, false, true, new landenexAgreementShowDialog.Callback() {
            @Override
            public void onClose() {
                try {
                    finish();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        landenexLog.i("landenexAgreementActivity.onCreate");

        // Get intent
        Intent intent = getIntent();
        // A missing intent means LAUNCH, and a missing extra defaults to LAUNCH's ordinal. The
        // value indexes ActionType.values(), so it must lie between 0 and 3: for example 2 selects
        // CONFIRM_AGREEMENT, while 4 would throw.
        ActionType actionType = intent == null ? ActionType.LAUNCH : ActionType.values()[intent.getIntExtra("action", ActionType.LAUNCH.ordinal())];
        switch (actionType) {
            case LAUNCH:
                launch();
                break;
            case CONFIRM_AGREEMENT:
                // A missing needConfirm defaults to true, the same value confirmAgreement in
                // landenexAgreement sends.
                confirmAgreement(intent.getBooleanExtra("needConfirm", true));
                break;
            case SHOW_AGREEMENT:
                showAgreement(intent.getIntExtra("code", 0));
                break;
        }
    }
}
