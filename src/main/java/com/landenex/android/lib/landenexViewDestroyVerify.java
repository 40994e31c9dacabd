/*
 * Screen for deleting the logged-in account after a verification code is confirmed. init inflates
 * the layout. When there is no logged-in current user, it pushes the login view and stops before
 * any listener is attached. Otherwise it shows the account name, wires the back and commit
 * buttons, and lets the code input request a code for the "destroy" purpose. Committing sends the
 * access token, user name and typed code to the server. On success the activity logs out, the user
 * is removed from the manager and the router is reset to the login view.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.Map;

public class landenexViewDestroyVerify extends landenexViewBase {
    public landenexViewDestroyVerify(Context context) {
        super(context);
    }

    private void onBackClick(View view) {
        landenexLog.i("landenexViewDestroyVerify, onBackClick");
        getRouter().backView(null);
    }

    private void onCommitClick(View view) {
        landenexLog.i("landenexViewDestroyVerify, onCommitClick");
        Context context = getContext();

        // The code is read from the custom input at click time, so each commit uses whatever is
        // typed now. An empty string shows the hint toast and sends no request.
        String verify_code = ((VerificationCodeInputView)findViewById(R.id.et_verify_code)).getVerificationCode();
        if (verify_code.isEmpty()) {
            landenexToast.show(context, "input_verify_code_hint");
            return;
        }

        // The user is held in a final local before the request, so the success callback removes
        // the same user that was sent, even if the manager's current user changes in the meantime.
        final landenexUser curUser = landenexUserManager.instance.currentUser;
        ServerApiImpl.destroyAccountByCode(context, curUser.access_token, curUser.getUserName(), verify_code, new IServerApiCallBack() {
            @Override
            protected void onError(int code, String message) {
                landenexLog.e("landenexViewDestroyVerify, destroy account by code failed, errorCode:" + code + ", errorMsg:" + message);
                landenexToast.show(context, message);
            }

            @Override
            protected void onResponse(JsonObject data) {
                landenexLog.i("landenexViewDestroyVerify, destroy account by code succeed");
                landenexToast.show(context, "usercenter_destroy_account_succeed");

                landenexUserCenterActivity userCenterActivity = (landenexUserCenterActivity)landenexContextTools.getActivity(getContext());
                if (userCenterActivity != null) {
                    userCenterActivity.onLogout();
                }

                // The stored user is removed first and the current-user slot is reset afterwards,
                // both after the activity's logout hook has run.
                landenexUserManager.instance.removeUser(getContext(), curUser);
                landenexUserManager.instance.resetCurrentUser();

                // The router is cleared before login is pushed, so login is the view shown after
                // the account is deleted.
                getRouter().clear();
                getRouter().pushView("login", null);
            }
        });
    }

    @Override
    public void init(Map<String, Object> param, landenexViewRouter router) {
        super.init(param, router);
        landenexLog.i("landenexViewDestroyVerify, init");

        inflate(getContext(), R.layout.landenex_view_destroy_verify, this);

        final landenexUser curUser = landenexUserManager.instance.currentUser;
        if (curUser == null || !curUser.isLogin()) {
            getRouter().pushView("login", null);
            return;
        }

        ((TextView)findViewById(R.id.tv_account)).setText(curUser.getSecretUserName());

        ((TextInputEditText)findViewById(R.id.et_account)).setText(curUser.getSecretUserName());
        ((TextInputEditText)findViewById(R.id.et_account)).setInputType(InputType.TYPE_NULL);

        findViewById(R.id.iv_back).setOnClickListener((this::onBackClick));

        findViewById(R.id.btn_commit).setOnClickListener(this::onCommitClick);

        ((VerificationCodeInputView)findViewById(R.id.et_verify_code)).setOnSendCodeListener(() -> {
            String username = curUser.getUserName();
            ServerApiImpl.getVerifyCode(getContext(), username, "destroy", new IServerApiCallBack() {
                @Override
                protected void onError(int code, String message) {
                    landenexLog.e("landenexViewDestroyVerify, get verify code failed, errorCode:" + code + ", errorMsg:" + message);
                    landenexToast.show(getContext(), message);
                }

                @Override
                protected void onResponse(JsonObject data) {
                    landenexLog.i("landenexViewDestroyVerify, get verify code succeed");
                    landenexToast.show(getContext(), "send_code_succeed");
                }
            });
            // Returns true to the input view as soon as the request is issued. The server's answer
            // arrives later in the callback above and only produces a toast.
            return true;
        });
    }
}
