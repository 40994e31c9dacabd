/*
 * Builds request parameters for each account, login, real-name and order endpoint and sends them
 * through ServerApi. Each method starts from ServerApi.newParamMap(context), adds its own fields
 * and sends them to a relative path. Methods that act on an existing session pass the caller's
 * token; login, sign-up, code and refresh calls pass an empty token instead. Callers get the
 * response through the IServerApiCallBack they supply.
 */
package com.landenex.android.lib;

import android.content.Context;

import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.serverapi.ServerApi;

import java.util.Map;

public class ServerApiImpl {
    //----------------------------------
    private static final String AUTHORITY_VERIFY = "api/v1/verify";
    /**
     * Paths carry no host and are handed to ServerApi as they stand; most sit under api/v1, while
     * password reset uses api/v2.
     */
    private static final String BIND_BY_CODE = "api/v1/bindByCode";
    private static final String BS_ORDER = "api/v1/bs/order";
    private static final String CHANGE_PWD = "api/v1/password";
    private static final String DESTROY_USER = "api/v1/remove";
    private static final String DESTROY_USER_BYCODE = "api/v1/removeByCode";
    private static final String GET_REAL_NAME_INFO = "api/v1/anti/getRealNameInfo";
    private static final String GET_VERIFY_CODE_API = "api/v1/code";
    private static final String LOGIN_API = "api/v1/login";
    private static final String GUEST_LOGIN   = "api/v1/visitor";
    private static final String LOGIN_BY_CODE = "api/v1/loginByCode";
    private static final String LOGIN_DEVICES = "api/v1/devices";
    private static final String REAL_NAME = "api/v1/anti/realName";
    private static final String REFRESH_TOKEN = "api/v1/refresh";
    private static final String RESET_PASSWORD_API = "api/v2/reset";
    private static final String SIGNUP_API = "api/v1/signupByCode";
    private static final String START_GAME = "api/v1/anti/startGame";
    //----------------------------------
    //第三方登录
    private static final String FACEBOOK_LOGIN = "api/v1/oauth/facebook";
    /**
     * Third-party login paths, one per identity provider; the googlev2 path takes a Play Games
     * server auth code instead of Google tokens.
     */
    private static final String APPLE_LOGIN = "api/v1/oauth/apple";
    private static final String GOOGLE_LOGIN = "api/v1/oauth/google";
    private static final String VKID_LOGIN = "api/v1/oauth/vkid";
    private static final String GOOGLE_LOGIN_V2 = "api/v1/oauth/googlev2";
    //-----------------------------------


    protected static void authorityVerify(Context context, String token, IServerApiCallBack callback) {
        // Only verify uses getJson; it sends just the base parameters with the session token and
        // passes null for the extra argument that postJson does not take.
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        ServerApi.getJson(context, AUTHORITY_VERIFY, token, dataMap, null, callback);
    }

    protected static void bindByCode(Context context, String token, String username, String code, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // This endpoint takes the field as userName, while the other endpoints use username.
        dataMap.put("code", code);
        dataMap.put("userName", username);
        ServerApi.postJson(context, BIND_BY_CODE, token, dataMap, callback);
    }

    protected static void bsorder(Context context, String token, String serverId, String roleId, String productId, String payload, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Game-side identifiers for the order (server, role, product) plus a payload string put in
        // as given.
        dataMap.put("server_id", serverId);
        dataMap.put("role_id", roleId);
        dataMap.put("product_id", productId);
        dataMap.put("payload", payload);
        ServerApi.postJson(context, BS_ORDER, token, dataMap, callback);
    }

    protected static void changePwd(Context context, String token, String oldPassword, String newPassword, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        dataMap.put("old_password", oldPassword);
        dataMap.put("new_password", newPassword);
        // The new password is sent twice, as new_password and re_password, so the caller supplies
        // it only once.
        dataMap.put("re_password", newPassword);
        ServerApi.postJson(context, CHANGE_PWD, token, dataMap, callback);
    }

    protected static void destroyAccount(Context context, String token, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Account removal sends only the base parameters; the token is the only account-specific
        // value.
        ServerApi.postJson(context,DESTROY_USER, token, dataMap, callback);
    }

