/*
 * Sends signed GET or JSON POST requests to paths under the configured base URL and turns each
 * reply into a callback. Callers build parameters with newParamMap, then call getJson or postJson,
 * which add an optional bearer header, the package name, a nonce, a timestamp and an MD5 signature
 * over all of these. The reply is parsed into BaseResponse: code 1000 hands the data object to
 * onResponse, while any other code or a parse failure goes to onError. Exceptions thrown by the
 * callback are caught and logged, so they never reach the HTTP layer.
 */
package com.landenex.android.share.serverapi;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMD5;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ServerApi {

    /**
     * Forwards an error to the callback if one was given; an exception thrown by the callback is
     * logged and swallowed.
     */
    private static void executeCallbackError(final IServerApiCallBack callBack, int code, String msg) {
        if (callBack != null) {
            try {
                callBack.onError(code, msg);
            } catch (Exception e) {
                landenexLog.exception(e);
            }
        }
    }

    /**
     * Success counterpart of executeCallbackError; because it catches callback exceptions itself,
     * a failure inside onResponse is not mistaken for a parse failure by the caller's catch block.
     */
    private static void executeCallbackSucceed(final IServerApiCallBack callBack, final JsonObject jsonObject) {
        if (callBack != null) {
            try {
                callBack.onResponse(jsonObject);
            } catch (Exception e) {
                landenexLog.exception(e);
            }
        }
    }

    /**
     * paramsData must not be null and is changed in place: it gains package_name (when context is
     * given), nonce, timestamp and sign, so the caller's map still holds them after the call. A
     * supplied header map likewise gains the Authorization entry.
     */
    public static void getJson(final Context context, final String action, final String jwtToken, Map<String, String> paramsData, Map<String, String> header, final IServerApiCallBack callBack) {
        if (header == null) {
            header = new HashMap<>();
        }
        // A null or empty token adds no Authorization header, so the request goes out without one.
        if (!TextUtils.isEmpty(jwtToken)) {
            header.put("Authorization", "Bearer " + jwtToken);
        }
        if (context != null) {
            paramsData.put("package_name", context.getPackageName());
        }
        paramsData.put("nonce", landenexMD5.getNonce());
        paramsData.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The signature is computed before the sign entry is added, so it covers every other
        // parameter, including the nonce and timestamp just put.
        paramsData.put("sign", getSign(paramsData));
        HttpRequest.get(landenexSetting.baseUrl.concat(action), paramsData, header, new HttpRequestCallBack() {

            @Override
            protected void onError(int code, String msg) {
                super.onError(code, msg);
                executeCallbackError(callBack, code, msg);
            }

            @Override
            protected void onResponse(String responseStr) {
                try {
                    // A new Gson is built for every reply; the registered creator only constructs
                    // empty BaseResponse instances for it to fill.
                    Gson gson = new GsonBuilder().registerTypeAdapter(BaseResponse.class, new BaseResponseInstanceCreator()).create();
                    BaseResponse baseResponse = gson.fromJson(responseStr, BaseResponse.class);
                    // Only 1000 counts as success, and the data passed on may be null if the reply
                    // had none. An empty reply makes fromJson return null, so reading code throws
                    // and the catch below reports code -1.
                    if (baseResponse.code == 1000) {
                        executeCallbackSucceed(callBack, baseResponse.data);
                    } else {
                        executeCallbackError(callBack, baseResponse.code, baseResponse.msg);
                    }
                } catch (Exception e) {
                    // The raw reply and full URL are logged for diagnosis before the callback gets
                    // the fixed parse-failure message.
                    landenexLog.e("ServerApi.getJson failed, response: " + responseStr + ", url: " + landenexSetting.baseUrl.concat(action));
                    landenexLog.exception(e);
                    executeCallbackError(callBack, -1, "parse server response failed.");
                }
            }
        });
    }

    /**
     * Values are concatenated in ascending key order, the salt is appended and the result is
     * MD5-hashed. Example: {timestamp=5, app_id=a, nonce=n} sorts to app_id, nonce, timestamp,
     * giving "an5" plus the salt. Keys themselves are not part of the string, a null value is
     * appended as the text null, and a null key makes the TreeMap copy throw.
     */
    private static String getSign(Map<String, String> paramMap) {
        TreeMap<String, String> sortedMap = new TreeMap<>(paramMap); // 按键排序
        StringBuilder stringBuilder = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = sortedMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            stringBuilder.append(entry.getValue()); // 按键顺序拼接值
        }
        stringBuilder.append("YOUR_SIGN_SALT"); // 签名盐
        return landenexMD5.getMD5String(stringBuilder.toString());
    }

    /**
     * Returns a fresh mutable map of device and app fields read from landenexSetting, meant to be
     * passed as paramsData; a null setting is stored as null and later signed as the text null.
     */
    public static Map<String, String> newParamMap(Context context) {
        Map<String, String> map = new HashMap<>();
        if (context != null) {
            map.put("package_name", context.getPackageName());
        }
        map.put("device_id", landenexSetting.deviceId);
        map.put("device_name", landenexSetting.deviceName);
        map.put("app_id", landenexSetting.appId);
        map.put("region", landenexSetting.getRegion());
        map.put("client_channel", landenexSetting.channel);
        return map;
    }

    /**
     * Passes an empty header map, so only the Authorization header, if any, is sent.
     */
    public static void postJson(Context context, String action, String jwtToken, Map<String, String> paramsData, final IServerApiCallBack callBack) {
        postJson(context, action, jwtToken, paramsData, new HashMap<String, String>(), callBack);
    }

    /**
     * Follows the same steps and paramsData rules as getJson, but sends the parameters as a JSON
     * POST.
     */
    public static void postJson(Context context, String action, String jwtToken, Map<String, String> paramsData, Map<String, String> header, final IServerApiCallBack callBack) {
        if (header == null) {
            header = new HashMap<>();
        }
        if (!TextUtils.isEmpty(jwtToken)) {
            header.put("Authorization", "Bearer " + jwtToken);
        }
        if (context != null) {
            paramsData.put("package_name", context.getPackageName());
        }
        paramsData.put("nonce", landenexMD5.getNonce());
        paramsData.put("timestamp", String.valueOf(System.currentTimeMillis()));
        paramsData.put("sign", getSign(paramsData));
        HttpRequest.postJson(landenexSetting.baseUrl.concat(action), paramsData, header, new HttpRequestCallBack() {
            @Override
            protected void onResponse(String responseStr) {
                try {
                    Gson gson = new GsonBuilder().registerTypeAdapter(BaseResponse.class, new BaseResponseInstanceCreator()).create();
                    BaseResponse baseResponse = gson.fromJson(responseStr, BaseResponse.class);
                    if (baseResponse.code == 1000) {
                        executeCallbackSucceed(callBack, baseResponse.data);
                    } else {
                        executeCallbackError(callBack, baseResponse.code, baseResponse.msg);
                    }
                } catch (Exception e) {
                    landenexLog.e("ServerApi.postJson failed, response: " + responseStr + ", url: " + landenexSetting.baseUrl.concat(action));
                    landenexLog.exception(e);
                    executeCallbackError(callBack, -1, "parse server response failed.");
                }
            }

            @Override
            protected void onError(int code, String msg) {
                // Unlike getJson, transport errors are logged here together with the URL and then
                // passed straight to the callback.
                landenexLog.e("ServerApi.postJson failed, code: " + code + ", message: " + msg + ", url: " + landenexSetting.baseUrl.concat(action));
                executeCallbackError(callBack, code, msg);
            }
        });
    }

}
