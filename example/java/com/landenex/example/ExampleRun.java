package com.landenex.example;

import android.app.Activity;

import com.landenex.android.ueplugin.landenexUePlugin;
import com.landenex.stubs.SdkServer;
import com.landenex.stubs.UeNativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example game: the stand-in server with one zone, the game's Application and activity
 * (Robolectric creates them from example/AndroidManifest.xml), then landenexUePlugin.init with the
 * game's config. Every message the SDK sends is printed by the native-side stand-in.
 * Run: mvn -B -ntp test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        SdkServer.start().setZones("sea");
        ExampleActivity game = ExampleHost.startGame();
        landenexUePlugin.init(game, ExampleHost.CONFIG);
        ExampleHost.runUntil(() -> true);
        // the SDK loads the zone list in its own activity
        Activity sdkActivity = ExampleHost.startRequested(game);
        ExampleHost.awaitMessage("init", 0);
        System.out.println("[example] " + UeNativeSide.messages.size() + " message(s), SDK activity finished: "
                + (sdkActivity != null && sdkActivity.isFinishing()));
    }
}
