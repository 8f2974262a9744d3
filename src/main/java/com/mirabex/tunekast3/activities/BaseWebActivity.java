package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.UriContentController;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

public class BaseWebActivity extends BaseAdActivity {
    public static final String CONTENT_URL = "content_url";
    public static final String CONTENT_SHOW_SHARE = "content_url_share";
    public static final String CONTENT_TITLE = "content_title";
    public static final String AUDIO_URL = "audio_url";
    public static final String AUDIO_TYPE = "audio_type";
    public static final boolean DEFAULT_ZOOM_ENABLED = true;
    protected UriContentController uriReslover;
    protected String currentUrl;

    /**
     * Read only in setupWebViewBeforeLoadUrl during onCreate, so changing it later has no effect.
     */
    protected boolean zoomEnabled = DEFAULT_ZOOM_ENABLED;
    /**
     * Set by loadEmptyPageAndClose and cleared by the next onPageFinished, which then finishes the
     * activity.
     */
    protected boolean needCloseAfterEptyPageLoaded = false;
    protected WebView webView;
    protected View closeButtonView;

    @InjectView(R.id.indicator_image_view)
    protected ImageView indicatorImageView;

    protected WebViewClient createWebViewClient() {
        return new CallbackWebViewClient();
    }

    /**
     * A subclass may return null for no close button; setCloseButtonListener then skips it.
     */
    protected Integer getCloseButtonViewId() {
        return R.id.web_info_close;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the window is accelerated from the first layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(getLayoutId());
        webView = (WebView) findViewById(getWebViewId());
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        currentUrl = getUrlFromIntent();
        LogFactory.get().i(getClass(), "onCreate: url = " + (currentUrl == null ? "<null>" : currentUrl));
        uriReslover = new UriContentController(false, false, true, null, null, null, null, mirabexHttpUtils, handlerWrapper)
                .sendSmsOrPhoneEvents(true);
        // Settings are applied before any URL loads; the first load happens in onResume.
        setupWebViewBeforeLoadUrl();
        setCloseButtonListener();

    }

    protected void setCloseButtonListener() {
        if (getCloseButtonViewId() != null)
            closeButtonView = findViewById(getCloseButtonViewId());
        if (closeButtonView != null) {
            closeButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close acts as back while the WebView has history, and only closes the
                    // activity from the first page.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        loadEmptyPageAndClose();
                    }
                }
            });
        }
    }

    protected void enableZoom() {
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    protected void setupWebViewBeforeLoadUrl() {
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // On KitKat and later the initial scale is 25 percent; older versions rely on the FAR
        // default zoom, which is also set unconditionally above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setInitialScale(25);
        } else {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        if (zoomEnabled) {
            enableZoom();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogFactory.get().i(getClass(), "Set use http and https content in one page");
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
    }

    protected void loadUrl(String url) {
        // The test helper may rewrite the URL. If the result is a test URI, the point query
        // parameter of the unrewritten URL is parsed and that test runs instead of a load;
        // Integer.parseInt throws NumberFormatException when point is missing or not numeric.
        String dataUrl = testingHelper.prepareTestData(7100,url,this);
        if (testingHelper.isTestUri(dataUrl)){
            Uri uri = Uri.parse(url);
            String point = uri.getQueryParameter("point");
            int pointInt = Integer.parseInt(point);
            testingHelper.test(pointInt,webView,url);
        }else {
            webView.loadUrl(dataUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume because onPause replaced the page with the blank one.
        loadUrl(currentUrl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key or touch event resets the auto-close countdown.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        autoCloseController.reset();
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loads the blank page without setting the close flag, so the activity stays open and
        // onResume restores the URL.
        webView.loadData(getString(R.string.default_html_page), "text/html; charset=utf-8", "utf-8");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped before destroy so no page work runs on a destroyed view.
        webView.stopLoading();
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back never walks WebView history here; it always closes through the blank page.
        autoCloseController.reset();
        loadEmptyPageAndClose();
    }

    protected void loadEmptyPageAndClose() {
        needCloseAfterEptyPageLoaded = true;
        webView.loadData(getString(R.string.default_html_page), "text/html; charset=utf-8", "utf-8");
    }

    protected int getLayoutId() {
        return R.layout.web_info;
    }

    protected String getUrlFromIntent() {
        return "";
    }

    protected int getWebViewId() {
        return R.id.web_info_content;
    }

    protected class CallbackWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showIndicator(indicatorImageView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // finish is posted to the handler, so it runs after this callback has returned.
            if (needCloseAfterEptyPageLoaded) {
                needCloseAfterEptyPageLoaded = false;
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                hideIndicator(indicatorImageView);
            }
        }

        protected boolean checkInternalLink(String targetUrl) {
            targetUrl = targetUrl.toLowerCase();
            if (targetUrl.startsWith("mirabex://")) {
                if (targetUrl.endsWith("play")) {
                    audioServiceController.playRadio();
                    return true;
                } else if (targetUrl.endsWith("pause")) {
                    audioServiceController.stopAnyAudio();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True is returned both for internal links and for URLs that this activity loads
            // itself; false is returned only when the resolver accepted the URL, and then the
            // WebView loads it.
            boolean needOverride = true;
            if (checkInternalLink(url))
                return needOverride;
            if (!uriReslover.resloverUrl(url, BaseWebActivity.this)) {
                loadUrl(url);
                return true;
            }
            return !needOverride;
        }
    }
}
