/*
 * Tests the user-center screens that landenexUePlugin.userManage and anti open, against accounts
 * kept by SdkServer. Helpers log a stored account in, open the account-manage view, or confirm a
 * message box found by its tag. Each test then clicks and types through the views. It checks
 * toasts, the native messages the game receives, the user manager's current user, and the server's
 * accounts and request log. Input mistakes are expected to stop at a toast before any request is
 * made, which the tests prove with server.requested.
 */
package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.awaitMessage;
import static com.landenex.example.ExampleHost.runUntil;
import static com.landenex.example.ExampleHost.startRequested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landenex.android.lib.R;
import com.landenex.android.lib.landenexUserManager;
import com.landenex.stubs.SdkServer;
import com.landenex.stubs.UeNativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * User center, change password, bind and destroy account, login devices, anti, and the mistakes
 * these screens check before sending anything.
 */
public class UserCenterTest extends SdkTestBase {

    /**
     * Creates the account with password pw1, starts the game in the given zone and logs in. The
     * returned server record is the one the server keeps, so a test can change its fields to steer
     * later server answers.
     */
    private SdkServer.Account loggedIn(String zone, String account) {
        SdkServer.Account user = server.addAccount(account, "pw1");
        initGame(zone);
        login(account, "pw1");
        return user;
    }

    /**
     * The account-manage view of the logged-in user's user center.
     */
    private Dialog accountManage() {
        // func_item_1 is the account-manage entry, as the labels checked in the first test show.
        Dialog dialog = openUserCenter(landenexUePlugin::userManage);
        click(dialog, R.id.func_item_1);
        return dialog;
    }

    private static String funcName(Dialog dialog, int item) {
        // Each function item holds its label in a tv_func_name child view.
        return ((TextView) dialog.findViewById(item).findViewById(R.id.tv_func_name)).getText().toString();
    }

    private void confirm(String tag) {
        // Message boxes are looked up by tag on the SDK's activity; runUntil then runs the work
        // that the click posts.
        dialogOf(sdkActivity, tag).findViewById(R.id.btn_confirm).performClick();
        runUntil(() -> true);
    }

    @Test
    public void userCenterListsTheFunctionsAndLogsOut() {
        loggedIn("sea", "alice@example.com");
        Dialog dialog = openUserCenter(landenexUePlugin::userManage);

        // The shown name keeps the first and last letters before the @ and masks the rest, so
        // alice becomes a***e.
        assertEquals("a***e@example.com", text(dialog, R.id.tv_name));
        assertEquals(app.getString(R.string.usercenter_account_manage), funcName(dialog, R.id.func_item_1));
        assertEquals(app.getString(R.string.usercenter_login_manage), funcName(dialog, R.id.func_item_2));
        assertEquals(app.getString(R.string.usercenter_agreement), funcName(dialog, R.id.func_item_3));
        assertEquals(app.getString(R.string.usercenter_logout), funcName(dialog, R.id.func_item_4));
        // The sea zone has four functions; the fifth slot is invisible, which in Android still
        // keeps its space in the layout.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.func_item_5).getVisibility());

        int from = UeNativeSide.messages.size();
        // Logging out asks first. Confirming sends logout to the game, and the user stays current
        // but is no longer logged in while the dialog returns to the login view.
        click(dialog, R.id.func_item_4);
        confirm("landenexMessageBox_confirm");
        awaitMessage("logout", from);
        assertFalse(landenexUserManager.instance.currentUser.isLogin());
        assertNotNull(dialog.findViewById(R.id.btn_login));
    }

    @Test
    public void userCenterWithoutALoginShowsTheLoginView() {
        initGame("sea");
        Dialog dialog = openUserCenter(landenexUePlugin::userManage);
        assertNotNull(dialog.findViewById(R.id.btn_login));
        // back from a view opened over it comes back to the login view
        click(dialog, R.id.tv_register);
        click(dialog, R.id.iv_back);
        assertNotNull(dialog.findViewById(R.id.btn_login));
    }

