/*
 * Checks two things through the example game: the purchase entry point and how trackAdEvent fans
 * one event out to each ad SDK. Purchases go through landenexUePlugin.purchase after a login. Each
 * test then starts the SDK activity the game was asked for and reads the answer from the purchase
 * message. Ad events are checked at each SDK's output: Adjust and Facebook through Robolectric's
 * log (Facebook's app-event logging is switched on before each test), Firebase through
 * FirebaseAnalyticsProbe, and MyTracker and TikTok through their recorded event lists.
 */
package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.awaitMessage;
import static com.landenex.example.ExampleHost.runUntil;
import static com.landenex.example.ExampleHost.startRequested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.gson.JsonObject;
import com.landenex.android.ad.FirebaseAnalyticsProbe;
import com.landenex.android.lib.R;
import com.my.tracker.MyTracker;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Purchase through the Google pay channel, ad events, and the rules they rest on: the
 * purchase price from the first parameter, Adjust revenue only with a currency, MyTracker's user
 * id from a login.
 */
public class PurchaseAndAdTest extends SdkTestBase {
    /**
     * The purchase request JSON. Its payLoad value is itself a JSON string, so its quotes are
     * escaped twice.
     */
    private static final String PURCHASE = "{\"productId\":\"gem_100\",\"accessToken\":\"t\","
            + "\"payLoad\":\"{\\\"itemUid\\\":\\\"i1\\\",\\\"serverId\\\":\\\"s1\\\",\\\"roleUid\\\":\\\"r1\\\"}\"}";

    @Before
    public void logAppEvents() {
        // a debug build's Facebook logging, which shows each app event it creates
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FirebaseAnalyticsProbe.events.clear();
    }

    private static List<String> logs(String tag, String prefix) {
        // Returns the messages logged under the tag that start with the prefix, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    private static List<String> facebookEvents() {
        return logs("FacebookSDK.AppEvents", "Created app event");
    }

    private static Bundle firebaseEvent(String name) {
        // Returns the bundle of the first recorded event with this name, or null if there is none.
        // Later events with the same name are ignored.
        for (Map.Entry<String, Bundle> event : FirebaseAnalyticsProbe.events) {
            if (event.getKey().equals(name)) {
                return event.getValue();
            }
        }
        return null;
    }

    private void loggedIn() {
        server.addAccount("alice@example.com", "pw1");
        initGame("sea");
        login("alice@example.com", "pw1");
    }

    @Test
    public void googlePurchaseWithoutPlayStoreAnswersUnpaid() {
        loggedIn();
        landenexUePlugin.purchase(PURCHASE);
        // Lets posted work run so the SDK can ask the game for its activity, which startRequested
        // then launches.
        runUntil(() -> true);
        startRequested(game);

        JsonObject purchase = awaitMessage("purchase", 0);
        // Without Play Store billing, the purchase answer has code 3 and this message, with no
        // data. The server is never asked for a Google order.
        assertEquals(3, purchase.get("code").getAsInt());
        assertEquals("google billing unavailable.", purchase.get("msg").getAsString());
        assertFalse(purchase.has("data"));
        assertFalse(server.requested("/api/v1/pay/google/order"));
    }

