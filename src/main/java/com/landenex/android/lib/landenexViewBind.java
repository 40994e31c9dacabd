/*
 * Lets the logged-in current user bind the contact typed into et_bind, using a verification code.
 * init picks between two modes. For a bound user it shows the stored contact as read-only and
 * makes commit just go back. For an unbound user it sets a region-dependent title, hint and commit
 * label. The send-code listener is wired in both modes, and it and onCommitClick both read the
 * field through getAccount. A successful bindByCode call with the user's access token returns to
 * the previous view.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.Map;

public class landenexViewBind extends landenexViewBase {

    public landenexViewBind(Context ctx) {
        super(ctx);
    }

    @Override
    public void init(Map<String, Object> data, landenexViewRouter router) {
        super.init(data, router);
        landenexLog.i("landenexViewBind, init");
        LayoutInflater.from(getContext()).inflate(R.layout.landenex_view_bind, this);

        landenexUser user = landenexUserManager.instance.currentUser;
        // Returning early skips all field setup and listener wiring; this view stays beneath the
        // pushed login view.
        if (user == null || !user.isLogin()) {
            getRouter().pushView("login", null);
            return;
        }
        TextView tvAccount = findViewById(R.id.tv_account);
        tvAccount.setText(user.getSecretUserName());

        // Assigned in every branch below and used after them as the input hint.
        int bindHintRes;
        if (user.isBound()) {
            // Only the exact string "cn" selects the email-and-mobile strings; any other region
            // gets the no-mobile ones.
            if (landenexSetting.getRegion().equals("cn")) {
                bindHintRes = R.string.usercenter_bound_email_mobile;
            } else {
                bindHintRes = R.string.usercenter_bound_email_nomobile;
            }
            TextView tv_view_title = findViewById(R.id.view_title);
            tv_view_title.setText(bindHintRes);
            // Email takes priority, so a user with both email and phone sees the email. If neither
            // is set, the field stays editable and the code input stays visible.
            if (user.email != null && !user.email.isEmpty()) {
                TextInputEditText et_bind = findViewById(R.id.et_bind);
                et_bind.setText(user.email);
                // TYPE_NULL stops keyboard input into the shown contact.
                et_bind.setInputType(InputType.TYPE_NULL);

                View et_verify_code = findViewById(R.id.et_verify_code);
                // INVISIBLE hides the code input but keeps its space in the layout, unlike GONE.
                et_verify_code.setVisibility(View.INVISIBLE);
            } else if (user.phone != null && !user.phone.isEmpty()) {
                TextInputEditText et_bind = findViewById(R.id.et_bind);
                et_bind.setText(user.phone);
                et_bind.setInputType(InputType.TYPE_NULL);

                View et_verify_code = findViewById(R.id.et_verify_code);
                et_verify_code.setVisibility(View.INVISIBLE);
            }
            MaterialButton btn_commit = findViewById(R.id.btn_commit);
            btn_commit.setText(R.string.ok);
        } else {
            if (landenexSetting.getRegion().equals("cn")) {
                bindHintRes = R.string.input_reg_account_hint;
            } else {
                bindHintRes = R.string.input_reg_account_nomobile_hint;
            }
            TextView tv_view_title = findViewById(R.id.view_title);
            int bindTitleRes;
            if (landenexSetting.getRegion().equals("cn")) {
                bindTitleRes = R.string.usercenter_bind_email_mobile;
            } else {
                bindTitleRes = R.string.usercenter_bind_email_nomobile;
            }
            tv_view_title.setText(bindTitleRes);


            MaterialButton btn_commit = findViewById(R.id.btn_commit);
            btn_commit.setText(R.string.commit);
        }
        TextInputEditText et_bind = findViewById(R.id.et_bind);
        et_bind.setHint(getResources().getString(bindHintRes));

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_commit).setOnClickListener(this::onCommitClick);
        VerificationCodeInputView verificationCodeInput = findViewById(R.id.et_verify_code);
        // Returns false without a request when the field is empty, and true once getVerifyCode has
        // been called, before its result arrives.
        verificationCodeInput.setOnSendCodeListener(() -> {
            String account = getAccount();
            if (account.isEmpty()) {
                landenexToast.show(getContext(),
                        landenexSetting.getRegion().equals("cn") ?
                                getContext().getString(R.string.input_reg_account_hint) :
                                getContext().getString(R.string.input_reg_account_nomobile_hint));
                return false;
            }
            ServerApiImpl.getVerifyCode(getContext(), account, "bind", new IServerApiCallBack() {
                @Override
                protected void onResponse(JsonObject data) {
                    landenexLog.i("landenexViewBind, get verify code succeed");
                    landenexToast.show(getContext(), getContext().getString(R.string.send_code_succeed));
                }
                @Override
                protected void onError(int errorCode, String errorReason) {
                    landenexLog.e("landenexViewBind, get verify code failed, errorCode:" + errorCode + ", errorMsg:" + errorReason);
                    landenexToast.show(getContext(), errorReason);
                }
            });
            return true;
        });
    }

    private String getAccount() {
        String account = "";
        TextInputEditText et_bind = findViewById(R.id.et_bind);
        // A missing view or null text gives an empty string. The text is not trimmed, so spaces
        // count as input.
        if (et_bind != null && et_bind.getText() != null) {
            account = et_bind.getText().toString();
        }
        return account;
    }

    private void onBackClick(View v) {
        landenexLog.i("landenexViewBind, onBackClick");
        getRouter().backView(null);
    }

    private void onCommitClick(View v) {
        landenexLog.i("landenexViewBind, onCommitClick");
        Context ctx = getContext();
        landenexUser user = landenexUserManager.instance.currentUser;
        // For a bound user, commit only goes back, which matches the OK label set in init; no
        // field is checked.
        if (user.isBound()) {
            getRouter().backView(null);
            return;
        }
        String account = getAccount();
        String verifyCode = "";
        VerificationCodeInputView verificationCodeInput = findViewById(R.id.et_verify_code);
        verifyCode = verificationCodeInput.getVerificationCode();
        // The account is checked before the code, so when both are empty only the account prompt
        // appears.
        if (account.isEmpty()) {
            landenexToast.show(ctx,
                    landenexSetting.getRegion().equals("cn") ?
                            getContext().getString(R.string.input_reg_account_hint) :
                            getContext().getString(R.string.input_reg_account_nomobile_hint));
            return;
        }
        if (verifyCode.isEmpty()) {
            landenexToast.show(ctx, getContext().getString(R.string.input_verify_code_hint));
            return;
        }
        // After a successful bind, no field of the stored user is updated here.
        ServerApiImpl.bindByCode(ctx, user.access_token, account, verifyCode, new IServerApiCallBack() {
            @Override
            protected void onResponse(JsonObject data) {
                landenexLog.i("landenexViewBind, bind succeed");
                landenexToast.show(ctx, getContext().getString(R.string.usercenter_bind_success));
                getRouter().backView(null);
            }
            @Override
            protected void onError(int errorCode, String errorReason) {
                landenexLog.e("landenexViewBind, bind failed, errorCode:" + errorCode + ", errorMsg:" + errorReason);
                landenexToast.show(ctx, errorReason);
            }
        });
    }

}
