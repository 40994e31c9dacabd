package com.landenex.example;

import android.app.Application;
import android.content.Context;

import com.landenex.android.ueplugin.landenexUePlugin;

/**
 * The example game's Application: hands both application callbacks to the SDK, as the game's
 * engine does.
 */
public class ExampleApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        landenexUePlugin.onApplicationAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        landenexUePlugin.onApplicationCreate(this);
    }
}
