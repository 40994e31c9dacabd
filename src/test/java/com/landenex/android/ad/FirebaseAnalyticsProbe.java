package com.landenex.android.ad;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each event handed to the real FirebaseAnalytics, then lets it go on as usual. Firebase
 * needs Google Play services to send anything, and there are none here, so this is where the
 * tests see what it got. Listed in robolectric.properties.
 */
@Implements(FirebaseAnalytics.class)
public class FirebaseAnalyticsProbe {
    public static final List<Map.Entry<String, Bundle>> events = new CopyOnWriteArrayList<>();

    @RealObject
    private FirebaseAnalytics realAnalytics;

    @Implementation
    protected void logEvent(String name, Bundle params) {
        events.add(Map.entry(name, params));
        reflector(FirebaseAnalyticsReflector.class, realAnalytics).logEvent(name, params);
    }

    @ForType(FirebaseAnalytics.class)
    interface FirebaseAnalyticsReflector {
        @Direct
        void logEvent(String name, Bundle params);
    }
}
