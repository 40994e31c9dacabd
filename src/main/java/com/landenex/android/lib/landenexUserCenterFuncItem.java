/*
 * A reusable row view for the user center. Every constructor inflates the same item layout into
 * itself, and setup then fills in the icon, name and optional mark and wires the click callback.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class landenexUserCenterFuncItem extends RelativeLayout {
    public landenexUserCenterFuncItem(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.landenex_user_center_func_item, this, true);
    }

    public landenexUserCenterFuncItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.landenex_user_center_func_item, this, true);
    }

    public landenexUserCenterFuncItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.landenex_user_center_func_item, this, true);
    }

    public landenexUserCenterFuncItem(Context context, ViewGroup parent) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.landenex_user_center_func_item, this, true);
    }

    /**
     * icon and name are resource ids. An empty or null mark hides its TextView with GONE, so it
     * takes no space, and a null callback makes the row clickable but inert.
     */
    public void setup(Context context, int icon, int name, String mark, Callback callback) {
        ImageView ivIcon = findViewById(R.id.iv_func_icon);
        TextView tvName = findViewById(R.id.tv_func_name);
        TextView tvMark = findViewById(R.id.tv_func_mark);

        ivIcon.setImageResource(icon);
        tvName.setText(name);
        if (mark == null || mark.isEmpty()) {
            tvMark.setVisibility(GONE);
        } else {
            tvMark.setVisibility(VISIBLE);
            tvMark.setText(mark);
        }

        // Replaces any earlier click listener, so calling setup again rebinds the row.
        setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick();
            }
        });
    }

    public interface Callback {
        void onClick();
    }
}
