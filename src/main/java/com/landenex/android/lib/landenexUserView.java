/*
 * Displays one stored user as a list row. setup copies the icon, masked name, last login time and
 * logged-out status from the user, and shows the "current" tip only when the row's user is the
 * manager's currentUser object. setupImageFunc and setupTextFunc then make one of the two action
 * widgets visible and hide the other. A click on that widget passes the row's user, read at click
 * time, to the most recently set callback.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Row for one stored user. Inflates landenex_user_view_item into itself, with one action slot shown
 * as either an image or text.
 */
public class landenexUserView extends RelativeLayout {

    public interface FuncCallback {
        void onClick(landenexUser user);
    }

    public landenexUser user;
    public landenexUserView(Context ctx) {
        super(ctx);
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // findViewById on this view finds them.
        LayoutInflater.from(ctx).inflate(R.layout.landenex_user_view_item, this, true);
    }

    /**
     * The ViewGroup argument is not used; inflation is the same as in the one-argument
     * constructor.
     */
    public landenexUserView(Context ctx, ViewGroup viewGroup) {
        super(ctx);
        LayoutInflater.from(ctx).inflate(R.layout.landenex_user_view_item, this, true);
    }

    public landenexUserView(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);
        LayoutInflater.from(ctx).inflate(R.layout.landenex_user_view_item, this, true);
    }

    public landenexUserView(Context ctx, AttributeSet attributeSet, int a) {
        super(ctx, attributeSet, a);
        LayoutInflater.from(ctx).inflate(R.layout.landenex_user_view_item, this, true);
    }

    private FuncCallback funcCallback;

    public void setup(Context ctx, landenexUser user) {
        this.user = user;
        // A null user is stored, but no widget is updated, so the row keeps whatever it showed
        // before.
        if (user == null) {
            return;
        }
        ImageView iv_icon = findViewById(R.id.iv_icon);
        TextView tv_name = findViewById(R.id.tv_name);
        TextView tv_common_tip = findViewById(R.id.tv_common_tip);
        TextView tv_login_time = findViewById(R.id.tv_login_time);
        TextView tv_login_status = findViewById(R.id.tv_login_status);
        iv_icon.setImageResource(user.getIcon());
        tv_name.setText(user.getSecretUserName());
        // The "current" tip uses reference equality with the manager's currentUser.
        // landenexUserManager.instance must be non-null here.
        if (user != landenexUserManager.instance.currentUser) {
            tv_common_tip.setVisibility(GONE);
        } else {
            tv_common_tip.setVisibility(VISIBLE);
        }
        tv_login_time.setText(ctx.getString(R.string.last_login, user.getLoginTime(ctx)));
        if (user.isLogin()) {
            tv_login_status.setVisibility(GONE);
        } else {
            tv_login_status.setVisibility(VISIBLE);
            tv_login_status.setText(R.string.login_status_logout);
        }
    }

    public void setupImageFunc(Context ctx, int imageRes, FuncCallback callback) {
        funcCallback = callback;
        ImageView iv_func = findViewById(R.id.iv_func);
        TextView tv_func = findViewById(R.id.tv_func);
        iv_func.setVisibility(VISIBLE);
        tv_func.setVisibility(GONE);
        iv_func.setImageResource(imageRes);
        iv_func.setOnClickListener(v -> {
            // funcCallback is one field shared by both action widgets and read on each click, so
            // the last setupImageFunc or setupTextFunc call decides which callback any click
            // reaches.
            if (funcCallback != null) {
                funcCallback.onClick(user);
            }
        });
    }

    public void setupTextFunc(Context ctx, int textRes, FuncCallback callback) {
        funcCallback = callback;
        ImageView iv_func = findViewById(R.id.iv_func);
        TextView tv_func = findViewById(R.id.tv_func);
        iv_func.setVisibility(GONE);
        tv_func.setVisibility(VISIBLE);
        tv_func.setText(textRes);
        tv_func.setOnClickListener(v -> {
            if (funcCallback != null) {
                funcCallback.onClick(user);
            }
        });
    }
}
