/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games), which
 * no registry here serves. Only the members the SDK's Google auth channel calls. See README.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static boolean initialized;

    /**
     * Must run before PlayGames.getGamesSignInClient, as with the real library.
     */
    public static void initialize(Context context) {
        initialized = true;
    }
}
