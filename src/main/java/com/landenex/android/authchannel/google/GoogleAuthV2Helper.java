/*
 * Signs a player in to Google Play Games and turns the session into a server auth code. The
 * constructor initializes the Play Games SDK. googleLogin stores the callback, checks for an
 * existing session and falls back to interactive sign-in; on success both paths run
 * handleGoogleLoginResult, which requests server-side access and reports the code or a failure
 * through the stored callback. Because handleGoogleLoginResult reads that callback field, it
 * depends on googleLogin having set it first. Logout makes no Play Games call and only reports
 * success.
 */
package com.landenex.android.authchannel.google;

import android.app.Activity;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;
import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GoogleAuthV2Helper {
    /**
     * Callback kept from the latest googleLogin call, and the asynchronous listeners read this
     * field when they finish, so a second login started before the first completes sends both
     * results to the newer callback.
     */
    IAuthCallback mCallback;
    public GoogleAuthV2Helper(Activity activity) {
        // Play Games v2 needs this initialization before sign-in clients are used, so the helper
        // must be built before googleLogin runs.
        PlayGamesSdk.initialize(activity);
    }

    public void googleLogin(Activity activity, IAuthCallback callback) {
        this.mCallback = callback;
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            // A failed check task counts as not authenticated, so an error here leads to the
            // interactive sign-in rather than a failure report.
            boolean isAuthenticated = isAuthenticatedTask.isSuccessful() &&
                    isAuthenticatedTask.getResult().isAuthenticated();
            if (isAuthenticated) {
                handleGoogleLoginResult(activity, gamesSignInClient);
            } else {
                // Not signed in yet: start the interactive sign-in.
                gamesSignInClient.signIn().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                        handleGoogleLoginResult(activity, gamesSignInClient);
                    } else {
                        landenexLog.e("google sign in failed.");
                        if (mCallback != null) {
                            // The failure text is chosen in order: a canceled task gives a fixed
                            // canceled message, otherwise the exception's localized message,
                            // otherwise the generic "login failed"; the return after an exception
                            // keeps the generic message from being sent as well.
                            if (task.isCanceled()) {
                                mCallback.onLoginFailed("google", "google login canceled");
                            } else {
                                Throwable throwable = task.getException();
                                if (throwable != null) {
                                    mCallback.onLoginFailed("google", throwable.getLocalizedMessage());
                                    return;
                                }
                                mCallback.onLoginFailed("google", "login failed");
                            }
                        }
                    }
                });
            }
        });
    }

    public void googleLogout(Activity activity, IAuthCallback callback) {
        //no impl for google play, just return success
        if (callback != null) {
            // The activity argument is not used, and with a null callback the call does nothing.
            callback.onLogoutSucceed("google");
        }
    }

    public void handleGoogleLoginResult(Activity activity, GamesSignInClient gamesSignInClient) {
        // The OpenID, email and profile scopes are requested along with the server auth code.
        List<AuthScope> scopeList = new ArrayList<>();
        scopeList.add(AuthScope.OPEN_ID);
        scopeList.add(AuthScope.EMAIL);
        scopeList.add(AuthScope.PROFILE);
        String webclientId = landenexTools.getApplicationMetaValue(activity, "com.landenex.android.GoogleOAuthId");
        // The web client id comes from the manifest meta-data "com.landenex.android.GoogleOAuthId".
        // The true argument asks for a refresh token to be issued again.
        Task<AuthResponse> tokenTask = gamesSignInClient.requestServerSideAccess(
                webclientId,
                true,
                scopeList
        );
        tokenTask.addOnCompleteListener((task) ->{
            if (task.isSuccessful()) {
                // On success the result map carries the single key authCode.
                String authorizationCode = task.getResult().getAuthCode();
                Hashtable<String, String> result = new Hashtable<>();
                result.put("authCode", authorizationCode);
                mCallback.onLoginSucceed("google", result);
            } else {
                landenexLog.e("google get auth code failed.");
                // Exception contains more information about the issue
                Exception exception = task.getException();
                // On failure the exception, when present, is only logged, and the callback gets
                // the fixed key google_login_get_auth_code_failed rather than the exception's
                // message.
                if(exception != null){
                    landenexLog.exception(exception);
                }
                if(mCallback != null) {
                    mCallback.onLoginFailed("google", "google_login_get_auth_code_failed");
                }
            }});
    }
}
