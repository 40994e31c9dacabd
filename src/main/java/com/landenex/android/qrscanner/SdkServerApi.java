/*
 * Wraps three QR-code endpoints. Each method builds the shared parameter map from the activity,
 * adds the scanned qrCode value, and posts it as JSON with the caller's access token. Scan and
 * login hand the server's reply to the given callback.
 */
package com.landenex.android.qrscanner;

import android.app.Activity;

import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.serverapi.ServerApi;

import java.util.Map;

public class SdkServerApi {
  private static final String QRCODE_SCAN = "api/v1/qrCode/scan";
  private static final String QRCODE_LOGIN = "api/v1/qrCode/login";
  private static final String QRCODE_CANCEL = "api/v1/qrCode/cancel";

  /**
   * Passes a null callback, so the caller gets no result or error back from this cancel request.
   */
  protected void qrCodeCancel(Activity activity, String accessToken, String qrCode) {
    Map<String, String> params = ServerApi.newParamMap(activity);
    params.put("qrCode", qrCode);
    ServerApi.postJson(activity, QRCODE_CANCEL, accessToken, params, null);
  }
  protected void qrCodeLogin(Activity activity, String accessToken, String qrCode, IServerApiCallBack callback) {
    Map<String, String> params = ServerApi.newParamMap(activity);
    params.put("qrCode", qrCode);
    ServerApi.postJson(activity, QRCODE_LOGIN, accessToken, params, callback);
  }
  protected void qrCodeScan(Activity activity, String accessToken, String qrCode, IServerApiCallBack callback) {
    Map<String, String> params = ServerApi.newParamMap(activity);
    params.put("qrCode", qrCode);
    ServerApi.postJson(activity, QRCODE_SCAN, accessToken, params, callback);
  }
}
