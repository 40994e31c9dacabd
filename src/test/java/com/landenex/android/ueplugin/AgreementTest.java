/*
 * Drives the agreement and exit flows end to end. Most tests set up the game with initGame, call a
 * landenexUePlugin or landenexAgreement entry point, start the activity that call asked for, and
 * click buttons in the dialog found by its tag. Results are checked where they show: messages at
 * the native side, landenexSetting's stored flag, finishing activities and the next started
 * intent. The dialog's page is read back through page. The launch gate tests build
 * landenexAgreementActivity on their own, with the server's zone list.
 */
package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.awaitMessage;
import static com.landenex.example.ExampleHost.runUntil;
import static com.landenex.example.ExampleHost.startRequested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.landenex.android.agreement.R;
import com.landenex.android.agreement.landenexAgreement;
import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.share.landenexSetting;
import com.landenex.example.ExampleActivity;
import com.landenex.example.ExampleHost;
import com.landenex.stubs.UeNativeSide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Confirm agreement, show terms, exit game, launch gate activity, and the branches they rest on:
 * the links in the agreement text and the back-only mode.
 */
public class AgreementTest extends SdkTestBase {

    /**
     * The page the dialog's WebView shows, null before it loads one: loadData's data is read as a
     * URL-encoded data: URL, which ends at a '#'; loadDataWithBaseURL's as it is given.
     */
    private static String page(Dialog dialog) {
        // The dialog's WebView, looked up by its layout id.
        ShadowWebView web = shadowOf((WebView) dialog.findViewById(R.id.webview));
        if (web.getLastLoadDataWithBaseURL() != null) {
            return web.getLastLoadDataWithBaseURL().data;
        }
        // With limit 2, "a%20b#c" splits into "a%20b" and "c"; only the first part is decoded,
        // giving "a b".
        return web.getLastLoadData() == null ? null : Uri.decode(web.getLastLoadData().data.split("#", 2)[0]);
    }

    @Test
    public void agreeingIsStoredAndReported() {
        initGame("sea");
        landenexUePlugin.confirmAgreement(game);
        // A single idle pass runs whatever the call posted to the main looper, before the started
        // activity is looked for.
        runUntil(() -> true);
        Activity sdk = startRequested(game);
        click(dialogOf(sdk, "landenexAgreementDialog"), R.id.btn_agree);

        awaitMessage("agreeAgreement", 0);
        assertTrue(landenexSetting.isAgreementConfirmed());
        assertTrue(sdk.isFinishing());
        // The second init's message is searched from this index, so the one from initGame is
        // skipped.
        int from = UeNativeSide.messages.size();
        landenexUePlugin.init(game, ExampleHost.CONFIG);
        assertTrue(awaitMessage("init", from).getAsJsonObject("data").get("agreementConfirmed").getAsBoolean());
    }

    @Test
    public void disagreeingIsStoredAndReported() {
        initGame("sea");
        // Marked as agreed first, so the test shows that disagreeing clears the stored flag.
        landenexSetting.setAgreementConfirmed(app, true);
        landenexUePlugin.confirmAgreement(game);
        runUntil(() -> true);
        click(dialogOf(startRequested(game), "landenexAgreementDialog"), R.id.btn_disagree);

        awaitMessage("disagreeAgreement", 0);
        assertFalse(landenexSetting.isAgreementConfirmed());
    }

