/*
 * Covers device-side plugin calls on a game set up by initGame. These include QR login of another
 * device through the scanner result and the server's code state, and saving base64 PNG data and
 * the screen to the Pictures collection. Permission requests are answered through the activity's
 * own result dispatch. Brightness and clock settings, language-to-locale mapping, openUrl,
 * landenexWebActivity's link commands and error reports posted to the server are covered too.
 * Helpers build the inputs (a logged-in token, a scanned code, a two-colour PNG) and read back the
 * outputs (alert text, saved pictures).
 */
package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landenex.android.lib.R;
import com.landenex.android.lib.landenexWebActivity;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.permission.landenexPermission;
import com.landenex.android.share.utils.landenexReporter;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * QR login of another device, gallery saving, permissions, brightness and clock format, language,
 * URLs and the web activity, error reports.
 */
public class DeviceJobsTest extends SdkTestBase {

    private String loggedInToken() {
        server.addAccount("alice@example.com", "pw1");
        initGame("sea");
        // A fresh account, then initGame and a login; the access token from the login answer's
        // data is what qrCodeValidate takes.
        return login("alice@example.com", "pw1").getAsJsonObject("data").get("access_token").getAsString();
    }

    /**
     * Starts the scanner through the plugin and hands the host the scanned text, as the camera
     * screen would.
     */
    private void scan(String token, String qrCode) {
        landenexUePlugin.qrCodeValidate(token);
        runUntil(() -> true);
        // qrCodeValidate starts the barcode scanner for a result, checked to use request code
        // 5652.
        ShadowActivity.IntentForResult scanner = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(5652, scanner.requestCode);
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The scanned text goes back under SCAN_RESULT; receiveResult reaches the game's
        // onActivityResult, which passes it to the SDK.
        shadowOf(game).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrCode));
    }

    private String alertText(String tag) {
        // The message text of the dialog with this tag on the game's activity.
        return ((TextView) dialogOf(game, tag).findViewById(R.id.tv_message)).getText().toString();
    }

    private static String pngBase64(int top, int bottom) {
        // A 2x2 bitmap with one colour in the top row and another in the bottom row, so a vertical
        // flip shows at pixel (0,0).
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, top);
        bitmap.setPixel(1, 0, top);
        bitmap.setPixel(0, 1, bottom);
        bitmap.setPixel(1, 1, bottom);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The PNG saved under this name in the Pictures collection, or null.
     */
    private Bitmap savedPicture(String displayName) throws Exception {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH};
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Only a row with this display name whose RELATIVE_PATH begins with Pictures
                // counts; the first match is decoded.
                if (cursor.getString(1).equals(displayName) && cursor.getString(2).startsWith("Pictures")) {
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
                    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                        return BitmapFactory.decodeStream(in);
                    }
                }
            }
        }
        // Reached when no row matched or the query gave no cursor.
        return null;
    }

    @Test
    public void qrCodeLoginOfAnotherDevice() {
        String token = loggedInToken();
        // Registers qr-1 with the server as a code on show.
        server.showQrCode("qr-1");
        scan(token, "qr-1");

        // Confirming the login prompt approves the code; the server's state for it becomes
        // "login", then a success alert is awaited.
        dialogOf(game, "landenexMessageBox_confirm").findViewById(R.id.btn_confirm).performClick();
        runUntil(() -> "login".equals(server.qrCodeState("qr-1")));
        runUntil(() -> app.getString(R.string.landenex_qrcode_login_succeed).equals(alertText("landenexMessageBox_alert")));
    }

    @Test
    public void qrCodeCancelAndRefusal() {
        String token = loggedInToken();
        server.showQrCode("qr-2");
        scan(token, "qr-2");
        dialogOf(game, "landenexMessageBox_confirm").findViewById(R.id.btn_cancel).performClick();
        // Cancel in the prompt sets the code's state to "cancel".
        runUntil(() -> "cancel".equals(server.qrCodeState("qr-2")));

        // a code the server does not know: cancelled and a failure alert
        scan(token, "qr-unknown");
        // Count 2: the cancel of qr-2 plus the one made for the unknown code.
        runUntil(() -> server.requestCount("/api/v1/qrCode/cancel") == 2);
        runUntil(() -> app.getString(R.string.landenex_qrcode_scan_failed).equals(alertText("landenexMessageBox_alert")));
    }

    @Test
    public void imageDataIsSavedAsPngInPictures() throws Exception {
        initGame("sea");
        // true flips the image vertically: red over blue comes back blue over red.
        landenexUePlugin.saveImageDataToGallery(pngBase64(Color.RED, Color.BLUE), "shot-flipped", true);
        runUntil(() -> app.getString(R.string.landenex_save_image_success).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap flipped = savedPicture("shot-flipped.png");
        assertEquals(Color.BLUE, flipped.getPixel(0, 0));
        assertEquals(Color.RED, flipped.getPixel(0, 1));

        landenexUePlugin.saveImageDataToGallery(pngBase64(Color.RED, Color.BLUE), "shot-plain", false);
        // Polled through the quiet variant, so a failing query while waiting counts as not saved
        // yet.
        runUntil(() -> savedPictureQuietly("shot-plain.png") != null);
        // false keeps red on top.
        assertEquals(Color.RED, savedPicture("shot-plain.png").getPixel(0, 0));

        landenexUePlugin.saveScreenToGallery();
        // The screen save is checked only by its toast.
        runUntil(() -> app.getString(R.string.landenex_save_screen_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * savedPicture with any exception read as not found, for use inside runUntil, whose
     * BooleanSupplier cannot throw checked exceptions.
     */
    private Bitmap savedPictureQuietly(String name) {
        try {
            return savedPicture(name);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void undecodableImageDataShowsTheFailure() {
        initGame("sea");
        // Valid base64 of bytes that are not an image, so decoding fails and the failure toast
        // shows.
        landenexUePlugin.saveImageDataToGallery(Base64.encodeToString("not an image".getBytes(), Base64.DEFAULT), "bad", false);
        runUntil(() -> true);
        assertEquals(app.getString(R.string.landenex_save_image_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Answers the storage permission request as the system does, through the activity's result
     * dispatch.
     */
    private void answerPermission(int requestCode, int result) throws Exception {
        // The extras that carry a permission answer: names and results as parallel arrays.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // dispatchActivityResult is not public, so reflection calls it; the
        // "@android:requestPermissions:" who routes the result to onRequestPermissionsResult, and
        // from there through ExampleActivity to the SDK.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(game, "@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer, "permission answer");
        runUntil(() -> true);
    }

    @Test
    public void permissionAnswersReachTheirRequest() throws Exception {
        initGame("sea");
        // One slot per request, each set from inside its callback.
        boolean[] answers = new boolean[2];
        landenexPermission.requestPermissions(game, Manifest.permission.WRITE_EXTERNAL_STORAGE, "requestSaveImageToGallery", granted -> answers[0] = granted);
        runUntil(() -> true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // The request code landenexPermission chose, needed to answer this very request.
        int code = shadowOf(game).getLastRequestedPermission().requestCode;
        // the first request shows the reason at the top, until the answer: the back key leaves it
        Dialog tip = dialogOf(game, "landenexPermissionTipDialog");
        tip.onBackPressed();
        runUntil(() -> true);
        assertTrue(tip.isShowing());

        answerPermission(code, PackageManager.PERMISSION_GRANTED);
        assertTrue(answers[0]);

        // denied for good: the settings prompt, whose OK opens the app's settings page
        landenexPermission.requestPermissions(game, Manifest.permission.WRITE_EXTERNAL_STORAGE, "requestSaveImageToGallery", granted -> answers[1] = !granted);
        int second = shadowOf(game).getLastRequestedPermission().requestCode;
        answerPermission(second, PackageManager.PERMISSION_DENIED);
        // answers[1] stores !granted, so true means the callback saw a denial.
        assertTrue(answers[1]);
        // The prompt shows the string whose resource name is the key given to requestPermissions.
        assertEquals(app.getString(R.string.requestSaveImageToGallery), alertText("landenexMessageBox_confirm"));
        dialogOf(game, "landenexMessageBox_confirm").findViewById(R.id.btn_confirm).performClick();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is addressed by a package: URI for this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aRequestMadeWhileAnotherWaitsLeavesNoTip() throws Exception {
        initGame("sea");
        landenexPermission.requestPermissions(game, Manifest.permission.WRITE_EXTERNAL_STORAGE, "requestSaveImageToGallery", granted -> { });
        // The first request stays open, unanswered.
        int code = shadowOf(game).getLastRequestedPermission().requestCode;
        // the system refuses the second request at once, while the first still waits
        landenexPermission.requestPermissions(game, Manifest.permission.WRITE_EXTERNAL_STORAGE, "requestSaveImageToGallery", granted -> { });
        runUntil(() -> true);

        answerPermission(code, PackageManager.PERMISSION_GRANTED);
        // Once the first is answered, no tip dialog is left behind.
        assertNull(game.getSupportFragmentManager().findFragmentByTag("landenexPermissionTipDialog"));
    }

    @Test
    public void brightnessAndClockFormat() {
        // Read before initGame, the brightness is 255; once the system setting is 120, the call
        // returns 120.
        assertEquals(255, landenexUePlugin.getSystemScreenBrightness());
        initGame("sea");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        assertEquals(120, landenexUePlugin.getSystemScreenBrightness());

        landenexUePlugin.setScreenBrightness(51);
        runUntil(() -> true);
        // 51 of 255 becomes a window brightness of 51 / 255 = 0.2.
        assertEquals(0.2f, game.getWindow().getAttributes().screenBrightness, 0.001f);

        // TIME_12_24 "24" reads as a 24-hour clock, "12" does not.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertTrue(landenexUePlugin.is24HourFormat(app));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertFalse(landenexUePlugin.is24HourFormat(app));
    }

    @Test
    public void languageIsStoredAndApplied() {
        initGame("sea");
        landenexUePlugin.setLanguage("zh");
        assertEquals("zh", landenexSetting.language);
        // "zh" maps to simplified Chinese and "tw" to traditional; "fr", with no mapping, falls
        // back to English, each applied to the game's own resources.
        assertEquals(Locale.SIMPLIFIED_CHINESE, game.getResources().getConfiguration().getLocales().get(0));
        landenexUePlugin.setLanguage("tw");
        assertEquals(Locale.TRADITIONAL_CHINESE, game.getResources().getConfiguration().getLocales().get(0));
        landenexUePlugin.setLanguage("fr");
        assertEquals(Locale.ENGLISH, game.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void openUrlAndTheWebActivity() {
        initGame("sea");
        landenexUePlugin.openUrl("https://example.com/news");
        runUntil(() -> true);
        Intent view = shadowOf(game).getNextStartedActivity();
        // openUrl hands the address to an ACTION_VIEW intent, not to the SDK's web activity.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        ActivityController<landenexWebActivity> web = Robolectric.buildActivity(landenexWebActivity.class,
                new Intent(app, landenexWebActivity.class).putExtra("url", "http://127.0.0.1:18765/game/sea")).setup();
        WebView webView = web.get().getWebView();
        assertEquals("http://127.0.0.1:18765/game/sea", shadowOf(webView).getLastLoadedUrl());
        // an https page gets no plain-http scripts
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // This link is not loaded: its path end "buy" comes back as cmd and its query
        // "item=gem&count=2" as paras, with RESULT_OK, and the activity finishes.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, linkRequest("http://localhost/pay/buy?item=gem&count=2"));
        assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());
        assertEquals("buy", shadowOf(web.get()).getResultIntent().getStringExtra("cmd"));
        assertEquals("item=gem&count=2", shadowOf(web.get()).getResultIntent().getStringExtra("paras"));
        assertTrue(web.get().isFinishing());

        // Built with no url extra, then closed by its button, which gives RESULT_CANCELED.
        ActivityController<landenexWebActivity> closed = Robolectric.buildActivity(landenexWebActivity.class).setup();
        closed.get().findViewById(R.id.landenex_web_activity_img_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed.get()).getResultCode());
        assertTrue(closed.get().isFinishing());
    }

    @Test
    public void reportsArePostedToTheReportUrl() throws Exception {
        String sdkType = metaData().getString("com.landenex.android.sdkType");
        // An sdkType with no library behind it makes loading fail during onApplicationCreate; the
        // old value is restored before the report is awaited.
        metaData().putString("com.landenex.android.sdkType", "nosuch");
        try {
            // Cleared first, and still null afterwards, since loading fails.
            landenexUePlugin.sLandenexLib = null;
            landenexUePlugin.onApplicationCreate(app);
        } finally {
            metaData().putString("com.landenex.android.sdkType", sdkType);
        }
        runUntil(() -> server.reports.size() == 1);
        JsonObject report = server.reports.get(0);
        assertEquals(landenexReporter.LoadLandenexLibFailed, report.get("logType").getAsInt());
        // The report carries the failure type and the package name.
        assertEquals(app.getPackageName(), report.get("strVal1").getAsString());
        assertNull(landenexUePlugin.sLandenexLib);

        // a ReportUrl without the trailing slash reaches the same path
        String url = metaData().getString("com.landenex.android.ReportUrl");
        metaData().putString("com.landenex.android.ReportUrl", "http://127.0.0.1:18765");
        try {
            // 7L lands in gameId and the text in strVal2, as checked below.
            landenexReporter.report(app, 7L, landenexReporter.AuthChannelNotFound, 0, "vkid auth");
        } finally {
            metaData().putString("com.landenex.android.ReportUrl", url);
        }
        runUntil(() -> server.reports.size() == 2);
        assertEquals("vkid auth", server.reports.get(1).get("strVal2").getAsString());
        assertEquals(7, server.reports.get(1).get("gameId").getAsLong());
        // nothing waits on a report's answer: give the calls time to end, so a crash in them shows
        Thread.sleep(500);
    }
}
