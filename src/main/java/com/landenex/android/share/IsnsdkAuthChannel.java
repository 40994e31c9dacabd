/*
 * Defines a login channel plugin and a process-wide registry of instances keyed by auth-way name.
 * gatherChannels fills the registry by reflection, trying the Application's class loader first and
 * then Class.forName, and each class needs a callable no-argument constructor. A channel must
 * implement init with a client id; login, logout and onActivityResult default to doing nothing.
 * The registry is an unsynchronized HashMap that every gatherChannels call empties and refills.
 */
package com.landenex.android.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IsnsdkAuthChannel {
    /**
     * As an interface field this is implicitly static final: the map reference never changes, only
     * its contents.
     */
    Map<String, IsnsdkAuthChannel> channels = new HashMap<>();
    /**
     * Rebuilds channels from authWayList. For example, "xyz" loads
     * com.landenex.android.authchannel.xyz.landenexAuthChannel. Missing classes are skipped silently. A
     * null list is caught by the outer catch and leaves the map empty.
     */
    static void gatherChannels(Application application, List<String> authWayList) {
        // Clearing first drops channels no longer in the list; their old instances get no further
        // calls from here.
        channels.clear();
        try {
            for (String authWay : authWayList) {
                String className = "com.landenex.android.authchannel." + authWay + ".landenexAuthChannel";
                Class<?> clazz = null;
                try {
                    clazz = application.getClassLoader().loadClass(className);
                    landenexLog.i("classLoader auth channel succeed: " + className);
                } catch (ClassNotFoundException e) {
                    try {
                        clazz = Class.forName(className);
                        landenexLog.i("class.forName auth channel succeed: " + className);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                if (clazz != null) {
                    try {
                        // A class that does not implement this interface fails the cast, which the
                        // catch below logs; a repeated auth way replaces the earlier instance.
                        IsnsdkAuthChannel authChannel = (IsnsdkAuthChannel) clazz.getDeclaredConstructor().newInstance();
                        channels.put(authWay, authChannel);
                        landenexLog.i("gatherChannels, loginWay:" + authWay);
                    } catch (Exception e) {
                        landenexLog.exception(e);
                    }
                }
            }
        } catch (Exception e) {
            landenexLog.exception(e);
        }
    }

    void init(Activity activity, String clientId);
    default void login(Activity activity, IAuthCallback callback) {}
    default void logout(Activity activity, IAuthCallback callback) {}
    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
