/*
 * Resets a password using an account, a verification code and a new password entered twice. init
 * reads the optional "userId", "account" and "readonly" parameters. A userId that matches a stored
 * user fills the field with that user's getSecretUserName() and keeps the user in curUser, while a
 * plain account string is only copied into the field. getAccount prefers curUser's getUserName()
 * over the field text, and any edit to the field clears curUser, so both the code request and the
 * reset then use the typed account. On success the router backs up one view, passing back "userId"
 * or "account" according to which source was in use.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.HashMap;
import java.util.Map;

public class landenexViewResetPassword extends landenexViewBase {

    /**
     * Set in init only when the userId parameter resolves to a stored user. While it is non-null,
     * getAccount ignores the displayed text, and the first edit to the account field resets it to
     * null.
     */
    landenexUser curUser;

    public landenexViewResetPassword(Context context) {
        super(context);
    }

    /**
     * Example: opened with the userId of a stored user, the field shows getSecretUserName() but
     * this method returns getUserName(). Once the user types one character, curUser is null and
     * the field text is returned.
     */
    private String getAccount(){
        if(curUser != null){
            return curUser.getUserName();
        }
        TextInputEditText accountEditText = findViewById(R.id.et_account);
        if(accountEditText!=null && accountEditText.getText() != null){
            return accountEditText.getText().toString();
        }
        return "";
    }
    private String getPassword(){
        TextInputEditText passwordEditText = findViewById(R.id.et_password);
        if(passwordEditText!=null && passwordEditText.getText() != null){
            return passwordEditText.getText().toString();
        }
        return "";
    }
    private String getConfirmPassword(){
        TextInputEditText passwordConfirmEditText = findViewById(R.id.et_confirm_password);
        if(passwordConfirmEditText!=null && passwordConfirmEditText.getText() != null){
            return passwordConfirmEditText.getText().toString();
        }
        return "";
    }


    private void onBackClick(View view){
        landenexLog.i("landenexViewResetPassword, onBackClick");
        getRouter().backView(null);
    }

    /**
     * Checks run in order: account, password, confirmation, then equality, and each stops at its
     * first failure. For example, "abc" and "abd" pass the empty checks and stop with the mismatch
     * toast.
     */
    private void onResetClick(View view){
        landenexLog.i("landenexViewResetPassword, onResetClick");
        Context context = getContext();
        String account = getAccount();
        String password = getPassword();
        String passwordConfirm = getConfirmPassword();
        VerificationCodeInputView verifyCodeEditText = findViewById(R.id.et_verify_code);
        String verifyCode = verifyCodeEditText.getVerificationCode();
        if(account.isEmpty()){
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
        if(!password.equals(passwordConfirm)){
            landenexToast.show(context, "two_password_is_not_match");
            return;
        }

        ServerApiImpl.resetPassword(context, account, verifyCode, password, passwordConfirm,  new IServerApiCallBack() {
            @Override
            protected void onError(int errorCode, String errorMsg) {
                landenexLog.e("landenexViewRegister, reset password failed, errorCode:"+errorCode+", errorMsg:"+errorMsg);
                landenexToast.show(context, errorMsg);
            }

            @Override
            protected void onResponse(JsonObject object) {
                landenexLog.i("landenexViewResetPassword, reset password succeed");
                landenexToast.show(context, "reset_password_succeed");
                // The result key follows curUser as it is when the response arrives. A still-set
                // user yields "userId"; otherwise the account string that was sent is returned
                // under "account".
                Map<String, Object> params = new HashMap<>();
                if(curUser != null){
                    params.put("userId", curUser.user_id);
                }else {
                    params.put("account", account);
                }
                getRouter().backView(params);
            }
        });
    }


    @Override
    public void init(Map<String, Object> params, landenexViewRouter router){
        super.init(params, router);
        landenexLog.i("landenexViewResetPassword, init");
        //layout
        inflate(getContext(), R.layout.landenex_view_reset_password, this);

        //account
        String userId = "";
        // Absent parameters keep these defaults. Present values are cast to String, String and
        // boolean, so a value of another type throws ClassCastException.
        String accountStr = "";
        boolean accountReadonly = false;
        if (params != null) {
            Object userIdValue = params.get("userId");
            Object accountValue = params.get("account");
            Object readonlyValue = params.get("readonly");
            if (userIdValue != null) {
                userId = (String) userIdValue;
            }
            if (accountValue != null) {
                accountStr = (String) accountValue;
            }
            if (readonlyValue != null) {
                accountReadonly = (boolean) readonlyValue;
            }
        }
        TextInputEditText accountEditText = findViewById(R.id.et_account);
        // A non-empty userId takes precedence and the account parameter is then ignored, even when
        // getUser finds no user and the field stays empty.
        if (!userId.isEmpty()) {
            curUser = landenexUserManager.instance.getUser(userId);
            if (curUser != null) {
                // setText runs before the watcher is attached, so filling in the name does not
                // clear curUser. Attaching the watcher first would drop curUser at once.
                accountEditText.setText(curUser.getSecretUserName());
                accountEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only the first edit has an effect. After it, curUser stays null and
                        // getAccount reads the field.
                        if (curUser != null) {
                            curUser = null;
                        }
                    }
                });
            }
        } else if (!accountStr.isEmpty()) {
            accountEditText.setText(accountStr);
        }
        if (accountReadonly) {
            // Applies TYPE_NULL whichever way the field was filled, including when it was left
            // empty.
            accountEditText.setInputType(InputType.TYPE_NULL);
        }

        //account hint
        TextInputLayout accountEditTextFrame = findViewById(R.id.et_account_frame);
        // The hint is set on the TextInputLayout frame using the region rule: "cn" selects
        // input_reg_account_hint, and other regions select the nomobile variant.
        accountEditTextFrame.setHint(getResources().getString(landenexSetting.getRegion().equals("cn")?R.string.input_reg_account_hint:R.string.input_reg_account_nomobile_hint));

        //onclick
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_reset).setOnClickListener(this::onResetClick);
        VerificationCodeInputView verifyCodeEditText = findViewById(R.id.et_verify_code);
        // Goes through getAccount, so for a preselected user the code request uses getUserName()
        // rather than the displayed text. It returns false without a request when the account is
        // empty, and true once the request is issued.
        verifyCodeEditText.setOnSendCodeListener(() -> {
            String account = getAccount();
            if(account.isEmpty()){
                landenexToast.show(getContext(), landenexSetting.getRegion().equals("cn")?"input_reg_account_hint":"input_reg_account_nomobile_hint");
                return false;
            }

            // The third argument separates this request from the register screen's, which passes
            // "signup".
            ServerApiImpl.getVerifyCode(getContext(), account, "resetPswd", new IServerApiCallBack() {
                @Override
                protected void onError(int errorCode, String errorMsg) {
                    landenexLog.e("landenexViewResetPassword, get verify code failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    landenexToast.show(getContext(), errorMsg);
                }

                @Override
                protected void onResponse(JsonObject object) {
                    landenexLog.i("landenexViewResetPassword, get verify code succeed");
                    landenexToast.show(getContext(), "send_code_succeed");
                }
            });
            return true;
        });
    }
}
