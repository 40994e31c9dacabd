/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games), which
 * no registry here serves. Only the members the SDK's Google auth channel calls. Results come as
 * real play-services-tasks Tasks. See README.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

public final class GamesSignInClient {
    private boolean authenticated;
    /**
     * The Play Games player on this device; the same for every sign-in.
     */
    private final String playerId = "g" + Math.abs(UUID.randomUUID().getMostSignificantBits());

    GamesSignInClient() {
    }

    /**
     * False until signIn has run.
     */
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(authenticated));
    }

    /**
     * Stands for the player accepting the Play Games sign-in screen.
     */
    public Task<AuthenticationResult> signIn() {
        authenticated = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /**
     * A new one-time auth code for the given web client id: the id, the player's id and a fresh
     * part, as web-client-id/player-id/fresh. Fails when the player is not signed in or the id is
     * empty.
     */
    public Task<AuthResponse> requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List<AuthScope> scopes) {
        if (!authenticated) {
            return Tasks.forException(new IllegalStateException("player is not signed in"));
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("server client id is empty"));
        }
        return Tasks.forResult(new AuthResponse(serverClientId + "/" + playerId + "/" + UUID.randomUUID()));
    }
}