    @Test
    public void cnRegionAddsRealNameInfo() {
        SdkServer.Account alice = loggedIn("cn", "alice@example.com");
        Dialog dialog = openUserCenter(landenexUePlugin::userManage);
        // In cn the third slot holds real-name info instead of the agreement.
        assertEquals(app.getString(R.string.usercenter_real_name), funcName(dialog, R.id.func_item_3));

        // no record yet (1018): the real-name view
        click(dialog, R.id.func_item_3);
        // While realName is null the server answers 1018, and the SDK then opens the real-name
        // form, which appears after the request completes.
        runUntil(() -> dialog.findViewById(R.id.et_real_name) != null);
        click(dialog, R.id.iv_back);

        // a known record: shown in an alert
        alice.realName = "Alice Li";
        alice.idNumber = "110101199001011234";
        // With a name and ID number now on the server record, the same item shows them in an alert
        // instead of the form.
        click(dialog, R.id.func_item_3);
        Dialog info = dialogOf(sdkActivity, "landenexMessageBox_alert");
        assertTrue(text(info, R.id.tv_message).contains("Alice Li"));
        assertTrue(text(info, R.id.tv_message).contains("110101199001011234"));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        loggedIn("sea", "alice@example.com");
        Dialog dialog = accountManage();
        click(dialog, R.id.frame_change_password);
        type(dialog, R.id.et_old_password, "pw1");
        type(dialog, R.id.et_new_password, "pw2");
        type(dialog, R.id.et_confirm_password, "pw2");
        click(dialog, R.id.btn_commit);
        // Seeing frame_bind again means the dialog is back on the account-manage view.
        runUntil(() -> dialog.findViewById(R.id.frame_bind) != null);
        assertEquals(app.getString(R.string.usercenter_change_password_success), ShadowToast.getTextOfLatestToast());

        int from = UeNativeSide.messages.size();
        Dialog loginView = openUserCenter(landenexUePlugin::login);
        click(loginView, R.id.tv_other_account_login);
        type(loginView, R.id.et_account, "alice@example.com");
        type(loginView, R.id.et_password, "pw1");
        click(loginView, R.id.btn_login);
        // The old password now fails with the server's own message. String.valueOf keeps the
        // comparison working while the toast text is still null.
        runUntil(() -> "wrong account or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The new password logs in, answering with code 1000.
        type(loginView, R.id.et_password, "pw2");
        click(loginView, R.id.btn_login);
        assertEquals(1000, awaitMessage("login", from).get("code").getAsInt());
    }

    @Test
    public void bindAddsTheEmailToTheAccount() {
        // erin has no @ and is not seven or more digits, so the server record starts with no email
        // and no phone.
        SdkServer.Account erin = loggedIn("sea", "erin");
        Dialog dialog = accountManage();
        click(dialog, R.id.frame_bind);
        type(dialog, R.id.et_bind, "erin@example.com");
        // The server sends a bind code only to a name that no account uses yet.
        sendCode(dialog, "erin@example.com", "bind");
        click(dialog, R.id.btn_commit);

        // The bind request writes the email onto the server record.
        runUntil(() -> dialog.findViewById(R.id.frame_bind) != null);
        assertEquals("erin@example.com", erin.email);
    }

    @Test
    public void destroyingAnUnboundAccountLogsOut() {
        loggedIn("sea", "erin");
        Dialog dialog = accountManage();
        int from = UeNativeSide.messages.size();
        // An account with nothing bound is removed after a single confirmation, without a code.
        click(dialog, R.id.frame_destroy_account);
        confirm("landenexMessageBox_confirm");

        awaitMessage("logout", from);
        runUntil(() -> server.account("erin") == null);
        // Unlike a plain logout, destroying the account leaves no current user.
        assertNull(landenexUserManager.instance.currentUser);
        assertNotNull(dialog.findViewById(R.id.btn_login));
    }

    @Test
    public void destroyingABoundAccountNeedsACode() {
        loggedIn("sea", "alice@example.com");
        Dialog dialog = accountManage();
        click(dialog, R.id.frame_destroy_account);
        confirm("landenexMessageBox_confirm");
        // A bound account goes on to a code form after the confirmation.
        runUntil(() -> dialog.findViewById(R.id.et_verify_code) != null);

        // an empty code is refused on the device
        click(dialog, R.id.btn_commit);
        assertEquals(app.getString(R.string.input_verify_code_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requested("/api/v1/removeByCode"));

        int from = UeNativeSide.messages.size();
        // A code sent to the bound email for reason destroy; the server removes the account only
        // when the code matches.
        sendCode(dialog, "alice@example.com", "destroy");
        click(dialog, R.id.btn_commit);
        awaitMessage("logout", from);
        assertNull(server.account("alice@example.com"));
    }

    @Test
    public void loginDevicesAreListed() {
        loggedIn("sea", "alice@example.com");
        Dialog dialog = openUserCenter(landenexUePlugin::userManage);
        click(dialog, R.id.func_item_2);

        ListView devices = dialog.findViewById(R.id.lv_login_items);
        runUntil(() -> devices.getAdapter() != null);
        // The single login made one device entry, and the SDK marks that entry as the current
        // device.
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals(app.getString(R.string.current_device), ((TextView) row.findViewById(R.id.tv_common_tip)).getText().toString());
    }

    @Test
    public void antiDependsOnTheRealNameState() {
        // carol has neither email nor phone, and her record starts with realNameState 0.
        SdkServer.Account carol = server.addAccount("carol", "pw1");
        initGame("cn");
        // not logged in: a toast, nothing to show
        landenexUePlugin.anti();
        runUntil(() -> true);
        startRequested(game);
        runUntil(() -> "has not login".equals(ShadowToast.getTextOfLatestToast()));

        login("carol", "pw1");
        // With realNameState 0, anti shows the submitted toast and no form.
        landenexUePlugin.anti();
        runUntil(() -> true);
        startRequested(game);
        runUntil(() -> app.getString(R.string.real_name_submit_succeed).equals(ShadowToast.getTextOfLatestToast()));

        // Changed on the server record, then picked up by logging in again, since the login answer
        // carries real_name_state.
        carol.realNameState = 1;
        login("carol", "pw1");
        // Now anti opens the real-name form.
        Dialog dialog = openUserCenter(landenexUePlugin::anti);
        assertNotNull(dialog.findViewById(R.id.et_real_name));
    }

    @Test
    public void passwordChangeMistakesAreRefusedOnTheDevice() {
        loggedIn("sea", "alice@example.com");
        Dialog dialog = accountManage();
        click(dialog, R.id.frame_change_password);

        // The checks run in order: empty old password, empty new password, then new and confirm
        // passwords that differ. Each check stops at its own toast.
        click(dialog, R.id.btn_commit);
        assertEquals(app.getString(R.string.usercenter_old_password_hint), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.et_old_password, "pw1");
        click(dialog, R.id.btn_commit);
        assertEquals(app.getString(R.string.usercenter_new_password_hint), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.et_new_password, "pw2");
        type(dialog, R.id.et_confirm_password, "pw3");
        click(dialog, R.id.btn_commit);
        assertEquals(app.getString(R.string.two_password_is_not_match), ShadowToast.getTextOfLatestToast());
        // None of these attempts sent the password request.
        assertFalse(server.requested("/api/v1/password"));
    }
}
