/*
 * Connects the Play Games helper to the shared auth-channel interface, forwarding login and logout
 * to one lazily created GoogleAuthV2Helper.
 */
package com.landenex.android.authchannel.google;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.callback.IAuthCallback;

public class landenexAuthChannel implements IsnsdkAuthChannel {

    GoogleAuthV2Helper authHelper;

    public landenexAuthChannel() {
    }

    @Override
    public void init(Activity activity, String appId) {
        // The helper is created only here and only once, so init must run before login or logout,
        // which would otherwise use a null field.
        if (authHelper == null) {
            authHelper = new GoogleAuthV2Helper(activity);
        }
    }

    @Override
    public void login(Activity activity, IAuthCallback callback) {
        authHelper.googleLogin(activity, callback);
    }

    @Override
    public void logout(Activity activity, IAuthCallback callback) {
        authHelper.googleLogout(activity, callback);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
