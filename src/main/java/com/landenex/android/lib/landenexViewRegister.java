/*
 * Collects an account, password, confirmation and verification code, and registers the account
 * through ServerApiImpl.signup. init inflates the layout, sets the account hint by region, and
 * wires the back, register and send-code actions. The send-code listener requests a code for the
 * account currently typed. onRegisterClick checks the three text fields before submitting. On
 * success the router backs up one view and hands the account back under "account", where the
 * previous view's onRouterBack receives it.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.HashMap;
import java.util.Map;

public class landenexViewRegister extends landenexViewBase {

    public landenexViewRegister(Context context) {
        super(context);
    }

    /**
     * Returns the account text, or an empty string when the field or its text is null. Both
     * onRegisterClick and the send-code listener rely on this to test emptiness.
     */
    private String getAccount(){
        TextInputEditText accountEditText = findViewById(R.id.et_account);
        if(accountEditText!=null && accountEditText.getText() != null){
            return accountEditText.getText().toString();
        }
        return "";
    }
    /**
     * Password text, with the same empty-string fallback as getAccount.
     */
    private String getPassword(){
        TextInputEditText passwordEditText = findViewById(R.id.et_password);
        if(passwordEditText!=null && passwordEditText.getText() != null){
            return passwordEditText.getText().toString();
        }
        return "";
    }
    /**
     * Confirmation text, with the same empty-string fallback.
     */
    private String getConfirmPassword(){
        TextInputEditText passwordConfirmEditText = findViewById(R.id.et_confirm_password);
        if(passwordConfirmEditText!=null && passwordConfirmEditText.getText() != null){
            return passwordConfirmEditText.getText().toString();
        }
        return "";
    }


    private void onBackClick(View view){
        landenexLog.i("landenexViewRegister, onBackClick");
        getRouter().backView(null);
    }

    /**
     * Checks the account, password and confirmation in that order and stops at the first empty
     * one, so only one toast appears. The verification code is passed on exactly as read.
     */
    private void onRegisterClick(View view){
        landenexLog.i("landenexViewRegister, onRegisterClick");
        Context context = getContext();
        String account = getAccount();
        String password = getPassword();
        String passwordConfirm = getConfirmPassword();
        // This lookup requires init to have inflated a layout containing et_verify_code.
        VerificationCodeInputView verifyCodeEditText = findViewById(R.id.et_verify_code);
        String verifyCode = verifyCodeEditText.getVerificationCode();
        if(account.isEmpty()){
            // Region "cn" selects the input_reg_account_hint message and every other region
            // selects input_reg_account_nomobile_hint. This matches the hint init puts on the
            // field.
            landenexToast.show(context, landenexSetting.getRegion().equals("cn")?"input_reg_account_hint":"input_reg_account_nomobile_hint");
            return;
        }
        if(password.isEmpty()){
            landenexToast.show(context, "input_password_hint");
            return;
        }
        if(passwordConfirm.isEmpty()){
            landenexToast.show(context, "input_password_hint");
            return;
        }

        ServerApiImpl.signup(context, account, verifyCode, password, passwordConfirm,  new IServerApiCallBack() {
            @Override
            protected void onResponse(JsonObject object) {
                landenexLog.i("landenexViewRegister, register succeed");
                // The registered account goes back to the previous view under "account". The toast
                // uses the captured context and is shown after backView has already switched the
                // dialog content.
                Map<String, Object> params = new HashMap<>();
                params.put("account", account);
                getRouter().backView(params);
                landenexToast.show(context, "register_succeed");
            }
            @Override
            protected void onError(int errorCode, String errorMsg) {
                landenexLog.e("landenexViewRegister, register failed, errorCode:"+errorCode+", errorMsg:"+errorMsg);
                landenexToast.show(context, errorMsg);
            }
        });
    }


    @Override
    public void init(Map<String, Object> params, landenexViewRouter router){
        super.init(params, router);
        landenexLog.i("landenexViewRegister, init");
        //layout
        inflate(getContext(), R.layout.landenex_view_register, this);

        //account hint
        TextInputEditText accountEditText = findViewById(R.id.et_account);
        // Uses the same region rule as the empty-account toasts: "cn" selects
        // input_reg_account_hint, and anything else selects the nomobile variant.
        accountEditText.setHint(getResources().getString(landenexSetting.getRegion().equals("cn")?R.string.input_reg_account_hint:R.string.input_reg_account_nomobile_hint));

        //onclick
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_register).setOnClickListener(this::onRegisterClick);
        VerificationCodeInputView verifyCodeEditText = findViewById(R.id.et_verify_code);
        // The listener returns false without sending a request when the account is empty. It
        // returns true as soon as the request is issued, before any answer, so a failure surfaces
        // only through the error toast.
        verifyCodeEditText.setOnSendCodeListener(() -> {
            String account = getAccount();
            if(account.isEmpty()){
                landenexToast.show(getContext(), landenexSetting.getRegion().equals("cn")?"input_reg_account_hint":"input_reg_account_nomobile_hint");
                return false;
            }

            // The third argument separates this request from the reset screen's, which passes
            // "resetPswd".
            ServerApiImpl.getVerifyCode(getContext(), account, "signup", new IServerApiCallBack() {
                @Override
                protected void onError(int errorCode, String errorMsg) {
                    landenexLog.e("landenexViewRegister, get verify code failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    landenexToast.show(getContext(), errorMsg);
                }

                @Override
                protected void onResponse(JsonObject object) {
                    landenexLog.i("landenexViewRegister, get verify code succeed");
                    landenexToast.show(getContext(), "send_code_succeed");
                }
            });
            return true;
        });
    }
}