    @Test
    public void withoutAPayChannelThePickerAsksAndCancelFails() {
        // "none" must be in the meta-data before init reads it. The finally block restores the old
        // value even if login fails, so the shared bundle is not left changed.
        String payWays = metaData().getString("com.landenex.android.PayWayList");
        metaData().putString("com.landenex.android.PayWayList", "none");
        try {
            loggedIn();
        } finally {
            metaData().putString("com.landenex.android.PayWayList", payWays);
        }
        landenexUePlugin.purchase(PURCHASE);
        runUntil(() -> true);
        Activity sdk = startRequested(game);
        Dialog picker = dialogOf(sdk, "landenexSelectPayChannelDialog");

        // Confirming with no channel chosen only shows must_select_pay_channel, and the picker
        // stays open.
        click(picker, R.id.btn_commit);
        assertEquals(app.getString(R.string.must_select_pay_channel), ShadowToast.getTextOfLatestToast());
        // the back arrow cancels, as the back key does
        click(picker, R.id.iv_back);
        // Cancelling answers with code -1 and "cancel_pay", and it finishes the SDK activity.
        JsonObject purchase = awaitMessage("purchase", 0);
        assertEquals(-1, purchase.get("code").getAsInt());
        assertEquals("cancel_pay", purchase.get("msg").getAsString());
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void adEventReachesEveryEnabledSdk() {
        initGame("sea");
        // One purchase event with price, currency and sku, checked separately at each SDK.
        landenexUePlugin.trackAdEvent("purchase", "{\"price\":\"1.99\",\"currency\":\"USD\",\"sku\":\"gem\"}");

        // Adjust's queued package shows the revenue to five decimals with its currency, under the
        // 'pur001' token this test checks for purchase.
        runUntil(() -> logs("Adjust", "Added package").stream().anyMatch(m -> m.contains("event(1.99000 USD, 'pur001')")));
        runUntil(() -> facebookEvents().stream().anyMatch(m -> m.contains("\"_eventName\":\"purchase\"") && m.contains("\"_valueToSum\":1.99")));
        Bundle firebase = firebaseEvent("purchase");
        // Firebase receives the price both as "price" and as "value".
        assertEquals(1.99, firebase.getDouble("price"), 0.0001);
        assertEquals(1.99, firebase.getDouble("value"), 0.0001);
        assertEquals("USD", firebase.getString("currency"));
        Map.Entry<String, Map<String, String>> myTracker = MyTracker.trackedEvents.get(MyTracker.trackedEvents.size() - 1);
        assertEquals("purchase", myTracker.getKey());
        assertEquals("gem", myTracker.getValue().get("sku"));
        TTBaseEvent tiktok = TikTokBusinessSdk.trackedEvents.get(TikTokBusinessSdk.trackedEvents.size() - 1);
        assertEquals("purchase", tiktok.eventName);
        assertEquals("1.99", tiktok.properties.get("price"));
    }

    @Test
    public void purchasePriceIsTheFirstParameter() {
        initGame("sea");
        // The amount is the first parameter of the first event. The second event puts sku first,
        // so its first parameter is not a number.
        landenexUePlugin.trackAdEvent("purchase", "{\"amount\":\"4.99\",\"sku\":\"gem\"}");
        landenexUePlugin.trackAdEvent("purchase_gift", "{\"sku\":\"gem\",\"amount\":\"4.99\"}");

        // Facebook's value to sum is taken from the 4.99 amount.
        runUntil(() -> facebookEvents().stream().anyMatch(m -> m.contains("\"_valueToSum\":4.99")));
        assertEquals(4.99, firebaseEvent("purchase").getDouble("price"), 0.0001);
        // a first parameter that is no number: Facebook drops the event, Firebase logs it without a price
        assertTrue(facebookEvents().stream().noneMatch(m -> m.contains("purchase_gift")));
        // Without a price the gift event still gets currency USD, although none was passed.
        assertFalse(firebaseEvent("purchase_gift").containsKey("price"));
        assertEquals("USD", firebaseEvent("purchase_gift").getString("currency"));
    }

    @Test
    public void adjustRevenueNeedsACurrency() {
        initGame("sea");
        // The same price is sent first without a currency, then with EUR.
        landenexUePlugin.trackAdEvent("purchase", "{\"price\":2.5}");
        landenexUePlugin.trackAdEvent("purchase", "{\"price\":2.5,\"currency\":\"EUR\"}");

        runUntil(() -> logs("Adjust", "Added package").stream().anyMatch(m -> m.contains("event(2.50000 EUR, 'pur001')")));
        // The event without a currency is still queued, but its package ends in (event'pur001')
        // with no revenue.
        assertTrue(logs("Adjust", "Added package").stream().anyMatch(m -> m.endsWith("(event'pur001')")));
    }

    @Test
    public void myTrackerUserIdComesFromALoginsOpenId() {
        initGame("sea");
        // System.nanoTime makes the id unique, so a user id left over from another test cannot
        // match it.
        String openId = "open-" + System.nanoTime();
        landenexUePlugin.trackAdEvent("login", "{\"openId\":\"" + openId + "\"}");
        assertEquals(openId, MyTracker.getTrackerParams().getCustomUserId());
        // A logout event's openId must leave MyTracker's custom user id unchanged.
        landenexUePlugin.trackAdEvent("logout", "{\"openId\":\"someone-else\"}");
        assertEquals(openId, MyTracker.getTrackerParams().getCustomUserId());
    }
}
