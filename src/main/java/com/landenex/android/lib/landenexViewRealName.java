/*
 * Lets a logged-in user submit a real name and ID number for verification, then moves on according
 * to the server's answer. init inflates the layout, wires the back and commit buttons, and stores
 * the optional "source" parameter in sourceView. onCommitClick reads both fields and calls
 * ServerApiImpl.realName with the current user's access token. The callback then writes can_login,
 * real_name_state and real_type onto that user object. On success, sourceView decides whether the
 * dialog closes, the hosting activity is told login succeeded, or the router backs up one view.
 */
package com.landenex.android.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexToast;

import java.util.Map;

/**
 * Screen inside the router's dialog where a logged-in user submits a real name and an ID number.
 */
@SuppressLint("ViewConstructor")
public class landenexViewRealName extends landenexViewBase {

    /**
     * Set from the "source" parameter in init. It stays empty when no source is given, and a
     * successful verification then closes the whole dialog.
     */
    private String sourceView = "";

    public landenexViewRealName(Context context) {
        super(context);
    }

    /**
     * Returns the ID field's text, or an empty string when the field or its text is null, so
     * callers can test isEmpty without null checks. The field only exists after init has inflated
     * the layout.
     */
    private String getIdNumber(){
        TextInputEditText idNumberEditText = findViewById(R.id.et_id_number);
        if(idNumberEditText!=null && idNumberEditText.getText() != null){
            return idNumberEditText.getText().toString();
        }
        return "";
    }

    /**
     * Same contract as getIdNumber, for the real-name field.
     */
    private String getRealName(){
        TextInputEditText realNameEditText = findViewById(R.id.et_real_name);
        if(realNameEditText!=null && realNameEditText.getText() != null){
            return realNameEditText.getText().toString();
        }
        return "";
    }

    /**
     * Passes null as the result, so the previous view's onRouterBack receives no parameters.
     */
    private void onBackClick(View view){
        landenexLog.i("landenexViewRealName, onBackClick");
        getRouter().backView(null);
    }

    /**
     * The login check comes first, so an anonymous user is sent to the login view. Validation stops
     * at the first empty field, so only one toast is shown.
     */
    private void onCommitClick(View view){
        landenexLog.i("landenexViewRealName, onCommitClick");
        Context context = getContext();
        landenexUser curUser = landenexUserManager.instance.currentUser;
        if(curUser == null || !curUser.isLogin()){
            getRouter().pushView(landenexViewRouter.LoginViewName, null);
            return;
        }
        String realName = getRealName();
        String idNumber = getIdNumber();

        if(realName.isEmpty()){
            landenexToast.show(context, "input_real_name_required");
            return;
        }
        if(idNumber.isEmpty()){
            landenexToast.show(context, "input_id_number_required");
            return;
        }

        // The callback captures curUser, so the fields it updates belong to the user who was
        // current when commit was pressed, even if the current user changes before the response
        // arrives.
        ServerApiImpl.realName(context, curUser.access_token, realName, idNumber,  new IServerApiCallBack() {
            @Override
            protected void onResponse(JsonObject object) {
                try {
                    landenexLog.i("landenexViewRealName, real name verify succeed");
                    // A missing key makes JsonObject.get return null and the following getAs call
                    // throw. The catch then logs and toasts, and curUser is left unchanged because
                    // the assignments come after all four reads.
                    int real_name_state = object.get("real_name_state").getAsInt();
                    int real_type = object.get("real_type").getAsInt();
                    boolean can_login = object.get("can_login").getAsBoolean();
                    String anti_message = object.get("anti_message").getAsString();
                    curUser.can_login = can_login;
                    curUser.real_name_state = real_name_state;
                    curUser.real_type = real_type;
                    // Example: with sourceView "login" and can_login true, the activity's
                    // onLoginSucceed runs instead of a back step. With sourceView "userCenter",
                    // the router backs up one view.
                    if(can_login){
                        if(sourceView.isEmpty()){
                            getRouter().close();
                        }else if(sourceView.equals(landenexViewRouter.LoginViewName)){
                            // The cast requires the context's activity to be a
                            // landenexUserCenterActivity; any other activity type throws
                            // ClassCastException, which the catch below handles.
                            landenexUserCenterActivity activity = (landenexUserCenterActivity) landenexContextTools.getActivity(getContext());
                            if(activity != null){
                                activity.onLoginSucceed();
                            }
                        }else {
                            getRouter().backView(null);
                        }
                    }else {
                        // When login is not allowed, the server's anti_message is appended to the
                        // localized prefix and shown in an alert. Its callback pops back one view.
                        landenexMessageBox.alert(landenexContextTools.getActivity(getContext()),
                                getContext().getString(R.string.tips),
                                getContext().getString(R.string.real_name_msg_prefix)+anti_message,
                                () -> getRouter().backView(null));
                    }
                } catch (Exception e) {
                    landenexLog.e("landenexViewRealName, process response failed, " + e.getLocalizedMessage());
                    landenexToast.show(context, e.getLocalizedMessage());
                }
            }
            @Override
            protected void onError(int errorCode, String errorMsg) {
                landenexLog.e("landenexViewRealName, verify failed, errorCode:"+errorCode+", errorMsg:"+errorMsg);
                // Errors only show the server message; the entered text stays in place for another
                // attempt.
                landenexToast.show(context, errorMsg);
            }
        });
    }


    @Override
    public void init(Map<String, Object> params, landenexViewRouter router){
        super.init(params, router);
        landenexLog.i("landenexViewRealName, init");
        //layout
        inflate(getContext(), R.layout.landenex_view_real_name, this);

        //onclick
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_commit).setOnClickListener(this::onCommitClick);

        //params
        if(params!=null){
            // Without params, sourceView keeps its empty default, so a successful verification
            // closes the dialog.
            sourceView = (String)params.getOrDefault("source", "");
        }
    }
}
