package com.landenex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The example game's Application as a device starts it (Robolectric leaves both out): the
 * install-time permissions its manifest asks for are granted, and the content providers it
 * declares are created before Application.onCreate. Named in robolectric.properties.
 */
public class DeviceLikeApplication extends ExampleApplication {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK);
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
