/*
 * Envelope for each server reply: a status code, a message and a JSON payload.
 */
package com.landenex.android.share.serverapi;

import com.google.gson.JsonObject;

public class BaseResponse {
    public int code;
    public String msg;
    public JsonObject data;
}
