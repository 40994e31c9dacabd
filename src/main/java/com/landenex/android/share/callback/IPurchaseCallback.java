/*
 * Reports a purchase outcome: the bought SKU on success, otherwise an error code and reason.
 */
package com.landenex.android.share.callback;

public interface IPurchaseCallback {
    void onSuccess(String sku);

    void onFailed(int errCode, String reason);
}
