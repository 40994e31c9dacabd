package com.landenex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landenex.stubs.UeNativeSide;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Plays the game's part under Robolectric: creates the game's activity, runs the main looper while
 * the SDK's network answers come in, and starts the activities the SDK asked for (Robolectric only
 * records them).
 */
public final class ExampleHost {
    /**
     * What the game hands to landenexUePlugin.init.
     */
    public static final String CONFIG = "{\"language\":\"en\",\"enableLoginList\":\"guest,google,facebook\",\"payWayList\":\"google\"}";

    private ExampleHost() {
    }

    public static ExampleActivity startGame() {
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    /**
     * Runs main-looper tasks until done holds; throws after 10 seconds.
     */
    public static void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the activity that from asked for last, as the system would, or returns null.
     */
    @SuppressWarnings("unchecked")
    public static Activity startRequested(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the next message of this type at the native side, counting from index from.
     */
    public static JsonObject awaitMessage(String type, int from) {
        String[] found = new String[1];
        runUntil(() -> {
            for (int i = from; i < UeNativeSide.messages.size(); i++) {
                if (UeNativeSide.messages.get(i)[0].equals(type)) {
                    found[0] = UeNativeSide.messages.get(i)[1];
                    return true;
                }
            }
            return false;
        });
        return JsonParser.parseString(found[0]).getAsJsonObject();
    }
}
