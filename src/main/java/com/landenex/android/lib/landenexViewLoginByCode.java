/*
 * Logs a user in with an account and a one-time verification code. init pre-fills the account
 * either from a stored user, which also locks the field and sets curUser, or from a plain account
 * string, then wires close, login and the send-code action of VerificationCodeInputView. Both the
 * send-code action and the login button get the account through getAccount and stop with a
 * region-dependent hint toast when it is empty. A successful login stores the parsed user and
 * notifies the hosting user-center activity.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.Map;

public class landenexViewLoginByCode extends landenexViewBase {

    /**
     * Within this class it is set only in init, when the userId param is found in the user
     * manager. getAccount then returns its real user name while the field shows the masked one.
     */
    landenexUser curUser;

    public landenexViewLoginByCode(Context context){
        super(context);
    }

    private void onCloseClick(View view){
        landenexLog.i("landenexViewLoginByCode, onCloseClick");
        getRouter().close();
    }

    /**
     * Only the account is checked for emptiness; the code is sent exactly as getVerificationCode
     * returns it. An error toasts the server message. Success parses the user, stores it with the
     * manager and calls onLoginSucceed on the hosting activity.
     */
    private void onLoginClick(View view){
        landenexLog.i("landenexViewLoginByCode, onClick");

        Context context = getContext();
        String account = getAccount();
        VerificationCodeInputView etVerifyCode = findViewById(R.id.et_verify_code);
        String code = etVerifyCode.getVerificationCode();

        if(account.isEmpty()) {
            // Example: region cn toasts input_reg_account_hint; any other region toasts
            // input_reg_account_nomobile_hint.
            String hintKey = "input_reg_account_hint";
            if(!landenexSetting.getRegion().equals("cn")){
                hintKey = "input_reg_account_nomobile_hint";
            }
            landenexToast.show(context, hintKey);
            return;
        }

        ServerApiImpl.loginByCode(context, account, code, new IServerApiCallBack() {
            @Override
            protected void onError(int errorCode, String errorMsg) {
                landenexLog.e("landenexViewLoginByCode, login failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                landenexToast.show(context, errorMsg);
            }

            @Override
            protected void onResponse(JsonObject json) {
                landenexLog.i("landenexViewLoginByCode, login succeed");
                landenexUser user = landenexGsonUtil.fromJson(json.toString(), landenexUser.class);
                if(user == null) {
                    landenexToast.show(getContext(), "login_failed");
                    return;
                }

                landenexUserManager.instance.addUser(getContext(),user);

                landenexUserCenterActivity usercenter = (landenexUserCenterActivity) landenexContextTools.getActivity(getContext());
                if(usercenter != null){
                    usercenter.onLoginSucceed();
                }
            }
        });
    }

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

    @Override
    public void init(Map<String, Object> params, landenexViewRouter router) {
        super.init(params, router);
        landenexLog.i("landenexViewRegister, init");
        inflate(getContext(), R.layout.landenex_view_login_by_code, this);

        if(params != null) {
            TextInputEditText etAccount = findViewById(R.id.et_account);
            String userId = (String)params.get("userId");
            String account = (String)params.get("account");

            // userId takes priority over account. A known user's field is set to TYPE_NULL and
            // made unfocusable, so the masked text cannot be edited and stays matched to curUser.
            // An unknown userId leaves the field empty and editable, and the account param is
            // ignored.
            if(userId != null){
                curUser = landenexUserManager.instance.getUser(userId);

                if(curUser != null){
                    etAccount.setText(curUser.getSecretUserName());
                    etAccount.setInputType(InputType.TYPE_NULL);
                    etAccount.setFocusable(false);
                }

            }else if(account != null){
                etAccount.setText(account);
            }
        }

        // Same region rule as the login toasts: cn keeps input_reg_account_hint, and every other
        // region uses the no-mobile hint.
        int hintId = R.string.input_reg_account_hint;
        if(!landenexSetting.getRegion().equals("cn")){
            hintId = R.string.input_reg_account_nomobile_hint;
        }
        TextInputEditText etAccount = findViewById(R.id.et_account);
        etAccount.setHint(getResources().getString(hintId));

        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
        findViewById(R.id.btn_login).setOnClickListener(this::onLoginClick);

        VerificationCodeInputView etVerifyCode = findViewById(R.id.et_verify_code);
        // The listener returns false for an empty account and true as soon as the code request is
        // issued, before the server answers. The reply only produces a toast: the server error
        // message, or send_code_succeed.
        etVerifyCode.setOnSendCodeListener(() -> {
            String account = getAccount();
            if(account.isEmpty()){
                String hintKey = "input_reg_account_hint";
                if(!landenexSetting.getRegion().equals("cn")){
                    hintKey = "input_reg_account_nomobile_hint";
                }
                landenexToast.show(getContext(), hintKey);
                return false;
            }

            ServerApiImpl.getVerifyCode(getContext(), account, "login", new IServerApiCallBack() {
                @Override
                protected void onError(int errorCode, String errorMsg) {
                    landenexLog.e("landenexViewRegister, get verify code failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    landenexToast.show(getContext(), errorMsg);
                }

                @Override
                protected void onResponse(JsonObject json) {
                    landenexLog.i("landenexViewLoginByCode, get verify code succeed");
                    landenexToast.show(getContext(), "send_code_succeed");
                }
            });

            return true;
        });
    }
}
