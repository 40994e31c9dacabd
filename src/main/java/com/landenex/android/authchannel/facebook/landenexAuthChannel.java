/*
 * Exposes Facebook sign-in as an IsnsdkAuthChannel by delegating to one FacebookAuthHelper. init
 * must run before the other methods, because they use the helper without a null check.
 */
package com.landenex.android.authchannel.facebook;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.callback.IAuthCallback;

public class landenexAuthChannel implements IsnsdkAuthChannel {

    FacebookAuthHelper authHelper;

    @Override
    public void init(Activity activity, String appKey) {
        // Repeated init calls keep the first helper.
        if (authHelper == null) {
            authHelper = new FacebookAuthHelper(activity);
        }
    }

    @Override
    public void login(Activity activity, IAuthCallback callback) {
        authHelper.facebookLogin(activity, callback);
    }

    @Override
    public void logout(Activity activity, IAuthCallback callback) {
        authHelper.facebookLogout(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        authHelper.onActivityResult(activity, requestCode, resultCode, data);
    }
}
