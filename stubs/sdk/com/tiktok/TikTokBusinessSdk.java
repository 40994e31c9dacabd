/*
 * Stand-in for the TikTok Business SDK (com.tiktok), which no registry here serves. Only the
 * members AdTiktok calls; it keeps the config and the events instead of sending them. See README.
 */
package com.tiktok;

import android.content.Context;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.ArrayList;
import java.util.List;

public final class TikTokBusinessSdk {
    /**
     * The config given to initializeSdk.
     */
    public static TTConfig config;

    /**
     * Events tracked after startTrack, in order. Events before it are dropped.
     */
    public static final List<TTBaseEvent> trackedEvents = new ArrayList<>();

    private static boolean tracking;

    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
    }

    public static void startTrack() {
        if (config == null) {
            throw new IllegalStateException("initializeSdk has not been called");
        }
        tracking = true;
    }

    public static void trackTTEvent(TTBaseEvent event) {
        if (tracking) {
            trackedEvents.add(event);
        }
    }

    public static class TTConfig {
        public String appId;
        public String ttAppId;
        public boolean autoIapTrack;

        public TTConfig(Context context) {
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            this.autoIapTrack = true;
            return this;
        }
    }
}
