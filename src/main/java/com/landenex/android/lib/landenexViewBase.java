package com.landenex.android.lib;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Base for views hosted by landenexViewRouter. Subclasses must call super.init before using
 * getRouter(), or it returns null.
 */
public abstract class landenexViewBase extends FrameLayout {

    private landenexViewRouter router;

    public landenexViewBase(Context ctx) {
        super(ctx);
    }

    public void init(Map<String, Object> data, landenexViewRouter router) {
        this.router = router;
    }

    protected landenexViewRouter getRouter() {
        return router;
    }

    /**
     * The router calls this when returning to the view. By default it does nothing.
     */
    public void onRouterBack(Map<String, Object> result) {

    }
}
