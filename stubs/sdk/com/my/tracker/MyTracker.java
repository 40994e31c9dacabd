/*
 * Stand-in for the MyTracker SDK (com.my.tracker), which no registry here serves. Only the
 * members AdMyTracker calls; it keeps what it is given instead of sending it. See README.
 */
package com.my.tracker;

import android.app.Application;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MyTracker {
    private static final MyTrackerParams trackerParams = new MyTrackerParams();
    private static final MyTrackerConfig trackerConfig = new MyTrackerConfig();

    /**
     * The SDK key given to initTracker.
     */
    public static String sdkKey;

    /**
     * Every tracked event, in order, with a copy of its parameters.
     */
    public static final List<Map.Entry<String, Map<String, String>>> trackedEvents = new ArrayList<>();

    public static MyTrackerParams getTrackerParams() {
        return trackerParams;
    }

    public static MyTrackerConfig getTrackerConfig() {
        return trackerConfig;
    }

    public static void initTracker(String key, Application application) {
        sdkKey = key;
    }

    public static void trackEvent(String name, Map<String, String> eventParams) {
        trackedEvents.add(new AbstractMap.SimpleEntry<>(name, new HashMap<>(eventParams)));
    }
}
