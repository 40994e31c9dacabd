/*
 * Drives the SDK's login flows end to end through the example game, as a player would. Each test
 * seeds accounts on the SdkServer, runs initGame, and opens the user-center dialog through
 * landenexUePlugin.login. It then types into and clicks that dialog's views. Results are read from
 * four places: the JSON messages sent to UeNativeSide (found with awaitMessage), the server's
 * stored accounts and recorded requests, the user manager, and side effects such as toasts,
 * MyTracker events, the clipboard and MediaStore inserts.
 */
package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.awaitMessage;
import static com.landenex.example.ExampleHost.runUntil;
import static com.landenex.example.ExampleHost.startRequested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landenex.android.lib.R;
import com.landenex.android.lib.landenexUserManager;
import com.landenex.stubs.SdkServer;
import com.landenex.stubs.UeNativeSide;
import com.my.tracker.MyTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/**
 * Account login, register, reset password, code login, guest login, history login, real-name
 * gate, play-time limit, logout, and the mistakes the login screens check before sending
 * anything.
 */
public class LoginTest extends SdkTestBase {

    /**
     * The reset view for alice@example.com (password "old"), with the code the server sent typed in.
     */
    private Dialog resetViewWithCode() {
        server.addAccount("alice@example.com", "old");
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.tv_forgot_password);
        type(dialog, R.id.et_account, "alice@example.com");
        // sendCode waits until the server holds a code for this account under reason "resetPswd",
        // then fills the code view. Callers therefore start with only the two password fields left
        // to fill. The reason must match what the reset view requests, or the wait cannot succeed.
        sendCode(dialog, "alice@example.com", "resetPswd");
        return dialog;
    }

    @Test
    public void accountLoginReportsAndStoresTheUser() {
        SdkServer.Account alice = server.addAccount("alice@example.com", "secret1");
        initGame("sea");

        // login opens a new user center and fills and submits the login view. It returns the first
        // login message after the message count taken before the call.
        JsonObject login = login("alice@example.com", "secret1");

        assertEquals(1000, login.get("code").getAsInt());
        JsonObject user = login.getAsJsonObject("data");
        assertEquals(alice.userId, user.get("user_id").getAsString());
        assertFalse(user.get("access_token").getAsString().isEmpty());
        // Only one account has logged in, so the stored user list is checked at index 0.
        assertEquals(alice.userId, landenexUserManager.instance.currentUserList().get(0).toJson().get("user_id").getAsString());
        // A successful login finishes the SDK activity, so the game is in front again.
        assertTrue(sdkActivity.isFinishing());
        // The last MyTracker event must be the login, and it carries the user id as openId.
        Map.Entry<String, Map<String, String>> adEvent = MyTracker.trackedEvents.get(MyTracker.trackedEvents.size() - 1);
        assertEquals("login", adEvent.getKey());
        assertEquals(alice.userId, adEvent.getValue().get("openId"));
    }

    @Test
    public void registerReturnsToLoginWithTheAccount() {
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.tv_register);
        type(dialog, R.id.et_account, "bob@example.com");
        sendCode(dialog, "bob@example.com", "signup");
        type(dialog, R.id.et_password, "pass1");
        type(dialog, R.id.et_confirm_password, "pass1");
        click(dialog, R.id.btn_register);

        // After registering, the dialog's content swaps back to the login view. The appearance of
        // btn_login marks that swap, and the account field must already hold the new address.
        runUntil(() -> dialog.findViewById(R.id.btn_login) != null);
        assertEquals("bob@example.com", text(dialog, R.id.et_account));
        // The server kept the password from the form, so the register request was really sent with
        // matching fields.
        assertEquals("pass1", server.account("bob@example.com").password);
    }

    @Test
    public void resetPasswordThenTheNewOneLogsIn() {
        Dialog dialog = resetViewWithCode();
        type(dialog, R.id.et_password, "new1");
        type(dialog, R.id.et_confirm_password, "new1");
        click(dialog, R.id.btn_reset);

        runUntil(() -> dialog.findViewById(R.id.btn_login) != null);
        assertEquals("alice@example.com", text(dialog, R.id.et_account));
        type(dialog, R.id.et_password, "new1");
        click(dialog, R.id.btn_login);
        // This test has no earlier login message, so searching from 0 finds the one from this
        // click.
        assertEquals(1000, awaitMessage("login", 0).get("code").getAsInt());
    }

    @Test
    public void serverAskingForACodeSwitchesToCodeLogin() {
        // With needsCodeLogin set, the server answers the password login in a way that makes the
        // dialog swap to the code-login view (et_verify_code appears). The account carries over to
        // that view.
        server.addAccount("13800000000", "pw").needsCodeLogin = true;
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        type(dialog, R.id.et_account, "13800000000");
        type(dialog, R.id.et_password, "pw");
        click(dialog, R.id.btn_login);

        runUntil(() -> dialog.findViewById(R.id.et_verify_code) != null);
        assertEquals("13800000000", text(dialog, R.id.et_account));
        // "login" is the code reason the code-login view requests.
        sendCode(dialog, "13800000000", "login");
        click(dialog, R.id.btn_login);
        assertEquals(1000, awaitMessage("login", 0).get("code").getAsInt());
    }

    @Test
    public void guestLoginShowsTheAccountSavesItAndLogsIn() {
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.tv_guest);
        runUntil(() -> dialog.findViewById(R.id.btn_save) != null);
        // The guest's username comes from the user manager's current user. Looking it up on the
        // server gives the password the server generated for it.
        SdkServer.Account guest = server.account(landenexUserManager.instance.currentUser.toJson().get("username").getAsString());
        assertEquals(app.getString(R.string.guest_account, guest.username), text(dialog, R.id.tv_account));
        assertEquals(app.getString(R.string.guest_password, guest.password), text(dialog, R.id.tv_password));

        // Saving copies the credentials to the clipboard and inserts a PNG into MediaStore under
        // Pictures, named after the username. It also logs in, and the login message's channel is
        // "guest".
        click(dialog, R.id.btn_save);
        JsonObject login = awaitMessage("login", 0);
        assertEquals("guest", login.getAsJsonObject("data").get("channel").getAsString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(guest.password));
        // The first insert on the content resolver is the guest image, and its ContentValues give
        // the file name, MIME type and folder.
        ContentValues saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("guest-img-" + guest.username + ".png", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void storedTokenLogsInFromTheHistoryView() {
        server.addAccount("alice@example.com", "secret1");
        server.addAccount("bob@example.com", "secret2");
        initGame("sea");
        // Two logins store two users, with alice logged in last.
        login("bob@example.com", "secret2");
        login("alice@example.com", "secret1");

        Dialog dialog = openUserCenter(landenexUePlugin::login);
        // Once users are stored, the user center opens on the history view, which has the "other
        // account" link instead of login fields.
        assertNotNull(dialog.findViewById(R.id.tv_other_account_login));
        // the account picker lists both stored users
        click(dialog, R.id.iv_func);
        Dialog picker = dialogOf(sdkActivity, "landenexUserHistoryDialog");
        assertEquals(2, ((ListView) picker.findViewById(R.id.lv_users)).getAdapter().getCount());
        picker.dismiss();

        // The message count is taken here so that the login messages from the two setup logins are
        // skipped.
        int from = UeNativeSide.messages.size();
        click(dialog, R.id.btn_login);
        assertEquals(1000, awaitMessage("login", from).get("code").getAsInt());
        // A history login must reach the server's /api/v1/verify endpoint.
        assertTrue(server.requested("/api/v1/verify"));

        // "other account" goes to the login view, back arrow shown
        dialog = openUserCenter(landenexUePlugin::login);
        click(dialog, R.id.tv_other_account_login);
        assertNotNull(dialog.findViewById(R.id.btn_login));
        // The back arrow must be visible on a login view reached from the history view.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_back).getVisibility());
    }

    @Test
    public void realNameGateOpensTheRealNameView() {
        // an email account: being bound is not being verified
        SdkServer.Account carol = server.addAccount("carol@example.com", "pw");
        // Setting canLogin to false with realNameState 1 makes the login answer raise the
        // real-name alert. Its title must be real_name_need_confirm.
        carol.canLogin = false;
        carol.realNameState = 1;
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        type(dialog, R.id.et_account, "carol@example.com");
        type(dialog, R.id.et_password, "pw");
        click(dialog, R.id.btn_login);

        Dialog alert = dialogOf(sdkActivity, "landenexMessageBox_alert");
        assertEquals(app.getString(R.string.real_name_need_confirm), ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        alert.findViewById(R.id.btn_confirm).performClick();
        runUntil(() -> dialog.findViewById(R.id.et_real_name) != null);
        // only init so far: no login until the real name is in
        assertEquals(1, UeNativeSide.messages.size());

        type(dialog, R.id.et_real_name, "Carol Chen");
        type(dialog, R.id.et_id_number, "110101199001011234");
        click(dialog, R.id.btn_commit);
        // Submitting the name and id number stores realName on the server. Only then does the
        // login message arrive, reporting can_login as true.
        JsonObject login = awaitMessage("login", 0);
        assertTrue(login.getAsJsonObject("data").get("can_login").getAsBoolean());
        assertEquals("Carol Chen", carol.realName);
    }

    @Test
    public void minorPlayTimeRunsOutIntoLogout() {
        // realType 32 together with a two-second remainder gives this login a play-time limit that
        // runs out within a few rounds.
        server.addAccount("dan", "pw").realType = 32;
        server.minorRemainderSeconds = 2;
        initGame("sea");
        login("dan", "pw");
        // the play-time timer runs on the game's clock
        runUntil(() -> {
            // Each round moves Robolectric's main-looper clock by one second, so the SDK's timer
            // can fire. Rounds continue until the SDK asks the game to start an activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(game).peekNextStartedActivity() != null;
        });
        // startRequested launches the requested activity. Its alert message must contain
        // children_limit_time, and confirming the alert sends logout and finishes the activity.
        Activity timeout = startRequested(game);
        Dialog alert = dialogOf(timeout, "landenexMessageBox_alert");
        assertTrue(((TextView) alert.findViewById(R.id.tv_message)).getText().toString().contains(app.getString(R.string.children_limit_time)));
        alert.findViewById(R.id.btn_confirm).performClick();
        awaitMessage("logout", 0);
        assertTrue(timeout.isFinishing());
    }

    @Test
    public void logoutClearsTheTokenAndTellsTheGame() {
        server.addAccount("alice@example.com", "secret1");
        initGame("sea");
        login("alice@example.com", "secret1");

        // Logging out must clear the current user's login state, send a logout message, and track
        // a MyTracker logout event.
        landenexUePlugin.logout();
        awaitMessage("logout", 0);
        assertFalse(landenexUserManager.instance.currentUser.isLogin());
        assertEquals("logout", MyTracker.trackedEvents.get(MyTracker.trackedEvents.size() - 1).getKey());
    }

    @Test
    public void loginMistakesAreShownWithoutOrWithTheServerMessage() {
        server.addAccount("alice@example.com", "secret1");
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::login);

        // An empty account shows input_account_hint. An empty password then shows
        // input_password_hint. Neither click may reach the server, which the unrequested
        // /api/v1/login shows.
        click(dialog, R.id.btn_login);
        assertEquals(app.getString(R.string.input_account_hint), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.et_account, "alice@example.com");
        click(dialog, R.id.btn_login);
        assertEquals(app.getString(R.string.input_password_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requested("/api/v1/login"));

        type(dialog, R.id.et_password, "wrong");
        click(dialog, R.id.btn_login);
        // A wrong password does reach the server, and the toast then shows the server's own
        // message once the answer arrives. String.valueOf turns the toast's CharSequence into a
        // String, so equals compares text rather than types.
        runUntil(() -> "wrong account or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void resetWithDifferentPasswordsIsRefusedOnTheDevice() {
        Dialog dialog = resetViewWithCode();
        type(dialog, R.id.et_password, "new1");
        type(dialog, R.id.et_confirm_password, "new2");
        click(dialog, R.id.btn_reset);

        // A mismatch is caught before any request: the toast appears, /api/v2/reset is never
        // requested, and the stored password stays "old".
        assertEquals(app.getString(R.string.two_password_is_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requested("/api/v2/reset"));
        assertEquals("old", server.account("alice@example.com").password);
    }
}
