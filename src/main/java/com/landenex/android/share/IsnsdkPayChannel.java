/*
 * Defines a payment channel plugin and a process-wide registry of instances keyed by pay-way name.
 * A channel must supply a name, init with a client id and purchase; display resources, currencies,
 * SKU detail queries, purchase-query callbacks, result forwarding and teardown are optional and
 * default to 0, null, false or doing nothing. gatherChannels rebuilds the unsynchronized registry
 * by reflection, with each class needing a callable no-argument constructor. Clearing the map
 * drops earlier instances without calling their onDestroy, so any teardown has to happen before a
 * regather.
 */
package com.landenex.android.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.IQueryPurchasesCallback;
import com.landenex.android.share.callback.ISkuDetailsResponseCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IsnsdkPayChannel {
    /**
     * Implicitly static final: the reference stays fixed while gatherChannels replaces its
     * contents.
     */
    Map<String, IsnsdkPayChannel> channels = new HashMap<>();
    /**
     * Rebuilds channels from payWayList. For example, "xyz" loads
     * com.landenex.android.paychannel.xyz.landenexPayChannel. Missing classes are skipped silently. A
     * null list is caught by the outer catch and leaves the map empty.
     */
    static void gatherChannels(Application application, List<String> payWayList) {
        channels.clear();
        try {
            for (String payWay : payWayList) {
                String className = "com.landenex.android.paychannel." + payWay + ".landenexPayChannel";
                Class<?> clazz = null;
                try {
                    // The Application's class loader is tried first, with Class.forName as the
                    // fallback when the class is not found.
                    clazz = application.getClassLoader().loadClass(className);
                    landenexLog.i("classLoader pay channel succeed: " + className);
                } catch (ClassNotFoundException e) {
                    try {
                        clazz = Class.forName(className);
                        landenexLog.i("class.forName pay channel succeed: " + className);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                if (clazz != null) {
                    try {
                        // A class that does not implement this interface fails the cast and is
                        // only logged; a repeated pay way replaces the earlier instance.
                        IsnsdkPayChannel payChannel = (IsnsdkPayChannel) clazz.getDeclaredConstructor().newInstance();
                        channels.put(payWay, payChannel);
                        landenexLog.i("gatherChannels, payWay:" + payWay);
                    } catch (Exception e) {
                        landenexLog.exception(e);
                    }
                }
            }
        } catch (Exception e) {
            landenexLog.exception(e);
        }
    }

    String getName();
    /**
     * 0 means no resource, since Android never assigns 0 as a resource id.
     */
    default int getNameResId() {
        return 0;
    }
    default int getIconResId() {
        return 0;
    }
    /**
     * null means the channel gives no currency list.
     */
    default String[] getCurrencies() {
        return null;
    }
    void init(Activity activity, String clientId);
    /**
     * Unlike IsnsdkAuthChannel.onActivityResult, no Activity is passed.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    void purchase(Activity activity, String productId, IPurchaseCallback callback);
    default boolean getUniqueChannel() {
        return false;
    }
    default void querySkuDetails(List<String> productIds, String skuType, ISkuDetailsResponseCallback callback) {
    }
    default void setQueryPurchasesCallback(IQueryPurchasesCallback callback) {
    }
    default void startQuery() {
    }
    default void onDestroy() {
    }
}
