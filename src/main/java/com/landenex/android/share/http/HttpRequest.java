/*
 * Sends asynchronous GET, form POST and JSON POST requests through one shared OkHttp client, and
 * hands each result to an HttpRequestCallBack on the main thread. The public methods build a
 * Request (a query string, a form body or a JSON body, plus headers from a map) and pass it to
 * executeRequest. executeRequest enqueues it on a per-call client that carries its own timing
 * listener. Before each callback is posted, the time since the call started is written to the
 * callback's costTime. cancelAllRequest cancels every queued or running call, because the per-call
 * clients share the base client's dispatcher.
 */
package com.landenex.android.share.http;

import android.os.Handler;
import android.os.Looper;

import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Http 请求接口
 */
public class HttpRequest {

    /**
     * Built once in the static block with 15-second connect, read and write timeouts and retries
     * on connection failure; every request is derived from it.
     */
    private static final OkHttpClient httpClient;

    static {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * 取消所有的请求
     */
    public static void cancelAllRequest() {
        // Works through the shared dispatcher, so it also reaches calls made by the clients that
        // executeRequest derives; cancelled calls end in onFailure and so reach the callback's
        // onError.
        httpClient.dispatcher().cancelAll();
    }

    /**
     * A fresh listener per call keeps each call's start time separate. newBuilder shares the base
     * client's pool, dispatcher and settings, so only the listener differs. OkHttp runs both
     * callbacks on a background thread, which is why results are posted to the main looper.
     */
    private static void executeRequest(final Request request, final HttpRequestCallBack callBack) {
        final TimingEventListener eventListener = new TimingEventListener();
        OkHttpClient client = httpClient.newBuilder().eventListener(eventListener).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Set before posting, so costTime is already filled when onError runs.
                callBack.costTime = eventListener.getTotalTime();
                landenexLog.e("http request url:" + request.url() + ", failed with error:" + e.getMessage());
                new Handler(Looper.getMainLooper()).post(() -> callBack.onError(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callBack.costTime = eventListener.getTotalTime();
                // Any HTTP status that has a body, 4xx and 5xx included, goes to onResponse. The
                // body is read to a string here, off the main thread, before the result is posted.
                if (response.body() != null) {
                    String result = response.body().string();
                    new Handler(Looper.getMainLooper()).post(() -> callBack.onResponse(result));
                } else {
                    landenexLog.e("http request url:" + request.url() + ", response body is null");
                    new Handler(Looper.getMainLooper()).post(() -> callBack.onError(-1, "response body is null"));
                }
            }
        });
    }

    /**
     * A null or empty map gives an empty header set; otherwise entries are added in the map's
     * iteration order.
     */
    private static Headers genHeadersFromMap(Map<String, String> requestHeaders) {
        Headers.Builder builder = new Headers.Builder();
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    public static void get(String url, Map<String, String> params, HttpRequestCallBack callBack) {
        get(url, params, null, callBack);
    }

    public static void get(String url, Map<String, String> params, Map<String, String> requestHeaders, HttpRequestCallBack callBack) {
        if (params != null && !params.isEmpty()) {
            String strParam = getParamStr(params);
            // Uses & when the URL already has a query: for /p?x=1 and {a=b} the URL becomes
            // /p?x=1&a=b.
            url = url + (url.contains("?") ? "&" : "?") + strParam;
        }
        Request request = new Request.Builder()
                .url(url).get().headers(genHeadersFromMap(requestHeaders)).build();
        executeRequest(request, callBack);
    }

    private static String getParamJson(Map<String, String> params) {
        return landenexGsonUtil.toJson(params);
    }

    /**
     * Builds key=value pairs joined by &, form-encoding each value as UTF-8 and turning a null
     * value into an empty one. Example: {a="x y", b=null} gives a=x+y&b=, in the map's iteration
     * order. The substring at the end drops the trailing &.
     */
    private static String getParamStr(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                sb.append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
            } catch (Exception e) {
                sb.append(URLEncoder.encode(value));
            }
            sb.append("&");
        }
        return sb.substring(0, sb.length() - 1);
    }

    public static void post(String url, Map<String, String> params, HttpRequestCallBack callBack) {
        post(url, params, null, callBack);
    }

    public static void post(String url, Map<String, String> params, Map<String, String> requestHeaders, HttpRequestCallBack callBack) {
        // A null or empty map yields an empty form body.
        RequestBody requestBody = RequestBody.create(
                getParamStr(params), MediaType.parse("application/x-www-form-urlencoded"));
        Request request = new Request.Builder().url(url).headers(genHeadersFromMap(requestHeaders)).post(requestBody).build();
        executeRequest(request, callBack);
    }

    public static void postJson(String url, String jsonStr, Map<String, String> requestHeaders, HttpRequestCallBack callBack) {
        RequestBody requestBody = RequestBody.create(jsonStr, MediaType.parse("application/json"));
        Request request = new Request.Builder().url(url).headers(genHeadersFromMap(requestHeaders)).post(requestBody).build();
        executeRequest(request, callBack);
    }

    public static void postJson(String url, Map<String, String> params, HttpRequestCallBack callBack) {
        postJson(url, params, null, callBack);
    }

    public static void postJson(String url, Map<String, String> params, Map<String, String> requestHeaders, HttpRequestCallBack callBack) {
        // The map is serialized through landenexGsonUtil and sent with the application/json type.
        postJson(url, getParamJson(params), requestHeaders, callBack);
    }

    private static class TimingEventListener extends EventListener {

        private long callStartTime = 0;

        @Override
        public void callStart(Call call) {
            callStartTime = System.currentTimeMillis();
            landenexLog.i("TimingEventListener.connectStartTime: " + call.request().url() + "," + callStartTime);
        }

        /**
         * Returns the milliseconds since callStart, the first event OkHttp reports for a call.
         */
        public long getTotalTime() {
            return System.currentTimeMillis() - callStartTime;
        }

    }
}