    @Test
    public void termsDialogShowsTheServersTermsAndCloses() {
        initGame("sea");
        landenexUePlugin.showAgreement(game, 2);
        runUntil(() -> true);
        Activity sdk = startRequested(game);
        Dialog terms = dialogOf(sdk, "landenexAgreementShow_2");
        // The terms come from the server, so the page is polled until the WebView has loaded
        // something.
        runUntil(() -> page(terms) != null);
        assertTrue(page(terms).contains("<h1>Terms 2</h1>"));
        assertTrue(page(terms).contains("100% of players"));
        // only the close button leaves: the back key does not close it
        terms.onBackPressed();
        // Idle, so a dismissal, if one had been posted, would have run before isShowing is
        // checked.
        runUntil(() -> true);
        assertTrue(terms.isShowing());

        click(terms, R.id.iv_close);
        // The close button ends the SDK activity as well as the dialog.
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void exitGameAsksFirst() {
        initGame("sea");
        landenexUePlugin.exitGame();
        runUntil(() -> true);
        Activity sdk = startRequested(game);
        click(dialogOf(sdk, "landenexMessageBox_confirm"), R.id.btn_cancel);
        // Cancel sends nothing: the count stays at the one message already there after initGame.
        assertEquals(1, UeNativeSide.messages.size());
        assertFalse(game.isFinishing());
        // the SDK activity does not stay on top of the game
        assertTrue(sdk.isFinishing());

        // A second exitGame starts a new SDK activity, so the request is read again.
        landenexUePlugin.exitGame();
        runUntil(() -> true);
        sdk = startRequested(game);
        click(dialogOf(sdk, "landenexMessageBox_confirm"), R.id.btn_confirm);
        awaitMessage("exitGame", 0);
        assertTrue(sdk.isFinishing());
        // Confirming finishes both the SDK activity and the game's activity.
        assertTrue(game.isFinishing());
    }

    @Test
    public void launchGateLoadsZonesThenAgreementThenTheGame() {
        // Two zones, so the gate needs a region choice; index 0 gives sea, as checked below.
        server.setZones("sea", "cn");
        // Built on its own, with no initGame before it.
        Activity gate = Robolectric.buildActivity(landenexAgreementActivity.class).setup().get();
        pickRegion(gate, 0);
        Dialog agreement = dialogOf(gate, "landenexAgreementDialog");
        // Agree or Disagree only: the back key does not close it
        agreement.onBackPressed();
        runUntil(() -> true);
        assertTrue(agreement.isShowing());
        click(agreement, R.id.btn_agree);

        // Agreeing starts the game's activity from the gate and finishes the gate.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(ExampleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
        assertEquals("sea", landenexSetting.getRegion());
        assertTrue(landenexSetting.isAgreementConfirmed());
    }

    @Test
    public void launchGateDisagreeSendsTheAppToTheBack() {
        // With one zone the test goes straight to the agreement dialog, with no pickRegion.
        server.setZones("sea");
        Activity gate = Robolectric.buildActivity(landenexAgreementActivity.class).setup().get();
        click(dialogOf(gate, "landenexAgreementDialog"), R.id.btn_disagree);
        // Time is moved on by a second, so any delayed step after disagreeing has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(gate.isFinishing());
        // Nothing is started: disagreeing only finishes the gate.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void confirmAgreementActivityAnswersRequest5650() {
        initGame("sea");
        // Called on landenexAgreement directly, not through the plugin; it starts the gate for a
        // result.
        landenexAgreement.confirmAgreement(game);
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(5650, request.requestCode);
        // The gate is built with the recorded intent, as the system would start it.
        Activity gate = Robolectric.buildActivity(landenexAgreementActivity.class, request.intent).setup().get();
        click(dialogOf(gate, "landenexAgreementDialog"), R.id.btn_agree);

        // The answer goes back as RESULT_OK with a "confirmed" extra set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        assertTrue(shadowOf(gate).getResultIntent().getBooleanExtra("confirmed", false));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void agreementLinksOpenTheTermsAndCnAddsTheChildTerms() {
        initGame("cn");
        // A name with '#' in it; the check below finds the whole name in the page.
        landenexSetting.appName = "Quest #1";
        landenexUePlugin.confirmAgreement(game);
        runUntil(() -> true);
        Activity sdk = startRequested(game);
        Dialog agreement = dialogOf(sdk, "landenexAgreementDialog");
        String html = page(agreement);
        assertTrue(html.contains("Welcome to Quest #1."));
        // With cn the text links terms 0, 1 and 2.
        assertTrue(html.contains("http://localhost/terms/0"));
        assertTrue(html.contains("http://localhost/terms/1"));
        assertTrue(html.contains("http://localhost/terms/2"));

        WebView webView = agreement.findViewById(R.id.webview);
        // The WebView client takes over a terms link, returning true, and opens that terms dialog
        // over the agreement.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, linkRequest("http://localhost/terms/1")));
        Dialog terms = dialogOf(sdk, "landenexAgreementShow_1");
        // Opened from a link, the terms dialog shows back and hides close, unlike the one
        // showAgreement opens.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.iv_back).getVisibility());
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.iv_close).getVisibility());
        runUntil(() -> page(terms) != null);
        assertTrue(page(terms).contains("<h1>Terms 1</h1>"));
    }

    @Test
    public void backOnlyModeHidesAgreeAndDisagree() {
        initGame("sea");
        landenexAgreement.showAgreement(game);
        // showAgreement starts the gate from the game's activity; the gate is built from that
        // intent.
        Activity gate = Robolectric.buildActivity(landenexAgreementActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Dialog agreement = dialogOf(gate, "landenexAgreementDialog");
        assertEquals(View.INVISIBLE, agreement.findViewById(R.id.btn_agree).getVisibility());
        assertEquals(View.INVISIBLE, agreement.findViewById(R.id.btn_disagree).getVisibility());
        // The prompt asking the player to agree is left out of the page too.
        assertFalse(page(agreement).contains(app.getString(R.string.agreement_prompt_agree)));

        click(agreement, R.id.iv_back);
        // In this mode the back button finishes the gate.
        assertTrue(gate.isFinishing());
    }
}
