/*
 * Signs in with the Facebook SDK and reports the access token and email to an IAuthCallback.
 * facebookLogin reuses a valid cached token; otherwise it registers a login callback once, logs
 * out, and starts a login that asks for the email permission. Both paths reach
 * handleFacebookLoginResult, which asks the Graph API for the user's email and then reports
 * success. The login result only arrives if the host forwards onActivityResult here.
 */
package com.landenex.android.authchannel.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.LoginTargetApp;
import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

public class FacebookAuthHelper {
    /**
     * A random ID made for each helper and passed as the logger ID of every login.
     */
    String facebookLoggerID = UUID.randomUUID().toString();

    /**
     * Created on the first login that needs the login UI, then reused. Until it exists,
     * onActivityResult does nothing.
     */
    CallbackManager facebookCallbackManager;

    /**
     * Replaced on each facebookLogin. The registered listeners read this field when they fire, so
     * results go to the latest caller.
     */
    IAuthCallback mCallback;

    public FacebookAuthHelper(Activity activity) {

    }
    /**
     * Asynchronous "me" request for the id and email fields. The email stays "" on a response
     * error, a null object, or a missing field (getString throws), and onComplete is called in
     * each of these cases.
     */
    private void fetchUserEmail(AccessToken token, FetchUserEmailCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(token, (jsonObject, response) -> {
            String email = "";
            if (response != null && response.getError() != null) {
                landenexLog.e("FacebookEmail, 获取邮箱失败: " + response.getError().getErrorMessage());
            } else if (jsonObject != null) {
                try {
                    email = jsonObject.getString("email");
                    landenexLog.d("FacebookEmail, 用户邮箱: " + email);
                } catch (Exception e) {
                    landenexLog.e("FacebookEmail, 获取邮箱失败" + e.getLocalizedMessage());
                }
            } else {
                landenexLog.e("FacebookEmail, 获取邮箱失败: jsonObject is null");
            }
            callback.onComplete(email);
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email");
        request.setParameters(parameters);
        request.executeAsync();
    }
    /**
     * An empty token reports "facebook_login_get_token_failed". Otherwise the email is fetched
     * first, and success carries both "accessToken" and "email", with email possibly "".
     */
    private void handleFacebookLoginResult(AccessToken accessToken) {
        landenexLog.d("FacebookEmail, handleFacebookLoginResult");
        String token = accessToken.getToken();
        if (TextUtils.isEmpty(token)) {
            if (mCallback != null) {
                mCallback.onLoginFailed("facebook","facebook_login_get_token_failed");
            }

        } else {
            if (mCallback != null) {
                fetchUserEmail(accessToken, email -> {
                    Hashtable<String,String> data = new Hashtable<>();
                    data.put("accessToken", token);
                    data.put("email", email);
                    mCallback.onLoginSucceed("facebook", data);
                });
            }
        }
    }
    public void facebookLogin(Activity activity, IAuthCallback callBack) {
        mCallback = callBack;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached, unexpired token skips the login UI entirely.
        if (accessToken != null && !accessToken.isExpired()) {
            handleFacebookLoginResult(accessToken);
        } else {
            // 检测到未登录，需要登录或 Token 过期，则执行登录操作
            if (facebookCallbackManager == null) {
                // Guarded by the null check, so the listener is registered with the LoginManager
                // only once per helper.
                facebookCallbackManager = CallbackManager.Factory.create();
                LoginManager instance = LoginManager.getInstance();
                instance.registerCallback(
                        facebookCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                handleFacebookLoginResult(loginResult.getAccessToken());
                            }
                            @Override
                            public void onCancel() {
                                if (mCallback != null) {
                                    mCallback.onLoginFailed("facebook","facebook_login_cancel");
                                }
                            }
                            @Override
                            public void onError(FacebookException exception) {
                                if (exception != null) {
                                    landenexLog.e(exception);
                                }
                                if (mCallback != null) {
                                    mCallback.onLoginFailed("facebook",exception != null ? exception.getLocalizedMessage() : "facebook_login_error");
                                }

                            }
                        }
                );
                // The login settings are set once, together with the registration.
                instance.setDefaultAudience(DefaultAudience.ONLY_ME);
                instance.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                instance.setLoginTargetApp(LoginTargetApp.FACEBOOK);
                instance.setAuthType("rerequest"); //A value of “rerequest” will prompt the user again for any permissions which have been previously declined.
                instance.setFamilyLogin(false);
                instance.setShouldSkipAccountDeduplication(false);
                instance.setMessengerPageId(null);
                instance.setResetMessengerState(false);
            }

            // Logging out first clears any cached session, so each login starts fresh and asks for
            // "email".
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logIn(activity, Arrays.asList("email"), facebookLoggerID);
        }
    }
    public void facebookLogout(Activity activity) {
        LoginManager.getInstance().logOut();
    }
    /**
     * Must be called from the host activity's onActivityResult, otherwise the login listeners
     * never receive the result.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    private interface FetchUserEmailCallback {
        void onComplete(String email);
    }
}
