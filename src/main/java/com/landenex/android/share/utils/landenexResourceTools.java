/*
 * Looks up resource ids by name in the app's own package through Resources.getIdentifier, with one
 * method per resource type. Each method returns 0 when no resource of that name and type exists;
 * getString turns that case into the name itself.
 */
package com.landenex.android.share.utils;

import android.content.Context;

public class landenexResourceTools {
    public static int getAnimId(Context context, String anim) {
        return context.getResources().getIdentifier(anim, "anim", context.getPackageName());
    }

    public static int getColorId(Context context, String color) {
        return context.getResources().getIdentifier(color, "color", context.getPackageName());
    }

    public static int getId(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String layout) {
        return context.getResources().getIdentifier(layout, "layout", context.getPackageName());
    }

    public static int getMipmapId(Context context, String mipMap) {
        return context.getResources().getIdentifier(mipMap, "mipmap", context.getPackageName());
    }

    public static int getRawId(Context context, String raw) {
        return context.getResources().getIdentifier(raw, "raw", context.getPackageName());
    }

    /**
     * If a string resource with this name exists, its text is returned; otherwise the name comes
     * back unchanged, so "ok_label" with no such resource returns "ok_label".
     */
    public static String getString(Context context, String str) {
        int strId = getStringId(context, str);

        if (strId != 0) {
            return context.getResources().getString(strId);
        }

        return str;
    }

    public static int getStringArrayId(Context context, String stringArray) {
        return context.getResources().getIdentifier(stringArray, "array", context.getPackageName());
    }

    public static int getStringId(Context context, String string) {
        return context.getResources().getIdentifier(string, "string", context.getPackageName());
    }

    public static int getStyleId(Context context, String style) {
        return context.getResources().getIdentifier(style, "style", context.getPackageName());
    }

    /**
     * Despite the name, this searches the attr type, so it returns attribute ids.
     */
    public static int getStyleable(Context context, String styleable) {
        return context.getResources().getIdentifier(styleable, "attr", context.getPackageName());
    }
}
