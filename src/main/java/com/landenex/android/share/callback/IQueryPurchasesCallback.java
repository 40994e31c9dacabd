/*
 * Receives a SKU that a query of existing purchases has found.
 */
package com.landenex.android.share.callback;

public interface IQueryPurchasesCallback {
    void onPurchasesFound(String sku);
}