    protected static void destroyAccountByCode(Context context, String token, String userName, String code, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Removal by code sends the username together with a verification code.
        dataMap.put("username", userName);
        dataMap.put("code", code);
        ServerApi.postJson(context,DESTROY_USER_BYCODE, token, dataMap, callback);
    }

    protected static void getLoginDevices(Context context, String token, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        ServerApi.postJson(context, LOGIN_DEVICES, token, dataMap, callback);
    }

    protected static void getRealNameInfo(Context context, String token, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        ServerApi.postJson(context, GET_REAL_NAME_INFO, token, dataMap, callback);
    }

    protected static void getVerifyCode(Context context, String username, String state, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        dataMap.put("username", username);
        // The state argument is sent under the key reason.
        dataMap.put("reason", state);
        ServerApi.postJson(context, GET_VERIFY_CODE_API, "", dataMap, callback);
    }

    protected static void guestLogin(Context context, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Guest login sends no fields beyond the base parameters, with an empty token.
        ServerApi.postJson(context, GUEST_LOGIN, "", dataMap, callback);
    }

    protected static void login(Context context, String username, String password, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        dataMap.put("username", username);
        dataMap.put("password", password);
        // Plain password login; like every call made without a session, it passes an empty token.
        ServerApi.postJson(context, LOGIN_API, "", dataMap, callback);
    }

    protected static void loginByApple(Context context, String authorization_code, IServerApiCallBack callback) {
    }

    protected static void loginByCode(Context context, String username, String code, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        dataMap.put("username", username);
        dataMap.put("code", code);
        ServerApi.postJson(context,LOGIN_BY_CODE, "", dataMap, callback);
    }

    protected static void loginByFacebook(Context context, String access_token, String email, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        dataMap.put("id_token", access_token);
        dataMap.put("email", email);
        ServerApi.postJson(context, FACEBOOK_LOGIN, "", dataMap, callback);
    }

    protected static void loginByGoogle(Context context, String id_token, String access_token, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // The v1 Google login sends both the ID token and the access token.
        dataMap.put("id_token", id_token);
        dataMap.put("access_token", access_token);
        ServerApi.postJson(context,GOOGLE_LOGIN, "", dataMap, callback);
    }

    protected static void loginByGoogleV2(Context context, String authCode, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // The Play Games server auth code goes under the key auth_code.
        dataMap.put("auth_code", authCode);
        ServerApi.postJson(context, GOOGLE_LOGIN_V2, "", dataMap, callback);
    }

    protected static void loginByVkid(Context context, String accessToken, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // VK ID login sends only the access token.
        dataMap.put("access_token", accessToken);
        ServerApi.postJson(context, VKID_LOGIN, "", dataMap, callback);
    }

    protected static void realName(Context context, String token, String name, String id_no, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Name and ID number go as real_name and id_number, sent with the session token.
        dataMap.put("real_name", name);
        dataMap.put("id_number", id_no);
        ServerApi.postJson(context,REAL_NAME, token, dataMap, callback);
    }

    protected static void refreshToken(Context context, String access_token, String refresh_token, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Refresh passes both tokens as body fields and an empty session token.
        dataMap.put("access_token", access_token);
        dataMap.put("refresh_token", refresh_token);
        ServerApi.postJson(context, REFRESH_TOKEN, "", dataMap, callback);
    }

    protected static void resetPassword(Context context, String username, String code, String password, String repassword, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Reset sends the username, the code and the new password.
        dataMap.put("username", username);
        dataMap.put("code", code);
        dataMap.put("password", password);
        ServerApi.postJson(context, RESET_PASSWORD_API, "", dataMap, callback);
    }

    protected static void signup(Context context, String username, String code, String password, String repassword, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Sign-up sends password and re_password as given, along with the username and code.
        dataMap.put("username", username);
        dataMap.put("code", code);
        dataMap.put("password", password);
        dataMap.put("re_password", repassword);
        ServerApi.postJson(context, SIGNUP_API, "", dataMap, callback);
    }

    protected static void startGame(Context context, String token, String openId, IServerApiCallBack callback) {
        Map<String, String> dataMap = ServerApi.newParamMap(context);
        // Start-game sends open_id together with the session token.
        dataMap.put("open_id", openId);
        ServerApi.postJson(context, START_GAME, token, dataMap, callback);
    }
}
