/*
 * Stand-in for the game's native side of landenexUePlugin.sendMessageToUe (the game is an Unreal
 * Engine app, not rebuilt here): a Robolectric shadow, listed in robolectric.properties, that keeps
 * and prints every message the SDK sends. See README.
 */
package com.landenex.stubs;

import com.landenex.android.ueplugin.landenexUePlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(landenexUePlugin.class)
public class UeNativeSide {
    /**
     * Every (type, message) received, in order.
     */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void sendMessageToUe(String type, String message) {
        messages.add(new String[]{type, message});
        System.out.println("[native] " + type + " " + message);
    }
}
