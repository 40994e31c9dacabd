package com.landenex.android.share.callback;

import java.util.Map;

/**
 * AuthCallback
 */

public interface IAuthCallback {

    /**
     * When authorization is successful to call back
     */
    void onLoginSucceed(String platform, Map<String, String> userInfo);

    /**
     * Logout and call back
     */
    void onLogoutSucceed(String platform);

    /**
     * Authorization failure callback
     */
    void onLoginFailed(String platform, String reason);
}
