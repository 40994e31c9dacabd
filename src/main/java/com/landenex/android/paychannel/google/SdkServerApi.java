/*
 * Builds request parameters for the SDK server's Google order and verify endpoints and posts them
 * through ServerApi.postJson, which delivers replies to the given IServerApiCallBack. Both
 * requests start from the map returned by ServerApi.newParamMap.
 */
package com.landenex.android.paychannel.google;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.serverapi.ServerApi;
import com.landenex.android.share.utils.landenexGsonUtil;

import java.util.Map;
import java.util.Set;

public class SdkServerApi {

    private final static String VERIFY = "api/v1/pay/google/verify";
    private final static String ORDER = "api/v1/pay/google/order";

    protected static void order(Context ctx, String productId, String price, String currency, String accessToken, String payLoad, IServerApiCallBack cb) {
        Map<String, String> params = ServerApi.newParamMap(ctx);

        // payLoad
        try {
            // Each top-level payLoad field is copied as a string, with itemUid, serverId and
            // roleUid renamed. For example, {"itemUid":"a1","serverId":"7"} gives payload=a1 and
            // server_id=7, and other keys keep their names.
            JsonObject gsonPayload = landenexGsonUtil.fromJson(payLoad, JsonObject.class);
            Set<String> keys = gsonPayload.keySet();
            for (String key: keys) {
                JsonElement value = gsonPayload.get(key);
                switch (key) {
                    case "itemUid":
                        key = "payload";
                        break;
                    case "serverId":
                        key = "server_id";
                        break;
                    case "roleUid":
                        key = "role_id";
                        break;
                }
                params.put(key, value.getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Written after the payload loop, so these override any payload keys with the same names.
        params.put("price", price); // 计费点金额，例如：9.99
        params.put("currency", currency); // 计费点货币单位，例如：USD
        params.put("product_id", productId);
        ServerApi.postJson(ctx, ORDER, accessToken, params, cb);
    }

    protected static void verify(Context ctx, String order_id, String token, String productId, IServerApiCallBack cb) {
        Map<String, String> params = ServerApi.newParamMap(ctx);
        params.put("order_id", order_id);
        params.put("token", token);
        params.put("product_id", productId);
        // Unlike order, verify sends no access token.
        ServerApi.postJson(ctx, VERIFY, null, params, cb);
    }
}
