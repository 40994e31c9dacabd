/*
 * Receives the result of a SKU details lookup: the list on success, otherwise an error code and
 * reason.
 */
package com.landenex.android.share.callback;

import com.landenex.android.share.struct.SkuDetails;

import java.util.List;

public interface ISkuDetailsResponseCallback {
    void onSuccess(List<SkuDetails> skuList);

    void onFailed(int errCode, String reason);
}
