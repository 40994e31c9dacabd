/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games), which
 * no registry here serves. Only the members the SDK's Google auth channel calls. See README.
 */
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
