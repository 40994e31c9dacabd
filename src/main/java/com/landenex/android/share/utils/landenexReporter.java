/*
 * Sends a one-off diagnostic record to a reporting server. report gathers device, app and channel
 * details from the context into a LogItem, serializes it with landenexGsonUtil.toJson and posts it
 * with HttpRequest.postJson. The base URL comes from the application meta-data key
 * com.landenex.android.ReportUrl.
 */
package com.landenex.android.share.utils;

import android.content.Context;

import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;

import java.util.Locale;

public class landenexReporter {
    public static int LoadLandenexLibFailed = 9001;
    public static int CreateLandenexLibFailed = 9002;
    public static int WebConsoleError = 9010;
    public static int AuthChannelNotFound = 9011;
    public static int PayChannelNotFound = 9012;

    public static void report(Context context, long gameId, int logType, int intVal1, String strVal2) {
        // The short form sends no device info, so devInfo stays null in the record.
        report(context, gameId, logType, intVal1, strVal2, null);
    }

    /**
     * Nothing is done with the result of the post here; a failure is only logged. A null context
     * logs an error and sends nothing.
     */
    public static void report(Context context, long gameId, int logType, int intVal1, String strVal2, String devInfo) {
        if (context == null) {
            landenexLog.e("landenexReporter.report context is null");

            return;
        }

        String url = landenexTools.getApplicationMetaValue(context, "com.landenex.android.ReportUrl");
        LogItem item = new LogItem();

        item.logType = logType;
        item.devId = landenexTools.getAndroidId(context);
        item.devModel = landenexTools.getAndroidName(context);
        item.platform = landenexTools.getOSVersion(context);
        item.language = Locale.getDefault().getLanguage();
        item.channel = landenexTools.getApplicationMetaValue(context, "com.landenex.android.Channel");
        item.gameId = gameId;
        item.version = landenexTools.getAppVersion(context);
        item.intVal1 = intVal1;
        item.strVal1 = context.getPackageName();
        item.strVal2 = strVal2;
        item.devInfo = devInfo;

        String json = landenexGsonUtil.toJson(item);
        String path;

        // A base ending in "/" gets "report/log" and any other base gets "/report/log", so exactly
        // one slash joins the two parts.
        if (url.endsWith("/")) {
            path = "report/log";
        } else {
            path = "/report/log";
        }

        HttpRequest.postJson(url + path, json, null, new HttpRequestCallBack() {
            @Override
            protected void onResponse(String result) {
            }
        });
    }

    static class LogItem {
        int logType;
        String devId;
        String devModel;
        String platform;
        String language;
        String channel;
        long gameId;
        String version;
        int intVal1;
        /**
         * report never assigns intVal2, so it is sent as 0.
         */
        int intVal2;
        String strVal1;
        String strVal2;
        String devInfo;
    }
}
