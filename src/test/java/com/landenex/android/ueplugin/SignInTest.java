/*
 * Drives the plugin's sign-in dialog through the Google and Facebook channels, and through a
 * listed channel that has no button. Each test starts the game in the single "sea" zone with
 * initGame, opens the dialog through landenexUePlugin.login and clicks a channel button. Results
 * are read back from the game's "login" message, the in-memory SdkServer's accounts and request
 * log, toasts, or the next started activity. Tests that edit the application meta-data put the old
 * value back in a finally block, so the change does not outlive the test.
 */
package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.awaitMessage;
import static com.landenex.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.landenex.android.lib.R;
import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.stubs.SdkServer;
import com.landenex.stubs.UeNativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Google sign-in (Play Games stand-in), Facebook sign-in (real Facebook SDK), and a
 * listed channel that is not present.
 */
public class SignInTest extends SdkTestBase {

    @Test
    public void googleSignInLogsInWithTheServerAuthCode() {
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.iv_google);

        // 1000 is the server's success code. The stub server keeps the auth code up to its last
        // slash as the Google id, so a code shaped web-client-id/player-id/fresh gives the account
        // name google:web-client-id/player-id, which is why the prefix below holds.
        JsonObject login = awaitMessage("login", 0);
        assertEquals(1000, login.get("code").getAsInt());
        assertEquals("google", login.getAsJsonObject("data").get("channel").getAsString());
        // the account is made from an auth code issued for the manifest's web client id
        assertTrue(login.getAsJsonObject("data").get("username").getAsString()
                .startsWith("google:example-web-client.apps.googleusercontent.com/"));

        // the same player signing in again is the same user
        int from = UeNativeSide.messages.size();
        // The message count taken just before is passed to awaitMessage, so the earlier login
        // answer is not matched again. The second auth code differs only after its last slash, so
        // the server finds the account made above and answers with the same user_id.
        dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.tv_other_account_login);
        click(dialog, R.id.iv_google);
        assertEquals(login.getAsJsonObject("data").get("user_id").getAsString(),
                awaitMessage("login", from).getAsJsonObject("data").get("user_id").getAsString());
    }

    @Test
    public void googleSignInWithoutAWebClientIdFails() {
        // The old value is kept so the finally block can put it back; with the key removed, the
        // SDK has no web client id to request an auth code for.
        String clientId = metaData().getString("com.landenex.android.GoogleOAuthId");
        metaData().remove("com.landenex.android.GoogleOAuthId");
        try {
            initGame("sea");
            Dialog dialog = openUserCenter(landenexUePlugin::login);
            click(dialog, R.id.iv_google);
            // Waits for the failure toast, then checks that no exchange request reached the
            // server, since there is no code to trade.
            runUntil(() -> app.getString(R.string.google_login_get_auth_code_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(server.requested("/api/v1/oauth/googlev2"));
        } finally {
            metaData().putString("com.landenex.android.GoogleOAuthId", clientId);
        }
    }

    @Test
    public void facebookSignInWithACurrentTokenLogsIn() {
        initGame("sea");
        // a Facebook app already signed in on this device
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1",
                Collections.singletonList("email"), null, null, null, null, null, null, null));
        // The token set just above is already current, so the SDK can sign in without showing
        // Facebook's login screen.
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.iv_facebook);

        JsonObject login = awaitMessage("login", 0);
        assertEquals("facebook", login.getAsJsonObject("data").get("channel").getAsString());
        // The server names Facebook accounts facebook:<id_token>, so finding facebook:fb-token-1
        // shows the access token itself was sent as id_token. The server stores the request's
        // email and defaults it to empty, so the empty email shows none came with the token.
        SdkServer.Account account = server.account("facebook:fb-token-1");
        assertEquals("", account.email);
    }

    @Test
    public void facebookSignInWithoutATokenOpensFacebooksLogin() {
        initGame("sea");
        // Clears any token left over, so the SDK has to ask Facebook for one.
        AccessToken.setCurrentAccessToken(null);
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.iv_facebook);

        // The Facebook login screen is started from the SDK's own activity.
        Intent started = shadowOf(sdkActivity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listedChannelThatIsNotPresentHasNoButton() {
        String logins = metaData().getString("com.landenex.android.EnableLoginList");
        // vkid is listed but, as the assertions expect, has no channel here, so only google should
        // register. The list is restored right after initGame; the test relies on it being read
        // during init, so the dialog below still reflects it.
        metaData().putString("com.landenex.android.EnableLoginList", "google,vkid");
        try {
            initGame("sea");
        } finally {
            metaData().putString("com.landenex.android.EnableLoginList", logins);
        }
        Dialog dialog = openUserCenter(landenexUePlugin::login);

        // Only channels that are both present and listed register. Facebook and the guest frame
        // are hidden because the list does not name them.
        assertEquals(Collections.singleton("google"), IsnsdkAuthChannel.channels.keySet());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_google).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_vkid).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_facebook).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_guest_frame).getVisibility());
    }
}
