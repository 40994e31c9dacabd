/*
 * Checks how the plugin creates the SDK at application start and how init picks a zone from the
 * server's zone list and reports it to the game. It also checks how reselectZone, lifecycle calls
 * and shut act afterwards. Most tests call initGame with the zone ids to serve. When more than one
 * zone is served, the SDK's activity asks for one and pickRegion chooses it by position. Calls
 * that post work are followed by runUntil(() -> true), and startRequested launches the activity
 * the SDK asked the game to start. Meta-data edits are undone in finally blocks.
 */
package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.awaitMessage;
import static com.landenex.example.ExampleHost.runUntil;
import static com.landenex.example.ExampleHost.startRequested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.landenex.android.lib.R;
import com.landenex.android.lib.landenexLib;
import com.landenex.android.lib.landenexUser;
import com.landenex.android.lib.landenexUserManager;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.example.ExampleActivity;
import com.landenex.example.ExampleHost;
import com.landenex.stubs.UeNativeSide;
import com.my.tracker.MyTracker;
import com.tiktok.TikTokBusinessSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * SDK creation, init, reselect zone, lifecycle and small calls.
 */
public class StartAndZoneTest extends SdkTestBase {

    @Test
    public void appStartCreatesTheSdkFromMetaData() throws Exception {
        // Application start has already run before the test, so the plugin's instance exists and
        // is the same object the library holds as its instance.
        assertTrue(landenexUePlugin.sLandenexLib instanceof landenexLib);
        assertSame(landenexUePlugin.sLandenexLib, landenexLib.instance);
        assertTrue(logText().contains("landenexUePlugin.onApplicationCreate"));
        // ad SDKs switched on by the example's meta-data, with their keys after the prefixes
        assertEquals("example-tracker-key", MyTracker.sdkKey);
        assertEquals("7300000000000000001", TikTokBusinessSdk.config.ttAppId);
    }

    @Test
    public void missingSdkTypeShowsTheFatalDialog() throws Exception {
        Bundle metaData = metaData();
        String sdkType = metaData.getString("com.landenex.android.sdkType");
        metaData.remove("com.landenex.android.sdkType");
        try {
            // Cleared first, so the assertNull below proves that onApplicationCreate made nothing
            // without an sdkType.
            landenexUePlugin.sLandenexLib = null;
            landenexUePlugin.onApplicationCreate(app);
            assertNull(landenexUePlugin.sLandenexLib);

            // With no SDK, starting the game shows a dialog saying the game will close.
            ExampleHost.startGame();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("will be forced to close"));
        } finally {
            metaData.putString("com.landenex.android.sdkType", sdkType);
        }
    }

    @Test
    public void initWithOneZoneReportsThatZone() {
        // With a single zone there is nothing to choose, so init reports that zone without asking.
        Activity sdkActivity = initGame("sea");

        JsonObject data = awaitData("init");
        assertEquals("sea", data.get("region").getAsString());
        assertEquals("app-sea", data.get("appId").getAsString());
        assertEquals("http://127.0.0.1:18765/sea/", data.get("sdkUrl").getAsString());
        assertEquals("http://127.0.0.1:18765/game/sea", data.get("gameUrl").getAsString());
        assertFalse(data.get("canSelectZone").getAsBoolean());
        assertFalse(data.get("agreementConfirmed").getAsBoolean());
        // The SDK's activity finishes itself once init is done.
        assertTrue(sdkActivity.isFinishing());
    }

    @Test
    public void initWithSeveralZonesAsksForOne() {
        Activity sdkActivity = initGame("sea", "cn");
        // Index 1 is cn, the second id passed to initGame.
        pickRegion(sdkActivity, 1);

        JsonObject data = awaitData("init");
        assertEquals("cn", data.get("region").getAsString());
        assertEquals("app-cn", data.get("appId").getAsString());
        assertTrue(data.get("canSelectZone").getAsBoolean());
    }

    @Test
    public void unusableZoneListFailsInit() throws Exception {
        // An empty array parses but holds no zone, and init reports that as code -1.
        server.setZoneListBody("[]");
        game = ExampleHost.startGame();
        // init only asks the game to start the SDK's activity: runUntil runs the queued work, and
        // startRequested starts that activity.
        landenexUePlugin.init(game, ExampleHost.CONFIG);
        runUntil(() -> true);
        startRequested(game);
        assertEquals(-1, awaitMessage("init", 0).get("code").getAsInt());

        // an unreachable zone list
        Bundle metaData = metaData();
        String url = metaData.getString("com.landenex.android.ZoneJsonUrl");
        // Nothing listens on port 1 of the loopback address, so fetching the zone list fails to
        // connect.
        metaData.putString("com.landenex.android.ZoneJsonUrl", "http://127.0.0.1:1/zones");
        try {
            // Counting the messages first keeps the -1 from the first case from satisfying this
            // wait.
            int from = UeNativeSide.messages.size();
            game = ExampleHost.startGame();
            landenexUePlugin.init(game, ExampleHost.CONFIG);
            runUntil(() -> true);
            startRequested(game);
            assertEquals(-1, awaitMessage("init", from).get("code").getAsInt());
        } finally {
            metaData.putString("com.landenex.android.ZoneJsonUrl", url);
        }
    }

    @Test
    public void reselectZoneSwitchesRegionAndDropsTheUser() {
        pickRegion(initGame("sea", "cn"), 0);
        awaitMessage("init", 0);
        // A user built from JSON and added directly, without a server login, so the test can see
        // whether reselecting drops it.
        landenexUser user = landenexGsonUtil.fromJson("{\"user_id\":\"1\",\"access_token\":\"t\",\"channel\":\"sininm\"}", landenexUser.class);
        landenexUserManager.instance.addUser(app, user);
        assertSame(user, landenexUserManager.instance.currentUser);

        // Reselecting starts the region choice again in a new SDK activity; picking index 1 moves
        // the game from sea to cn.
        landenexUePlugin.reselectZone(game, null);
        runUntil(() -> true);
        pickRegion(startRequested(game), 1);

        JsonObject data = awaitData("reselectZone");
        assertTrue(data.get("reselected").getAsBoolean());
        assertEquals("cn", data.get("region").getAsString());
        assertEquals("app-cn", data.get("appId").getAsString());
        // Switching region leaves no current user.
        assertNull(landenexUserManager.instance.currentUser);
    }

    @Test
    public void lifecycleAndSmallCallsReachTheSdk() throws Exception {
        initGame("sea");
        landenexUePlugin.pause();
        landenexUePlugin.resume();
        landenexUePlugin.showFloatView(true);
        landenexUePlugin.trackEvent("level_up");
        runUntil(() -> true);
        String log = logText();
        assertTrue(log.contains("landenexLib, pause"));
        assertTrue(log.contains("landenexLib, resume"));
        assertTrue(log.contains("landenexLib, showFloatView,true"));
        assertTrue(log.contains("trackEvent,level_up"));

        // a destroyed game activity leaves the SDK without one: login starts nothing
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
        landenexUePlugin.login();
        runUntil(() -> true);
        // null means no login screen was launched.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void shutDropsTheUserManagerAndTheInstance() {
        initGame("sea");
        // shut clears both instances, so later calls find no initialized SDK.
        landenexUePlugin.shut();
        runUntil(() -> true);
        assertNull(landenexUserManager.instance);
        assertNull(landenexLib.instance);

        // Login after shut is refused with the need-init toast instead of opening anything.
        landenexUePlugin.login();
        runUntil(() -> true);
        assertEquals(app.getString(R.string.landenex_need_init_correct), ShadowToast.getTextOfLatestToast());
    }
}
