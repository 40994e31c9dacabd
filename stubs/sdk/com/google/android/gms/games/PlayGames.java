/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games), which
 * no registry here serves. Only the members the SDK's Google auth channel calls. See README.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private static final GamesSignInClient signInClient = new GamesSignInClient();

    /**
     * One sign-in session per process, as the Play Games app keeps one player signed in.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize has not been called");
        }
        return signInClient;
    }
}
