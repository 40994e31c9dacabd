/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games), which
 * no registry here serves. Only the members the SDK's Google auth channel calls. See README.
 */
package com.google.android.gms.games.gamessignin;

public final class AuthResponse {
    private final String authCode;

    public AuthResponse(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
