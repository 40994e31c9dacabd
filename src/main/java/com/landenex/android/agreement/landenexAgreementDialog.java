/*
 * Shows the agreement as a DialogFragment in one of two modes chosen by the canBack argument. In
 * confirm mode (canBack false), Agree and Disagree call the Callback and dismiss, and the dialog
 * cannot be cancelled. In read-only mode only a back button is shown, and it calls onClose. The
 * prompt is generated HTML in a WebView whose localhost links open landenexAgreementShowDialog for
 * the term number in the link. show posts its work to the UI thread and first dismisses any
 * earlier dialog under the same tag.
 */
package com.landenex.android.agreement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexWindow;

import java.util.Locale;

public class landenexAgreementDialog extends DialogFragment {
    private static final String TAG = "landenexAgreementDialog";
    private static final String ARG_CAN_BACK = "canBack";

    public interface Callback {
        default void onAgree() {

        }

        default void onDisagree() {

        }

        default void onClose() {

        }
    }

    private WebView mWebView;
    private Callback mCallback;

    /**
     * Copied from the ARG_CAN_BACK argument in onCreate, before onCreateDialog and onCreateView
     * read it; false, the default, means confirm mode.
     */
    private boolean mCanBack;

    public landenexAgreementDialog() {
    }

    /**
     * Looks up the fragment by TAG, so only a dialog added by show is found; failures are logged,
     * not thrown, so show goes on to add the new one.
     */
    private static void dismissExisting(FragmentActivity fragmentActivity) {
        try {
            final Fragment existing = fragmentActivity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (existing instanceof landenexAgreementDialog) {
                ((landenexAgreementDialog) existing).dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            landenexLog.e("Failed to dismiss agreement dialog");
            landenexLog.exception(e);
        }
    }

    private String genHtml(boolean showAgree) {
        final Context context = getActivity();
        // Not attached to an activity, so the WebView then shows an empty body.
        if (context == null) {
            return "";
        }
        // 生成链接
        String link = String.format("<a href=\"http://localhost/terms/0\">%s</a>", context.getString(R.string.agreement_prompt_user_term));
        link += String.format(", <a href=\"http://localhost/terms/1\">%s</a>", context.getString(R.string.agreement_prompt_private_term));
        if (landenexSetting.getRegion().equals("cn")) {
            link += String.format(", <a href=\"http://localhost/terms/2\">%s</a>", context.getString(R.string.agreement_prompt_child_term));
        }

        String html = String.format("<p>%s</p>", context.getString(R.string.agreement_prompt)).replace("##appName##", landenexSetting.appName).replace("##link##", link);
        if (showAgree) {
            html += String.format("<p style=\"font-size:12px\">%s</p>", context.getString(R.string.agreement_prompt_agree));
        }
        return html;
    }

    /**
     * True only for an instance under TAG that is currently visible; a null, finishing or
     * destroyed activity counts as not showing.
     */
    public static boolean isShowing(FragmentActivity fragmentActivity) {
        if (fragmentActivity == null || fragmentActivity.isFinishing() || fragmentActivity.isDestroyed()) {
            return false;
        }
        final Fragment existing = fragmentActivity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (existing instanceof landenexAgreementDialog) {
            return ((landenexAgreementDialog)existing).isVisible();
        }
        return false;
    }

    /**
     * canBack travels in the arguments Bundle, so a recreated fragment keeps its mode; the
     * callback is held only in a field, so a recreated instance has none and its buttons just
     * dismiss.
     */
    private static landenexAgreementDialog newInstance(boolean canBack) {
        landenexAgreementDialog fragment = new landenexAgreementDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_CAN_BACK, canBack);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns without showing and without calling the callback when the activity is null,
     * finishing, destroyed or not a FragmentActivity.
     */
    public static void show(Activity activity, boolean canBack, Callback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity)activity;

        // Fragment work runs on the UI thread, and the old dialog is dismissed first, so repeated
        // calls replace the dialog rather than stack it.
        fragmentActivity.runOnUiThread(() -> {
            // 先把存在的dialog都dismiss掉
            dismissExisting(fragmentActivity);
            // 创建dialog
            final landenexAgreementDialog dialog = newInstance(canBack);
            // Set before show, so the callback is in place before any button can be tapped.
            dialog.setCallback(callback);
            // 显示dialog
            try {
                dialog.show(fragmentActivity.getSupportFragmentManager(), TAG);
            } catch (Exception e) {
                landenexLog.e("Failed to show agreement dialog");
                landenexLog.exception(e);
            }
        });
    }

    WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                super.onPageStarted(webview, url, favicon);
                landenexLog.d("onPageStarted," + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    String url = request.getUrl().toString();
                    landenexLog.d("shouldOverrideUrlLoading," + url);
                    if (url.startsWith("http://localhost/terms")) {
                        int code = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1));
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            landenexAgreementShowDialog.show(activity, code, true, false, null);
                        }
                    }
                } catch (Exception e) {
                    landenexLog.exception(e);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        landenexToast.show(activity, e.getLocalizedMessage());
                    }
                }
                // Always true, so the WebView never navigates away from the prompt, whether or not
                // the URL was a terms link.
                return true;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // Without arguments, mCanBack stays false, which is confirm mode.
            mCanBack = args.getBoolean(ARG_CAN_BACK, false);
        }

        // set style
        setStyle(STYLE_NO_TITLE, R.style.landenex_dialog_style);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 创建dialog
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            landenexWindow.hideSystemUI(window);
        }
        // A system back or cancel dismisses only in canBack mode, and that path calls no callback.
        // The fragment's flag is set, because the fragment applies it to the dialog it creates.
        setCancelable(mCanBack);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 创建view
        final View view = inflater.inflate(R.layout.landenex_agreement_dialog, container, false);

        // canOperate is the inverse of canBack: true shows Agree and Disagree and hides the back
        // button, and false does the reverse.
        final boolean canOperate = !mCanBack;
        // Button: Agree
        final View btnAgree = view.findViewById(R.id.btn_agree);
        if (canOperate) {
            btnAgree.setOnClickListener(v -> {
                try {
                    // The callback runs before the dismiss; if it throws, the catch logs it and
                    // the dialog stays open.
                    if (mCallback != null) {
                        mCallback.onAgree();
                    }
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, and the button
            // has no click listener in this mode.
            btnAgree.setVisibility(View.INVISIBLE);
        }

        // Button: Disagree
        final View btnDisagree = view.findViewById(R.id.btn_disagree);
        if (canOperate) {
            btnDisagree.setOnClickListener(v -> {
                try {
                    if (mCallback != null) {
                        mCallback.onDisagree();
                    }
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            });
        } else {
            btnDisagree.setVisibility(View.INVISIBLE);
        }

        // Button: Back
        final ImageView backButton = view.findViewById(R.id.iv_back);
        if (canOperate) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(v -> {
                try {
                    if (mCallback != null) {
                        mCallback.onClose();
                    }
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            });
        }

        // WebView
        mWebView = view.findViewById(R.id.webview);
        // The prompt is static HTML, and its links are handled by the WebViewClient set on the
        // next line.
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.setWebViewClient(createWebViewClient());
        final String html = String.format(Locale.getDefault(), "<html><body>%s</body></html>", genHtml(canOperate));
        // No base URL is given, so the anchors carry absolute localhost URLs for
        // shouldOverrideUrlLoading to match.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        return view;
    }

    @Override
    public void onDestroy() {
        // Dropped so a destroyed dialog no longer refers to the caller's objects.
        mCallback = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Tears the WebView down while its view still exists, then clears the field so later code
        // cannot reach a destroyed WebView.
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
        // Runs on every start, so system UI is hidden again whenever the dialog returns, not only
        // at creation in onCreateDialog.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                landenexWindow.hideSystemUI(window);
            }
        }
    }

    /**
     * Replaces any earlier callback; null is accepted, since every use checks for it.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
