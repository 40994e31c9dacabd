/*
 * Each override calls super first and only then the matching static landenexUePlugin hook, passing
 * this activity and the callback's arguments unchanged, so the SDK runs after the framework has
 * updated the activity. The class keeps no state of its own.
 */
package com.landenex.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.landenex.android.ueplugin.landenexUePlugin;

/**
 * The example game's activity: forwards its lifecycle, results and permission answers to the SDK.
 */
public class ExampleActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on a first launch and set when the activity is recreated; it
        // goes on exactly as received.
        landenexUePlugin.onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        landenexUePlugin.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        landenexUePlugin.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        landenexUePlugin.onActivityPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        landenexUePlugin.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        landenexUePlugin.onActivityDestroy(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        landenexUePlugin.onActivityRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not replace getIntent(), so the new intent reaches the SDK only through
        // this argument.
        landenexUePlugin.onActivityNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes on, whatever its requestCode; this activity does not filter them.
        landenexUePlugin.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike the other hooks, this one is not given the activity.
        landenexUePlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
