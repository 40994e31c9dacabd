package com.landenex.android.share.utils;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers shared by the SDK's activities and dialogs.
 */
public class landenexWindow {
    /**
     * Immersive full screen: the status and navigation bars are hidden and come back only for a
     * moment after a swipe from the edge.
     */
    public static void hideSystemUI(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
