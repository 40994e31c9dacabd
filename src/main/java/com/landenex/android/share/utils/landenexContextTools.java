package com.landenex.android.share.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Finds the Activity behind a context that may be wrapped, for example by a dialog's theme.
 */
public class landenexContextTools {
    /**
     * Unwraps ContextWrappers until an Activity is found. Returns null when there is none, e.g.
     * for the application context.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivity(View view) {
        return getActivity(view.getContext());
    }
}
