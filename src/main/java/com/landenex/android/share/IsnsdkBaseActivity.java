/*
 * Sets up each screen that extends it inside onCreate, so a subclass must call super.onCreate to
 * get the orientation, locale and window settings.
 */
package com.landenex.android.share;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;
import com.landenex.android.share.utils.landenexWindow;

/**
 * Base for SDK screens: forces landscape, applies landenexSetting.language, and runs fullscreen with
 * the system UI hidden.
 */
public class IsnsdkBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        landenexLog.i("IsnsdkBaseActivity.onCreate");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Reads the static language at creation time, "en" unless changed; it is applied only
        // here, so a screen already open keeps its old language.
        landenexTools.setupLanguage(this, landenexSetting.language);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setGravity(Gravity.FILL);

        // Runs after the fullscreen flags so the window is already configured when the system bars
        // are hidden.
        landenexWindow.hideSystemUI(getWindow());
    }
}
