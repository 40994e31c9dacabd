/*
 * Runs a QR-code login flow: qrCodeValidate stores the access token and launches a scanner
 * activity, and the host passes the result to onActivityResult, which sends the scanned text to
 * the scan endpoint. After a successful scan the user is asked to confirm; confirming posts the
 * login request and shows its outcome in an alert, while declining or a scan error posts a cancel
 * for the same code. The token and the SdkServerApi instance are static, so a later qrCodeValidate
 * call changes the token used by requests of an earlier flow still waiting on a reply or a
 * confirm.
 */
package com.landenex.android.qrscanner;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanOptions;
import com.landenex.android.share.Constants;
import com.landenex.android.share.callback.MessageBoxCallback;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;

public class landenexQrScanner {
  static SdkServerApi serverApi = new SdkServerApi();
  /**
   * Set only by qrCodeValidate and read each time a request is made, not captured per flow.
   */
  static String sAccessToken;

  public static void init(String clientSecret) {
    try {
      landenexLog.i("landenexQrScanner.init succeed");
    } catch (Exception e) {
      landenexLog.e("landenexQrScanner.init failed");
      landenexLog.exception(e);
    }
  }
  /**
   * The host activity must forward its results here. Request codes other than
   * REQUEST_CODE_QRCODE_SCANNER are ignored.
   */
  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode == Constants.REQUEST_CODE_QRCODE_SCANNER) {
      if (resultCode == Activity.RESULT_OK) {
        if (data == null) {
          landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, data is null");
          return;
        }
        else if (!data.hasExtra("MISSING_CAMERA_PERMISSION")){
          String content = data.getStringExtra("SCAN_RESULT");
          landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, " + content);
          processQrCodeScanResult(activity, content);
          return;
        }
      }
      else if (resultCode != Activity.RESULT_CANCELED) {
        return;
      }
      landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, canceled");
    }
  }
  private static void processQrCodeScanResult(Activity activity, String content) {
    serverApi.qrCodeScan(activity, sAccessToken, content, new IServerApiCallBack() {
      @Override
      protected void onError(int errcode, String errmsg) {
        landenexLog.e("landenexQrScanner, SdkServerApi.qrCodeScan failed, " + errcode + "," + errmsg);

        // A failed scan also tells the server to drop this code before the failure alert is shown.
        serverApi.qrCodeCancel(activity, sAccessToken, content);

        String message = landenexResourceTools.getString(activity, "landenex_qrcode_scan_failed");
        landenexMessageBox.alert(activity, null, message, null);
      }

      @Override
      protected void onResponse(JsonObject resp) {
        landenexLog.i("landenexQrScanner, SdkServerApi.qrCodeScan succeed");

        String message = landenexResourceTools.getString(activity, "landenex_qrcode_scan_succeed");
        // Nothing more is posted until the user answers: confirm logs in with the code, cancel
        // posts a cancel for it.
        landenexMessageBox.confirm(activity, null, message, new MessageBoxCallback() {
          @Override
          public void confirm() {
            // sAccessToken is read when the user confirms, so it is the token from the latest
            // qrCodeValidate call.
            serverApi.qrCodeLogin(activity, sAccessToken, content, new IServerApiCallBack() {
              @Override
              protected void onError(int errcode, String errmsg) {
                String message = landenexResourceTools.getString(activity, "landenex_qrcode_login_failed");
                landenexMessageBox.alert(activity, null, message, null);
              }
              @Override
              protected void onResponse(JsonObject resp) {
                String message = landenexResourceTools.getString(activity, "landenex_qrcode_login_succeed");
                landenexMessageBox.alert(activity, null, message, null);
              }
            });
          }
          @Override
          public void cancel() {
            landenexLog.e("landenexQrScanner, cancel login");
            serverApi.qrCodeCancel(activity, sAccessToken, content);
          }
        });
      }
    });
  }
  public static void qrCodeValidate(Activity activity, String accessToken) {
    landenexQrScanner.sAccessToken = accessToken;

    // Default scan options; the result returns through the host's onActivityResult with
    // REQUEST_CODE_QRCODE_SCANNER.
    ScanOptions scanOptions = new ScanOptions();
    Intent intent = scanOptions.createScanIntent(activity);
    activity.startActivityForResult(intent, Constants.REQUEST_CODE_QRCODE_SCANNER);
  }
}
