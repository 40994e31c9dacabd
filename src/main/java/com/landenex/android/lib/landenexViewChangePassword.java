/*
 * Changes the current user's password. init requires a logged-in user and hides the
 * forgot-password link when the user has neither email nor phone. onCommitClick reads three
 * password fields, validates them locally, and sends the old and new passwords with the user's
 * access token. A forgot-password click replaces this view with the reset view for the same user
 * id.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.HashMap;
import java.util.Map;

public class landenexViewChangePassword extends landenexViewBase {

    public landenexViewChangePassword(Context ctx) {
        super(ctx);
    }

    @Override
    public void init(Map<String, Object> data, landenexViewRouter router) {
        super.init(data, router);
        landenexLog.i("landenexViewChangePassword, init");
        LayoutInflater.from(getContext()).inflate(R.layout.landenex_view_change_password, this);

        landenexUser user = landenexUserManager.instance.currentUser;
        // With no logged-in user, the login view is pushed and no click handlers are attached.
        if (user == null || !user.isLogin()) {
            getRouter().pushView("login", null);
            return;
        }
        TextView tvAccount = findViewById(R.id.tv_account);
        tvAccount.setText(user.getSecretUserName());

        // The link stays visible if either email or phone is non-empty.
        if (user.email == null || user.email.isEmpty()) {
            if (user.phone == null || user.phone.isEmpty()) {
                findViewById(R.id.tv_forgot_password).setVisibility(View.GONE);
            }
        }

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.tv_forgot_password).setOnClickListener((this::onForgotPasswordClick));
        findViewById(R.id.btn_commit).setOnClickListener(this::onCommitClick);
    }

    private void onBackClick(View v) {
        landenexLog.i("landenexViewChangePassword, onBackClick");
        getRouter().backView(null);
    }

    private void onForgotPasswordClick(View v) {
        landenexLog.i("landenexViewChangePassword, onResetClick");
        Map<String, Object> data = new HashMap<>();
        // currentUser is read at click time, not captured in init.
        data.put("userId", landenexUserManager.instance.currentUser.user_id);
        data.put("readonly", true);
        getRouter().replaceView("resetPswd", data);
    }

    private void onCommitClick(View v) {
        landenexLog.i("landenexViewChangePassword, onCommitClick");
        Context ctx = getContext();
        // Each field defaults to an empty string when its view or text is null, so a missing field
        // fails the emptiness checks below.
        String oldPassword = "";
        TextInputEditText et_old_password = findViewById(R.id.et_old_password);
        if (et_old_password != null && et_old_password.getText() != null) {
            oldPassword = et_old_password.getText().toString();
        }
        String newPassword = "";
        TextInputEditText et_new_password = findViewById(R.id.et_new_password);
        if (et_new_password != null && et_new_password.getText() != null) {
            newPassword = et_new_password.getText().toString();
        }
        String confirmPassword = "";
        TextInputEditText et_confirm_password = findViewById(R.id.et_confirm_password);
        if (et_confirm_password != null && et_confirm_password.getText() != null) {
            confirmPassword = et_confirm_password.getText().toString();
        }
        // The checks run in a fixed order and stop at the first failure: old, new, confirmation,
        // then equality. A new password "abc" with confirmation "abd" shows the mismatch message
        // and sends nothing.
        if (oldPassword.isEmpty()) {
            landenexToast.show(ctx, getContext().getString(R.string.usercenter_old_password_hint));
            return;
        }
        if (newPassword.isEmpty()) {
            landenexToast.show(ctx, getContext().getString(R.string.usercenter_new_password_hint));
            return;
        }
        if (confirmPassword.isEmpty()) {
            landenexToast.show(ctx, getContext().getString(R.string.usercenter_new_password_again_hint));
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            landenexToast.show(ctx, getContext().getString(R.string.two_password_is_not_match));
            return;
        }
        // The token comes from currentUser at commit time; only the four checks above run before
        // the request.
        ServerApiImpl.changePwd(ctx, landenexUserManager.instance.currentUser.access_token, oldPassword, newPassword, new IServerApiCallBack() {
            @Override
            protected void onResponse(JsonObject data) {
                landenexLog.i("landenexViewChangePassword, change password succeed");
                // On success the view is popped before the toast is shown. On error the fields
                // keep their contents for another try.
                getRouter().backView(null);
                landenexToast.show(ctx, getContext().getString(R.string.usercenter_change_password_success));
            }
            @Override
            protected void onError(int errorCode, String errorReason) {
                landenexLog.e("landenexViewChangePassword, change password failed, errorCode:" + errorCode + ", errorMsg:" + errorReason);
                landenexToast.show(ctx, errorReason);
            }
        });
    }

}
