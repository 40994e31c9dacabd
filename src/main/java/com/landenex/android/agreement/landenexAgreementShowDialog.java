/*
 * Shows a terms text fetched from the server inside a dialog fragment with a WebView and optional
 * back and close buttons. show() switches to the UI thread, dismisses any dialog already shown
 * under the same per-code tag, builds a new instance whose settings travel in its arguments
 * bundle, attaches the callback and shows it. onCreate reads the arguments, onCreateDialog sets
 * cancelability, and onCreateView wires the buttons and requests the terms; the response is
 * wrapped in HTML and loaded only if the WebView still exists. onDestroyView tears the WebView
 * down and nulls it, and onDestroy drops the callback.
 */
package com.landenex.android.agreement;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexWindow;

import java.util.Locale;

/**
 * dialog to show terms which can close and with a webview
 */
public class landenexAgreementShowDialog extends DialogFragment {
    /**
     * The tag is this prefix followed by the code, so code 3 gives "landenexAgreementShow_3". Dialogs
     * for different codes can be shown together, but only one per code.
     */
    private static final String TAG_PREFIX = "landenexAgreementShow_";
    /**
     * Argument keys. Keeping the settings in the arguments bundle lets them come back when the
     * system recreates the fragment.
     */
    private static final String ARG_CODE = "code";
    private static final String ARG_CAN_BACK = "canBack";
    private static final String ARG_CAN_CLOSE = "canClose";

    private WebView mWebView;
    private boolean mCanBack;
    private boolean mCanClose;
    private int mCode;
    /**
     * Not stored in the arguments, so a fragment recreated by the system has no callback until
     * setCallback is called again.
     */
    private Callback mCallback;

    /**
     * onClose has an empty default, so implementers may omit it. It runs only from the back and
     * close buttons, not when the system back key or an outside tap cancels the dialog.
     */
    public interface Callback {
        default void onClose(){

        }
    }

    /**
     * Only a fragment of this class under the tag is dismissed. dismissAllowingStateLoss also
     * works after the activity has saved its state, and any exception is logged, not thrown.
     */
    private static void dismissExisting(FragmentActivity activity, String tag) {
        try {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof landenexAgreementShowDialog) {
                ((landenexAgreementShowDialog) fragment).dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            landenexLog.e("Failed to dismiss agreement show dialog");
            landenexLog.exception(e);
        }
    }

    /**
     * The settings go in a bundle rather than in constructor fields, because a recreated fragment
     * is built with the public no-argument constructor.
     */
    private static landenexAgreementShowDialog newInstance(
            int code, boolean canBack, boolean canClose
    ) {
        landenexAgreementShowDialog dialog = new landenexAgreementShowDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CODE, code);
        bundle.putBoolean(ARG_CAN_BACK, canBack);
        bundle.putBoolean(ARG_CAN_CLOSE, canClose);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Returns silently, without calling the callback, if the activity is null, finishing,
     * destroyed, or not a FragmentActivity. The fragment work is posted to the UI thread.
     */
    public static void show(
            Activity activity, int code, boolean canBack, boolean canClose, Callback callback
    ) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        String tag = TAG_PREFIX + code;
        activity.runOnUiThread(() -> {
            // Dismissing first keeps at most one dialog per code, so calling show(activity, 3,
            // ...) twice replaces the first dialog.
            dismissExisting(fragmentActivity, tag);
            landenexAgreementShowDialog dialog = newInstance(code, canBack, canClose);
            dialog.setCallback(callback);
            try {
                // A fragment transaction can throw once the activity has saved its state, so the
                // exception is caught and logged.
                dialog.show(
                        fragmentActivity.getSupportFragmentManager(),
                        tag
                );
            } catch (Exception e) {
                landenexLog.e("Failed to show agreement show dialog");
                landenexLog.exception(e);
            }
        });
    }

    /**
     * Required so that the framework can recreate the fragment.
     */
    public landenexAgreementShowDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys give code 0 and both flags true. With no bundle at all the fields keep Java
        // defaults (0, false, false), so both buttons are hidden and the dialog is not cancelable.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mCode = arguments.getInt(ARG_CODE, 0);
            mCanBack = arguments.getBoolean(ARG_CAN_BACK, true);
            mCanClose = arguments.getBoolean(ARG_CAN_CLOSE, true);
        }
        setStyle(STYLE_NO_TITLE, R.style.landenex_dialog_style);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            landenexWindow.hideSystemUI(window);
        }
        // canBack also decides whether the system back key and an outside tap can cancel the
        // dialog; the fragment applies its own flag to the dialog it creates.
        setCancelable(mCanBack);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.landenex_agreement_show_dialog, container, false);
        ImageView backImageView = root.findViewById(R.id.iv_back);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the rest of the
        // layout does not move.
        if (mCanBack) {
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setOnClickListener(view -> {
                if (mCallback != null) {
                    mCallback.onClose();
                }
                dismissAllowingStateLoss();
            });
        } else {
            backImageView.setVisibility(View.INVISIBLE);
        }
        ImageView closeImageView = root.findViewById(R.id.iv_close);
        if (mCanClose) {
            closeImageView.setVisibility(View.VISIBLE);
            closeImageView.setOnClickListener(view -> {
                if (mCallback != null) {
                    mCallback.onClose();
                }
                // Unlike the back button, this uses the plain dismiss, which commits the dismissal
                // normally.
                dismiss();
            });
        } else {
            closeImageView.setVisibility(View.INVISIBLE);
        }
        mWebView = root.findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        // The terms are shown as static HTML, so scripts in them do not run.
        webSettings.setJavaScriptEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                landenexLog.d("AgreementShow onPageStarted," + url);
            }

            // Returning true cancels every navigation, such as a link tap, so only the loaded
            // terms are ever shown. The URL is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request
            ) {
                landenexLog.d("AgreementShow shouldOverrideUrlLoading," + request.getUrl().toString());
                return true;
            }
        });
        IServerApiCallBack callBack = new IServerApiCallBack() {
            @Override
            protected void onResponse(JsonObject jsonObject) {
                // Reads the "terms" field as a string and places it inside a body tag. For
                // example, "Hi" becomes "<html><body>Hi</body></html>".
                String html = String.format(
                        Locale.getDefault(),
                        "<html><body>%s</body></html>",
                        jsonObject.get("terms").getAsString()
                );
                // the view may already be destroyed when the response arrives. loadDataWithBaseURL
                // takes the text as it is, where loadData would read it URL-encoded.
                if (mWebView != null) {
                    mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            }
        };
        // The code is sent as a string, so 3 becomes "3". The request runs on each onCreateView,
        // so a recreated view fetches the terms again.
        ServerApiImpl.getTerms(getContext(), landenexSetting.channel, String.valueOf(mCode), callBack);
        return root;
    }

    @Override
    public void onDestroy() {
        // Releasing the callback keeps the caller from being held after the fragment is gone.
        mCallback = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Loading happens first, then the blank page and cleanup, then destroy. Setting the field
        // to null makes a late server response skip the load.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.loadUrl("about:blank");
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // onStart runs each time the dialog becomes visible again, for example after
                // returning from the background, so the system UI is hidden again.
                landenexWindow.hideSystemUI(window);
            }
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
