package com.landenex.android.ueplugin;

import static com.landenex.example.ExampleHost.awaitMessage;
import static com.landenex.example.ExampleHost.runUntil;
import static com.landenex.example.ExampleHost.startRequested;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.landenex.android.lib.R;
import com.landenex.android.lib.VerificationCodeInputView;
import com.landenex.android.lib.landenexLib;
import com.landenex.android.lib.landenexUserManager;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.example.ExampleActivity;
import com.landenex.example.ExampleHost;
import com.landenex.stubs.SdkServer;
import com.landenex.stubs.UeNativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each job in the example game against the stand-in server, and puts the SDK's static state
 * back afterwards, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkServer server;
    protected Application app;
    protected ExampleActivity game;
    /**
     * The SDK activity the last openUserCenter started.
     */
    protected Activity sdkActivity;

    /**
     * Exceptions that reached the top of a background thread: on a device each one ends the app.
     */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crashes.add(e);
            e.printStackTrace();
        });
    }

    @Before
    public void startServer() throws Exception {
        server = SdkServer.start();
        app = RuntimeEnvironment.getApplication();
        UeNativeSide.messages.clear();
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-1");
        // as on a device: unbinding a service does not report it disconnected (Robolectric's
        // default does, which would send Play Billing's reconnect loop round for ever)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void resetSdk() throws Exception {
        List<Throwable> crashed = new ArrayList<>(crashes);
        crashes.clear();
        assertTrue("a background thread died, which ends the app on a device: " + crashed, crashed.isEmpty());
        landenexUePlugin.sLandenexLib = null;
        landenexUePlugin.sActivity = null;
        landenexLib.instance = null;
        landenexUserManager.instance = null;
        landenexSetting.appId = null;
        landenexSetting.regionList = null;
        landenexSetting.language = "en";
        Field logFile = landenexLog.class.getDeclaredField("logFile");
        logFile.setAccessible(true);
        logFile.set(null, null);
    }

    /**
     * Starts the game and runs init against the given zones; with one zone the init message is
     * back when this returns. Returns the SDK activity that init started.
     */
    protected Activity initGame(String... zones) {
        server.setZones(zones);
        game = ExampleHost.startGame();
        landenexUePlugin.init(game, ExampleHost.CONFIG);
        runUntil(() -> true);
        Activity sdkActivity = startRequested(game);
        if (zones.length == 1) {
            awaitMessage("init", 0);
        }
        return sdkActivity;
    }

    /**
     * The example's manifest meta-data as the SDK reads it; a test that changes it puts it back.
     */
    protected Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /**
     * Makes the call, starts the SDK activity it asked for and returns that activity's user-center
     * dialog once it shows a view.
     */
    protected Dialog openUserCenter(Runnable call) {
        call.run();
        runUntil(() -> true);
        sdkActivity = startRequested(game);
        Dialog dialog = dialogOf(sdkActivity, "landenexUserCenterDialog");
        runUntil(() -> ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildCount() > 0);
        return dialog;
    }

    /**
     * Waits for the dialog fragment under tag in the activity and returns its dialog.
     */
    protected static Dialog dialogOf(Activity activity, String tag) {
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        runUntil(() -> fragments.findFragmentByTag(tag) != null && ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
    }

    /**
     * Picks a row in the region selector the activity shows and confirms it.
     */
    protected static void pickRegion(Activity sdkActivity, int row) {
        Dialog dialog = dialogOf(sdkActivity, "landenexRegionSelectorDialog");
        ListView regions = dialog.findViewById(R.id.lv_regions);
        shadowOf(regions).performItemClick(row);
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Presses the code view's send button, waits for the server's code and types it in.
     */
    protected void sendCode(Dialog dialog, String account, String reason) {
        click(dialog, R.id.btn_send_code);
        runUntil(() -> server.code(account, reason) != null);
        ((VerificationCodeInputView) dialog.findViewById(R.id.et_verify_code)).setVerificationCode(server.code(account, reason));
    }

    /**
     * A WebView's request for url, as a tapped link makes it.
     */
    protected static WebResourceRequest linkRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        runUntil(() -> true);
    }

    /**
     * Logs in through the login view of a new user center and returns the login message.
     */
    protected JsonObject login(String account, String password) {
        int from = UeNativeSide.messages.size();
        Dialog dialog = openUserCenter(landenexUePlugin::login);
        if (dialog.findViewById(R.id.tv_other_account_login) != null) {
            // a stored user opens the history view first
            click(dialog, R.id.tv_other_account_login);
        }
        type(dialog, R.id.et_account, account);
        type(dialog, R.id.et_password, password);
        click(dialog, R.id.btn_login);
        return awaitMessage("login", from);
    }

    protected String logText() throws Exception {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "landenex.log").toPath()), StandardCharsets.UTF_8);
    }

    protected JsonObject awaitData(String type) {
        JsonObject message = awaitMessage(type, 0);
        return message.getAsJsonObject("data");
    }
}
