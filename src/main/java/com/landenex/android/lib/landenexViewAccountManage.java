/*
 * Shows account settings for the logged-in current user and routes through landenexViewRouter to
 * the change-password, bind and login views. When no user is logged in, init sends the user to
 * login before any click handler is attached. Deleting the account asks for confirmation first.
 * Accounts with neither email nor phone are deleted directly and logged out locally, while all
 * others go to a separate verification view.
 */
package com.landenex.android.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexToast;

import java.util.Map;

/**
 * Only the single Context constructor exists, hence the lint suppression.
 */
@SuppressLint("ViewConstructor")
public class landenexViewAccountManage extends landenexViewBase {

    public landenexViewAccountManage(Context ctx) {
        super(ctx);
    }

    @Override
    public void init(Map<String, Object> data, landenexViewRouter router) {
        super.init(data, router);
        landenexLog.i("landenexViewRegister, init");
        LayoutInflater.from(getContext()).inflate(R.layout.landenex_view_account_manage, this);

        landenexUser user = landenexUserManager.instance.currentUser;
        // Returning here leaves the inflated layout without listeners, with the login view pushed
        // on top.
        if (user == null || !user.isLogin()) {
            getRouter().pushView("login", null);
            return;
        }
        TextView tvAccount = findViewById(R.id.tv_account);
        tvAccount.setText(user.getSecretUserName());


        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.frame_change_password).setOnClickListener(this::onChangePasswordClick);
        findViewById(R.id.frame_bind).setOnClickListener(this::onBindClick);
        findViewById(R.id.frame_destroy_account).setOnClickListener(this::onDestroyClick);

        // password change is only offered for own and guest accounts
        if (!user.channel.equals("sininm") && !user.channel.equals("guest")) {
            findViewById(R.id.frame_change_password).setVisibility(View.GONE);
        }
    }

    private void onBackClick(View v) {
        landenexLog.i("landenexViewAccountManage, onBackClick");
        getRouter().backView(null);
    }

    private void onChangePasswordClick(View v) {
        landenexLog.i("landenexViewAccountManage, onChangePasswordClick");

        getRouter().pushView("changePswd", null);
    }

    private void onBindClick(View v) {
        landenexLog.i("landenexViewAccountManage, onBindClick");

        getRouter().pushView("bind", null);
    }

    private void onDestroyClick(View v) {
        landenexLog.i("landenexViewAccountManage, onDestroyClick");
        landenexMessageBox.confirm(landenexContextTools.getActivity(this),
                getContext().getString(R.string.warning),
                getContext().getString(R.string.usercenter_destroy_account_tips), () -> {
            // The user is read again when the dialog is confirmed rather than taken from init, and
            // the login check repeats for that read.
            landenexUser user = landenexUserManager.instance.currentUser;
            if (user == null || !user.isLogin()) {
                getRouter().pushView("login", null);
                return;
            }
            if ((user.email == null || user.email.isEmpty()) && (user.phone == null || user.phone.isEmpty())) {
                // The request is asynchronous. The logout and removal below run at once without
                // waiting for its result, so the toasts from these callbacks can appear after the
                // login view is shown.
                ServerApiImpl.destroyAccount(getContext(), user.access_token, new IServerApiCallBack() {
                    @Override
                    protected void onResponse(JsonObject data) {
                        landenexToast.show(getContext(), getContext().getString(R.string.usercenter_destroy_account_succeed));
                    }
                    @Override
                    protected void onError(int errorCode, String errorReason) {
                        landenexToast.show(getContext(), errorReason);
                    }
                });
                landenexUserCenterActivity activity = (landenexUserCenterActivity)landenexContextTools.getActivity(getContext());
                if (activity != null) {
                    activity.onLogout();
                }
                landenexUserManager.instance.removeUser(getContext(), user);
                // removeUser resets currentUser only when the removed object is the current one;
                // this call resets it in every case.
                landenexUserManager.instance.resetCurrentUser();
                // Clearing the router first means login is pushed onto an emptied router rather
                // than on top of the settings views.
                getRouter().clear();
                getRouter().pushView("login", null);
            } else {
                // Accounts with an email or a phone are sent to destroyVerify instead of being
                // deleted here.
                getRouter().pushView("destroyVerify", null);
            }
        });
    }
}
