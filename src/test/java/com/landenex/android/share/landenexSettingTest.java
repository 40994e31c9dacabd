/*
 * Checks landenexSetting.setRegion and getRegion against a two-entry region list, rebuilt in setUp
 * along with cleared static fields. A matching id, in any case, copies that region's appId, sdkUrl
 * with a trailing slash added when missing, and gameUrl, and stores the given spelling in the
 * "landenex" preferences. Unknown or empty ids leave everything as it was. getRegion gives "" when
 * the stored region is not in the list or there is no list.
 */
package com.landenex.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The region choice against the zone list.
 */
@RunWith(RobolectricTestRunner.class)
public class landenexSettingTest {
    private Context context;

    private static landenexSetting.landenexRegion region(String id, String sdkUrl) {
        landenexSetting.landenexRegion r = new landenexSetting.landenexRegion();
        r.id = id;
        r.name = id.toUpperCase();
        r.sdkUrl = sdkUrl;
        r.gameUrl = "http://game/" + id;
        r.appId = "app-" + id;
        return r;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // landenexSetting keeps these in static fields, so they are cleared here or one test's
        // region would carry into the next.
        landenexSetting.appId = null;
        landenexSetting.baseUrl = null;
        landenexSetting.regionList = new ArrayList<>(Arrays.asList(
                region("sea", "http://sea.example/sdk"), region("cn", "http://cn.example/sdk/")));
    }

    @Test
    public void setRegionMatchesIgnoringCaseAndKeepsTheGivenSpelling() {
        landenexSetting.setRegion(context, "SEA");

        assertTrue(landenexSetting.isLoaded());
        assertEquals("app-sea", landenexSetting.appId);
        assertEquals("http://sea.example/sdk/", landenexSetting.baseUrl);
        assertEquals("http://game/sea", landenexSetting.gameUrl);
        assertEquals("SEA", landenexSetting.getRegion());
        assertEquals("SEA", context.getSharedPreferences("landenex", Context.MODE_PRIVATE).getString("region", ""));

        landenexSetting.setRegion(context, "cn");
        // cn's URL already ends in a slash and is kept as given, with no second slash.
        assertEquals("http://cn.example/sdk/", landenexSetting.baseUrl);
    }

    @Test
    public void unknownOrEmptyRegionChangesNothing() {
        landenexSetting.setRegion(context, "sea");
        landenexSetting.setRegion(context, "eu");
        landenexSetting.setRegion(context, "");

        assertEquals("sea", landenexSetting.getRegion());
        assertEquals("app-sea", landenexSetting.appId);
    }

    @Test
    public void regionMissingFromTheListReadsEmpty() {
        landenexSetting.setRegion(context, "cn");
        landenexSetting.regionList = new ArrayList<>(Arrays.asList(region("sea", "http://sea.example/sdk")));
        // cn was stored, then dropped from the list, so the stored choice no longer reads back.
        assertEquals("", landenexSetting.getRegion());

        landenexSetting.regionList = null;
        assertEquals("", landenexSetting.getRegion());
    }
}
