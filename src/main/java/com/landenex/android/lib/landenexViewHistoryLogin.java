/*
 * Screen for logging in again as a previously used account. init reads the optional "canBack" flag
 * and redirects to the login view with that flag when there is no logged-in current user.
 * Otherwise it shows the user in a list item whose arrow opens a dialog of stored accounts. The
 * chosen user is held in curUser, which the click handlers and the login callback share, and is
 * also written back to the user manager. Logging in verifies the stored access token with the
 * server. The callback then finishes login through the hosting activity, switches to QR code
 * login, or shows the error.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.HashMap;
import java.util.Map;

public class landenexViewHistoryLogin extends landenexViewBase {
    /**
     * Set in init and replaced when another account is picked from the history dialog, so the
     * login and other-account actions act on the most recent choice.
     */
    private landenexUser curUser;

    public landenexViewHistoryLogin(Context context) {
        super(context);
    }

    private void onBackClick(View view) {
        landenexLog.i("landenexViewHistoryLogin, onBackClick");
        getRouter().backView(null);
    }

    private void onCloseClick(View view) {
        landenexLog.i("landenexViewHistoryLogin, onCloseClick");
        getRouter().close();
    }

    private void onLoginClick(View view) {
        landenexLog.i("landenexViewHistoryLogin, onLoginClick");
        ServerApiImpl.authorityVerify(getContext(), curUser.access_token, sdkLoginSucceedCallback);
    }

    private void onOtherAccountClick(View v) {
        landenexLog.i("landenexViewHistoryLogin, onOtherAccountClick");
        Map<String, Object> params = new HashMap<>();
        params.put("canBack", true);
        // The login view is told it may go back and which user id was being shown.
        params.put("userId", curUser.user_id);
        getRouter().pushView("login", params);
    }

    private void onSelectHistoryAccountClick() {
        landenexLog.i("landenexViewHistoryLogin, onSelectHistoryAccountClick");
        // The dialog opens only when the manager has at least one stored user. With a null or
        // empty list the click does nothing.
        if (landenexUserManager.instance.currentUserList() != null && !landenexUserManager.instance.currentUserList().isEmpty()) {

            landenexUserHistoryDialog.showDialog(landenexContextTools.getActivity(getContext()), new landenexUserHistoryDialog.Callback() {
                @Override
                public void onSelected(landenexUser user) {
                    landenexLog.i("landenexViewHistoryLogin, selectHistoryAccount, user:" + user.getUserName());

                    curUser = user;
                    landenexUserManager.instance.currentUser = user;

                    landenexUserView item = findViewById(R.id.user_view_item);
                    item.setup(getContext(), user);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * One callback instance serves every login click. It reads curUser when the response arrives,
     * not when the request was sent.
     */
    private final IServerApiCallBack sdkLoginSucceedCallback = new IServerApiCallBack() {
        @Override
        protected void onError(int code, String message) {
            landenexLog.e("landenexViewHistoryLogin, login failed, errorCode:" + code + ", errorMsg:" + message);
            // this error code switches to QR code login
            if (code == 1034) {
                Map<String, Object> param = new HashMap<>();
                param.put("account", curUser.getUserName());

                getRouter().pushView("loginByQrCode", param);
            } else {
                landenexToast.show(getContext(), message);
            }
        }

        @Override
        protected void onResponse(JsonObject data) {
            landenexLog.i("landenexViewHistoryLogin, login succeed");

            // The response object is turned into text and parsed into a user. A null result is
            // treated as a failed login.
            landenexUser userLogin = landenexGsonUtil.fromJson(data.toString(), landenexUser.class);
            if (userLogin == null) {
                landenexToast.show(getContext(), "login_failed");
                return;
            }

            // Only these fields are copied onto the cached user, so its token and other stored
            // values are kept. real_name_state, real_type and anti_message are taken only when
            // can_login is false, yet onLoginSucceed is still called in both cases.
            curUser.can_login = userLogin.can_login;
            curUser.register = false;
            if (!userLogin.can_login) {
                curUser.real_name_state = userLogin.real_name_state;
                curUser.real_type = userLogin.real_type;
                curUser.anti_message = userLogin.anti_message;
            }

            landenexUserCenterActivity userCenterActivity = (landenexUserCenterActivity)landenexContextTools.getActivity(getContext());
            if (userCenterActivity != null) {
                userCenterActivity.onLoginSucceed();
            }
        }
    };

    @Override
    public void init(Map<String, Object> param, landenexViewRouter router) {
        super.init(param, router);
        landenexLog.i("landenexViewHistoryLogin, init");

        inflate(getContext(), R.layout.landenex_view_history_login, this);

        boolean canBack = false;
        if (param != null && param.containsKey("canBack")) {
            Object value = param.get("canBack");
            if (value != null) {
                // The value must be a Boolean. A null value leaves canBack false.
                canBack = (boolean)value;
            }
        }

        curUser = landenexUserManager.instance.currentUser;
        if (curUser != null && curUser.isLogin()) {
            // With a logged-in user the back arrow is hidden unless the caller allowed going back.
            if (!canBack) {
                View backView = findViewById(R.id.iv_back);
                if (backView != null) {
                    backView.setVisibility(GONE);
                }
            }
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("canBack", canBack);
            getRouter().pushView("login", params);
            return;
        }

        landenexUserView item = findViewById(R.id.user_view_item);
        item.setup(getContext(), curUser);
        // The arrow handler ignores the user it is passed and opens the history dialog.
        item.setupImageFunc(getContext(), R.drawable.arrow_down, (landenexUser user) -> onSelectHistoryAccountClick());

        findViewById(R.id.iv_back).setOnClickListener((this::onBackClick));
        findViewById(R.id.iv_close).setOnClickListener((this::onCloseClick));
        findViewById(R.id.btn_login).setOnClickListener((this::onLoginClick));
        findViewById(R.id.tv_other_account_login).setOnClickListener((this::onOtherAccountClick));
    }

    @Override
    public void onRouterBack(Map<String, Object> param) {
        landenexLog.i("landenexViewHistoryLogin, onRouterBack");
    }
}
