/*
 * A full-screen activity that opens the URL passed in the "url" extra in a WebView and reports
 * back to its caller through the activity result. onCreate sets up the window and views, then
 * initWebView installs settings and clients, and only after that is the page loaded. When the page
 * navigates to host "localhost", the activity finishes with RESULT_OK and the path's last segment
 * and query as extras. The back and close buttons give RESULT_CANCELED. Each page load begins with
 * a cleared cache and an emptied cookie store.
 */
package com.landenex.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landenex.android.share.utils.landenexLog;

public class landenexWebActivity extends Activity {

    /**
     * Null before onCreate and again after onDestroy, so getWebView may return null.
     */
    private WebView mWebView;

    /**
     * Updated from the chrome client as the page loads.
     */
    private ProgressBar mProgressBar;

    private TextView mTitle;

    // 通用的浏览器
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        landenexLog.i("landenexWebActivity initWebView");
        // Must run after mWebView is found in onCreate, because every setting and client is set on
        // that instance.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        String ua = settings.getUserAgentString();
        // Appends a marker to the default user agent so that pages can tell they are running in
        // this activity.
        settings.setUserAgentString(ua + " LANDENEX/Android");

        // 设置自适应屏幕，两者合用
        settings.setUseWideViewPort(true); // 将图片调整到适合webView的大小

        // 缩放
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置缓存模式
        settings.setDisplayZoomControls(false);      // 设置缩放控件
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportZoom(true); // 设置缩放
        // Clearing the cache right after choosing cache-first means the first load still comes
        // from the network.
        mWebView.clearCache(true);

        // WebView缓存问题
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        //页面不加载混合内容
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides once progress reaches 100 and shows again when a new load starts
                // below that.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                mProgressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitle.setText(title);
            }
        };

        mWebView.setWebChromeClient(chromeClient);

        WebViewClient viewClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                landenexLog.d("landenexWebActivity, onLoadResource, " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                landenexLog.d("landenexWebActivity, onPageFinished, " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                landenexLog.d("landenexWebActivity, onPageStarted, " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                landenexLog.e("landenexWebActivity, onReceivedError, " + request.getUrl().toString() + "," + error.getErrorCode());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                landenexLog.d("landenexWebActivity, onPageStarted, " + request.getUrl().toString());

                if ("localhost".equalsIgnoreCase(request.getUrl().getHost())) {
                    String cmd = request.getUrl().getLastPathSegment();
                    String paras = request.getUrl().getQuery();

                    Intent result = new Intent();
                    result.putExtra("cmd", cmd);
                    result.putExtra("paras", paras);
                    setResult(RESULT_OK, result);
                    finish();
                    return true;
                }
                // For any other host the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, request);
            }
        };

        mWebView.setWebViewClient(viewClient);
    }

    public WebView getWebView() {
        return mWebView;
    }

    protected void hideBottomUIMenu() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they hide again
        // without resetting these flags.
        decorView.setSystemUiVisibility(uiOptions);
    }


    @Override
    public void onBackPressed() {
        // Back steps through the page history first. The activity is cancelled only once there is
        // nothing left to go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landenexLog.i("landenexWebActivity onCreate");

        // Must come before setContentView. Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        hideBottomUIMenu();

        setContentView(R.layout.landenex_web_activity);

        //返回
        findViewById(R.id.landenex_web_activity_img_back).setOnClickListener(v -> onBackPressed());
        //关闭
        findViewById(R.id.landenex_web_activity_img_close).setOnClickListener(v -> {
            setResult(RESULT_CANCELED, null);
            finish();
        });

        mWebView = findViewById(R.id.landenex_web_activity_web_view);
        mProgressBar = findViewById(R.id.landenex_web_activity_progress_bar);
        mTitle = findViewById(R.id.landenex_web_activity_text_title);

        initWebView();

        String url = getIntent().getStringExtra("url");

        // With a missing or empty "url" nothing is loaded, and the activity shows an empty page
        // until it is closed.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops loading and clears the view before destroy. The field is nulled so later calls see
        // that the WebView is gone.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }
}
