/*
 * Exposes Google Play billing as the "google" pay channel by forwarding init, purchase and
 * startQuery to a single GooglePayHelper, so init must run first.
 */
package com.landenex.android.paychannel.google;

import android.app.Activity;

import com.landenex.android.share.IsnsdkPayChannel;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.IQueryPurchasesCallback;
import com.landenex.android.share.callback.ISkuDetailsResponseCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.List;

public class landenexPayChannel implements IsnsdkPayChannel {

    GooglePayHelper payHelper;

    @Override
    public String getName() {
        return "google";
    }

    @Override
    public boolean getUniqueChannel() {
        return true;
    }

    @Override
    public void init(Activity activity, String params) {
        // Only the first init creates the helper; later calls, even with another activity, keep
        // the original one, which onPurchasesUpdated and the query timer use.
        if (payHelper == null) {
            payHelper = new GooglePayHelper(activity);
        }
    }

    @Override
    public void purchase(Activity activity, String payInfoJson, IPurchaseCallback cb) {
        // Without init, the purchase is dropped after logging and the callback is not invoked.
        if (payHelper == null) {
            landenexLog.e("ChannelSDK.purchase, payHelper is null");
            return;
        }
        payHelper.purchase(activity, payInfoJson, cb);
    }

    @Override
    public void setQueryPurchasesCallback(IQueryPurchasesCallback cb) {
        // not support
    }

    @Override
    public void startQuery() {
        // Starts the billing connection as well as the five-minute query timer; purchase fails
        // with BILLING_UNAVAILABLE until this has run and setup has succeeded.
        payHelper.startQuery();
    }

    @Override
    public void querySkuDetails(List<String> skuList, String skuTypeStr, ISkuDetailsResponseCallback cb) {
        // not support
    }
}
