/*
 * Sends a terms lookup to the api/v1/terms path through ServerApi.postJson. It starts from the
 * parameter map ServerApi.newParamMap builds for the context, adds channel and term_id, and the
 * caller's callback receives the reply.
 */
package com.landenex.android.agreement;

import android.content.Context;

import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.serverapi.ServerApi;

import java.util.Map;

public class ServerApiImpl {
    private final static String TERMS = "api/v1/terms";

    protected static void getTerms(Context ctx, String channel,
                                   String version,
                                   IServerApiCallBack callBack) {
        Map<String, String> params = ServerApi.newParamMap(ctx);
        params.put("channel", channel);
        params.put("term_id", version);
        ServerApi.postJson(ctx, TERMS, "", params, callBack);
    }
}
