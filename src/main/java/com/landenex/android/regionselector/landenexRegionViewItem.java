/*
 * Holds one region row's id, name and ping status, and maps the status to the row's description
 * text and colour.
 */
package com.landenex.android.regionselector;

import android.content.Context;
import android.graphics.Color;

import com.landenex.android.agreement.R;

import java.util.Locale;

public class landenexRegionViewItem {
    public String id;
    public String name;
    public String description;

    /**
     * Compared case-insensitively; a value outside these four gives empty text and the green
     * default colour.
     */
    public String state = "unknown";      // unknown, connecting, connected, failed
    /**
     * pingRegion overwrites this on every successful reply.
     */
    public int ping = 1000;

    public String getDescText(Context context) {
        if (state.equalsIgnoreCase("connecting")) {
            return context.getString(R.string.region_connecting);
        } else if (state.equalsIgnoreCase("connected")) {
            return String.format(Locale.getDefault(), "%dms", ping);
        } else if (state.equalsIgnoreCase("failed")) {
            return context.getString(R.string.region_connect_failed);
        }
        return "";
    }

    public int getDescTextColor() {
        if (state.equalsIgnoreCase("connecting")) {
            return Color.parseColor("#999900");
        } else if (state.equalsIgnoreCase("connected")) {
            // Connected rows are green below 100 and red from 100 up, e.g. ping 85 gives green and
            // ping 100 gives red.
            if (ping < 100) {
                return Color.parseColor("#009900");
            }
            return Color.parseColor("#CC0000");
        } else if (state.equalsIgnoreCase("failed")) {
            return Color.parseColor("#CC0000");
        }
        return Color.parseColor("#009900");
    }
}
