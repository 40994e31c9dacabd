/*
 * Shows long toasts whose text is either a string resource looked up by name or, when none exists,
 * the given text; any failure is logged instead of thrown.
 */
package com.landenex.android.share.utils;

import android.content.Context;
import android.widget.Toast;

public class landenexToast {
    public static void show(Context context, String str) {
        try {
            int value = context.getResources().getIdentifier(str, "string", context.getPackageName());

            if (value != 0) {
                str = context.getResources().getString(value);
            }

            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            landenexLog.e("landenexToast.show, failed");
            landenexLog.e(e);
        }
    }

    public static void show2(Context context, String str1, String str2) {
        try {
            int value = context.getResources().getIdentifier(str1, "string", context.getPackageName());

            if (value != 0) {
                str1 = context.getResources().getString(value);
            }

            // Only the first argument is looked up as a resource; the second is appended as given
            // after a space.
            Toast.makeText(context, str1 + " " + str2, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            landenexLog.e("landenexToast.show, failed");
            landenexLog.e(e);
        }
    }
}
