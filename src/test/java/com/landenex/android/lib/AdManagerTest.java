/*
 * Checks which ad SDK wrappers AdManager builds from the manifest meta-data. With the test
 * manifest's values all five are created in a fixed order. After the Tiktok switch is set to
 * "true" and the Adjust key is removed, a second onApplicationCreate on the same manager drops
 * both.
 */
package com.landenex.android.lib;

import static org.junit.Assert.assertEquals;

import com.landenex.android.ueplugin.SdkTestBase;

import org.junit.Test;

import java.util.stream.Collectors;

/**
 * AdManager's switches: each Use*AdSdk meta-data value is read after its first character.
 */
public class AdManagerTest extends SdkTestBase {

    private static String names(AdManager manager) {
        // Simple class names of mAdSDKs in list order, joined by commas.
        return manager.mAdSDKs.stream().map(sdk -> sdk.getClass().getSimpleName()).collect(Collectors.joining(","));
    }

    @Test
    public void switchesAreReadAfterTheFirstCharacter() {
        AdManager manager = new AdManager();
        manager.onApplicationCreate(app);
        assertEquals("AdTiktok,AdAdjust,AdFirebase,AdFacebook,AdMyTracker", names(manager));

        String tiktok = metaData().getString("com.landenex.android.UseTiktokAdSdk");
        String adjust = metaData().getString("com.landenex.android.UseAdjustAdSdk");
        // Read after its first character, "true" gives "rue", and the test expects Tiktok to be
        // gone.
        metaData().putString("com.landenex.android.UseTiktokAdSdk", "true");
        metaData().remove("com.landenex.android.UseAdjustAdSdk");
        try {
            // Same manager, called again: the expected list shows none of its earlier entries are
            // kept.
            manager.onApplicationCreate(app);
            assertEquals("AdFirebase,AdFacebook,AdMyTracker", names(manager));
        } finally {
            // Both values are put back so later tests see the manifest's switches.
            metaData().putString("com.landenex.android.UseTiktokAdSdk", tiktok);
            metaData().putString("com.landenex.android.UseAdjustAdSdk", adjust);
        }
    }
}
