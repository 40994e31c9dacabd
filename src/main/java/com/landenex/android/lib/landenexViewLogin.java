/*
 * Runs the account login screen. init inflates the layout, wires the click handlers, hides the
 * third-party and guest buttons that are not enabled, and pre-fills the account field from router
 * params or from the manager's current user. Password login and third-party channel login both end
 * in the shared sdkLoginSucceedCallback, which stores the returned user and notifies the hosting
 * user-center activity. The curUser field ties the history picker, the prefill and getAccount
 * together: while it is set, the real user name is sent instead of the masked text shown in the
 * field, and any edit to the field clears it. Moves to the register, reset-password, guest-account
 * and code-login screens go through the router.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLoadingDialog;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexReporter;
import com.landenex.android.share.utils.landenexToast;

import java.util.HashMap;
import java.util.Map;

public class landenexViewLogin  extends landenexViewBase {

    public landenexViewLogin(Context context){
        super(context);
    }

    /**
     * Pops back through the router with no result params. init hides the back icon unless the
     * caller passed canBack as true, so a user can only tap it when the caller allowed going back.
     */
    private void onBackClick(View view) {
        landenexLog.i("landenexViewLogin, onBackClick");
        getRouter().backView(null);
    }

    /**
     * Closes the whole router-hosted flow rather than popping only this view.
     */
    private void onCloseClick(View view){
        landenexLog.i("landenexViewLogin, onCloseClick");
        getRouter().close();
    }

    /**
     * Opens the screen registered under the key register, passing no params, so that screen starts
     * with no pre-filled values.
     */
    private void onRegisterClick(View view){
        landenexLog.i("landenexViewLogin, onRegisterClick");
        getRouter().pushView("register", null);
    }

    private void onResetPasswordClick(View view){
        landenexLog.i("landenexViewLogin, onResetPasswordClick");
        getRouter().pushView("resetPswd", null);
    }

    /**
     * Asks the server for a guest account. On success the parsed user is stored with the user
     * manager, and the guest-account screen is pushed with that user's username and password as
     * the account and password params. An error only toasts the server message and leaves this
     * screen in place.
     */
    private void onGuestClick(View view){
        landenexLog.i("landenexViewLogin, onGuestClick");
        ServerApiImpl.guestLogin(getContext(), new IServerApiCallBack() {
            @Override
            protected void onError(int errorCode, String errorMsg) {
                landenexLog.e("landenexViewLogin, guest login failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                landenexToast.show(getContext(), errorMsg);
            }

            @Override
            protected void onResponse(JsonObject json) {
                landenexLog.i("landenexViewLogin, guest login succeed");
                landenexUser user = landenexGsonUtil.fromJson(json.toString(), landenexUser.class);
                // A null result from fromJson is treated as a failed login, so nothing is stored
                // and no screen is pushed.
                if(user == null) {
                    landenexToast.show(getContext(), "login_failed");
                    return;
                }

                landenexUserManager.instance.addUser(getContext(),user);

                Map<String, Object> params = new HashMap<>();
                params.put("account", user.username);
                params.put("password", user.password);
                getRouter().pushView("guestAccount", params);
            }
        });
    }

    /**
     * Checks the account first and then the password, and toasts the hint key for the first empty
     * one without calling the server. The account may come from curUser rather than from the
     * visible text (see getAccount). Success or failure is handled by sdkLoginSucceedCallback.
     */
    private void onLoginClick(View view){
        landenexLog.i("landenexViewLogin, onLoginClick");

        Context context = getContext();
        String account = getAccount();
        String password = getPassword();

        if(account.isEmpty()) {
            landenexToast.show(context, "input_account_hint");
            return;
        }
        if(password.isEmpty()) {
            landenexToast.show(context, "input_password_hint");
            return;
        }

        ServerApiImpl.login(context, account, password, sdkLoginSucceedCallback);
    }

    private void onSelectHistoryAccountClick(View view){
        landenexLog.i("landenexViewLogin, selectHistoryAccount");
        // With a null or empty saved-user list the tap does nothing, so the picker never opens on
        // an empty history.
        if(landenexUserManager.instance.currentUserList() == null || landenexUserManager.instance.currentUserList().isEmpty()){
            return;
        }

        landenexUserHistoryDialog.showDialog(landenexContextTools.getActivity(getContext()), new landenexUserHistoryDialog.Callback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSelected(landenexUser targetuser) {
                landenexLog.i("landenexViewLogin, selectHistoryAccount, user:" + targetuser.getUserName());
                TextInputEditText etAccount = findViewById(R.id.et_account);
                // curUser must be set after setText: setText fires the TextWatcher added in init,
                // which clears curUser, so the reverse order would leave it null.
                etAccount.setText(targetuser.getSecretUserName());
                curUser = targetuser;
            }
        });
    }

    /**
     * Shows a loading dialog, looks up the named channel in the static IsnsdkAuthChannel.channels
     * map, and starts that channel's login on the hosting activity. For an unknown name it toasts,
     * reports AuthChannelNotFound with the channel name and returns. When the channel reports
     * success, its data map is forwarded to the matching server login: accessToken and email for
     * facebook, accessToken for vkid, authCode for google. All three report through
     * sdkLoginSucceedCallback.
     */
    private void otherLogin(String channelName) {

        landenexLoadingDialog loading = landenexLoadingDialog.show(landenexContextTools.getActivity(this));
        try {
            IsnsdkAuthChannel channel = IsnsdkAuthChannel.channels.get(channelName);
            if(channel == null){
                landenexLog.e("otherLogin, not found auth channel," + channelName);
                landenexToast.show2(getContext(), "login_failed", "not found auth channel");
                landenexReporter.report(getContext(), 0L, landenexReporter.AuthChannelNotFound, 0, channelName + " auth");
                return;
            }

            channel.login(landenexContextTools.getActivity(getContext()),new IAuthCallback() {
                @Override
                public void onLoginSucceed(String channel, Map<String, String> data) {
                    landenexLog.i("otherLogin, onLoginSucceed, " + channel);
                    // This channel is the callback's string parameter, which shadows the outer
                    // variable; the cases compare against these exact lowercase names.
                    switch (channel) {
                        case "facebook":
                            ServerApiImpl.loginByFacebook(getContext(), data.get("accessToken"), data.get("email"), sdkLoginSucceedCallback);
                            break;
                        case "vkid":
                            ServerApiImpl.loginByVkid(getContext(), data.get("accessToken"), sdkLoginSucceedCallback);
                            break;
                        case "google":
                            ServerApiImpl.loginByGoogleV2(getContext(), data.get("authCode"), sdkLoginSucceedCallback);
                            break;
                    }
                    // The dialog is dismissed right after the server request is started, not when
                    // its response arrives.
                    if(loading != null){
                        loading.dismiss();
                    }
                }

                @Override
                public void onLoginFailed(String channel, String errMsg) {
                    landenexLog.e("otherLogin, onLoginFailed, " + channel + ", err:"+errMsg);
                    landenexToast.show(getContext(), errMsg);
                    if(loading != null){
                        loading.dismiss();
                    }
                }

                @Override
                public void onLogoutSucceed(String channel) {
                    landenexLog.i("otherLogin, onLogoutSucceed, " + channel);
                    if(loading != null){
                        loading.dismiss();
                    }
                }

            });
        } catch(Exception e) {
            // An exception thrown while looking up or starting the channel is logged with its
            // stack, and the dialog is dismissed so the screen is not left covered.
            landenexLog.e("landenexLib.otherLogin failed "+channelName+"," +e.getLocalizedMessage());
            landenexLog.exception(e);
            if(loading != null){
                loading.dismiss();
            }
        }
    }

    /**
     * Shared by the password and third-party logins. Error code 1034 is not toasted; instead it
     * pushes the loginByCode screen with the account from getAccount, so that screen opens
     * pre-filled. Any other error toasts the server message. On success the user is parsed, stored
     * with the user manager, and the hosting activity is told that login succeeded.
     */
    private final IServerApiCallBack sdkLoginSucceedCallback = new IServerApiCallBack() {
        @Override
        protected void onError(int errorCode, String errorMsg) {
            landenexLog.e("landenexViewLogin, login failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
            if(errorCode == 1034){
                Map<String, Object> params = new HashMap<>();
                params.put("account", getAccount());
                getRouter().pushView("loginByCode", params);
                return;
            }
            landenexToast.show(getContext(), errorMsg);
        }

        @Override
        protected void onResponse(JsonObject json) {
            landenexLog.i("landenexViewLogin, login succeed");
            landenexUser user = landenexGsonUtil.fromJson(json.toString(), landenexUser.class);
            if(user == null) {
                landenexToast.show(getContext(), "login_failed");
                return;
            }

            landenexUserManager.instance.addUser(getContext(),user);

            // The activity resolved from this view's context is cast to
            // landenexUserCenterActivity; when it resolves to null, the notification is skipped.
            landenexUserCenterActivity usercenter = (landenexUserCenterActivity) landenexContextTools.getActivity(getContext());
            if(usercenter != null){
                usercenter.onLoginSucceed();
            }
        }
    };

    /**
     * The saved user picked from history, from a userId param or from the manager's current user.
     * While it is non-null, getAccount returns its real user name, because the field only shows
     * the masked name from getSecretUserName.
     */
    private landenexUser curUser;

    /**
     * Never returns null. A missing field or null text gives an empty string, which onLoginClick
     * and the 1034 branch depend on.
     */
    private String getAccount(){
        if(curUser != null){
            return curUser.getUserName();
        }
        TextInputEditText etAccount = findViewById(R.id.et_account);
        if(etAccount == null || etAccount.getText() == null){
            return "";
        }
        return etAccount.getText().toString();
    }
    /**
     * Same rule as getAccount: a missing view or null text yields an empty string, so onLoginClick
     * can check isEmpty.
     */
    private String getPassword(){
        TextInputEditText etPassword = findViewById(R.id.et_password);
        if(etPassword == null ||  etPassword.getText() == null){
            return "";
        }
        return etPassword.getText().toString();
    }

    @Override
    public void init(Map<String, Object> params, landenexViewRouter router) {
        super.init(params, router);
        landenexLog.i("landenexViewLogin, init");
        inflate(getContext(), R.layout.landenex_view_login, this);

        // Example: with region cn the field shows input_account_hint; with any other region, such
        // as an empty string, it shows input_account_nomobile_hint.
        int hintid = R.string.input_account_hint;
        if(!landenexSetting.getRegion().equals("cn")){
            hintid = R.string.input_account_nomobile_hint;
        }
        TextInputEditText etAccount = findViewById(R.id.et_account);
        etAccount.setHint(getResources().getString(hintid));

        // canBack defaults to false. Null params, a missing key, or a value that is not a Boolean
        // (the cast throws and is swallowed) all leave the back icon hidden.
        boolean canBack = false;
        try{
            if(params != null) {
                Object val = params.get("canBack");
                if (val != null) {
                    canBack = (boolean) val;
                }
            }
        }catch (Exception ignore){

        }
        if(!canBack){
            View back = findViewById(R.id.iv_back);
            if(back != null){
                back.setVisibility(GONE);
            }
        }

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
        findViewById(R.id.btn_login).setOnClickListener(this::onLoginClick);
        findViewById(R.id.tv_register).setOnClickListener(this::onRegisterClick);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this::onResetPasswordClick);

        // The channels map is read once here, so each third-party button is either wired to
        // otherLogin with its channel name or hidden for the life of this view.
        Map<String, IsnsdkAuthChannel> channels =  IsnsdkAuthChannel.channels;
        if(channels.containsKey("google")){
            findViewById(R.id.iv_google).setOnClickListener(v -> otherLogin("google"));
        }else{
            findViewById(R.id.iv_google).setVisibility(GONE);
        }
        if(channels.containsKey("facebook")){
            findViewById(R.id.iv_facebook).setOnClickListener(v -> otherLogin("facebook"));
        }else{
            findViewById(R.id.iv_facebook).setVisibility(GONE);
        }
        if(channels.containsKey("vkid")){
            findViewById(R.id.iv_vkid).setOnClickListener(v -> otherLogin("vkid"));
        }else{
            findViewById(R.id.iv_vkid).setVisibility(GONE);
        }
        if(channels.containsKey("apple")){
            findViewById(R.id.iv_apple).setOnClickListener(v -> otherLogin("apple"));
        }else{
            findViewById(R.id.iv_apple).setVisibility(GONE);
        }

        // Guest login needs guest in landenexSetting.enableLoginList; without it the whole guest
        // frame is hidden, not only the link.
        if(landenexSetting.enableLoginList.contains("guest")){
            findViewById(R.id.tv_guest).setOnClickListener(this::onGuestClick);
        }else{
            findViewById(R.id.ll_guest_frame).setVisibility(GONE);
        }

        TextInputLayout etAccountFrame = findViewById(R.id.et_account_frame);
        // The end icon of the account layout opens the history picker. The null check lets a
        // layout without that frame still load.
        if(etAccountFrame != null){
            etAccountFrame.setEndIconOnClickListener(this::onSelectHistoryAccountClick);
        }

        //init UI.
        if(params != null) {
            // A userId param takes priority: the field shows the masked name and curUser is set
            // only if the manager knows that id. Without a userId, an account param is shown as
            // plain text and curUser stays null. With no params at all, the manager's current user
            // is used.
            Object data = params.get("userId");
            if (data != null) {
                // The userId param must hold a String, or this cast throws.
                String userId = (String) data;
                landenexUser user = landenexUserManager.instance.getUser(userId);
                if (user != null) {
                    etAccount.setText(user.getSecretUserName());
                    curUser = user;
                }
            } else {
                data = params.get("account");
                if (data != null) {
                    etAccount.setText((String) data);
                }
            }
        }else{
            curUser = landenexUserManager.instance.currentUser;
            if(curUser != null){
                etAccount.setText(curUser.getSecretUserName());
            }
        }

        // Added after the prefill, so the prefill's setText calls do not clear curUser. From here
        // on, any change to the text drops the saved user, and getAccount falls back to the typed
        // text.
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(curUser != null){
                    curUser = null;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onRouterBack(Map<String, Object> params) {
        if(params != null) {
            Object data = params.get("userId");
            if (data != null) {
                String userId = (String) data;
                landenexUser user = landenexUserManager.instance.getUser(userId);
                if (user != null) {
                    TextInputEditText etAccount = findViewById(R.id.et_account);
                    etAccount.setText(user.getSecretUserName());
                    curUser = user;
                }
            } else {
                data = params.get("account");
                if (data != null) {
                    TextInputEditText etAccount = findViewById(R.id.et_account);
                    etAccount.setText((String) data);
                }
            }
        }
    }

    /**
     * Logs out of the named channel on the hosting activity, passing no callback. An unknown name
     * is handled as in otherLogin: toast, AuthChannelNotFound report, return.
     */
    public void otherLogout(String channelName) {
        IsnsdkAuthChannel channel = IsnsdkAuthChannel.channels.get(channelName);
        if(channel == null){
            landenexLog.e("otherLogin, not found auth channel," + channelName);
            landenexToast.show2(getContext(), "login_failed", "not found auth channel");
            landenexReporter.report(getContext(), 0L, landenexReporter.AuthChannelNotFound, 0, channelName + " auth");
            return;
        }

        channel.logout(landenexContextTools.getActivity(this), null);
    }
}
