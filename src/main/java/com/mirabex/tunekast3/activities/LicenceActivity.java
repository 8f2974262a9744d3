/*
 * Shows a licence page in a WebView and reports the user's decision to the calling activity as a
 * result code, carrying back the licence MD5 extra it was started with. The accept button is
 * enabled when the user scrolls to the end of the scroll view, or when the loaded page measures
 * shorter than that scroll view so there is nothing to scroll. Opened from settings, the screen
 * hides the accept button and relabels cancel as back. getLicenceText separately reads terms text
 * from the app's assets for any caller.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.views.ScrollViewWithScrollListener;
import com.axhive.logging.LogFactory;

import roboguice.activity.RoboActivity;

public class LicenceActivity extends RoboActivity {

    private WebView webView;

    private ScrollViewWithScrollListener scrollView;
    private Button acceptButton;
    private Button cancelButton;

    private Intent resultIntent;

    /**
     * Reads the localized terms asset first. If that result is null or empty, it logs the failure
     * and falls back to the default terms asset, whose result is returned as is.
     */
    public static String getLicenceText(Context context) {
        String licenceText = MirabexHttpUtils.loadStringFromFileInAssets(context, context.getString(R.string.path_to_terms));
        if (TextUtils.isEmpty(licenceText)) {
            LogFactory.get().e(LicenceActivity.class, "fail to load localized terms file from : " + context.getString(R.string.path_to_terms));
            licenceText = MirabexHttpUtils.loadStringFromFileInAssets(context, context.getString(R.string.path_to_default_terms));
        }

        return licenceText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence_activity);

        // The MD5 extra is copied into the one result intent shared by all four outcomes (206 to
        // 209), so the caller can tell which licence the answer refers to.
        resultIntent = new Intent();
        resultIntent.putExtra("SHARED_LICENCE_MD5", getIntent().getStringExtra("SHARED_LICENCE_MD5"));

        String licenceUrl = getIntent().getStringExtra("SHARED_LICENCE_URL");
        boolean fromSettings = getIntent().getBooleanExtra("fromSettings", false);

        if (TextUtils.isEmpty(licenceUrl)) {
            LogFactory.get().e(LicenceActivity.class, "Attention! SHARED LICENCE URL is emply!");
            // Result code: licence URL missing
            setResult(208, resultIntent);
            finish();
        }
        webView = (WebView) findViewById(R.id.licence_web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Waits two seconds on the main thread before measuring, giving the page time to
                // lay out its content; scrollView and acceptButton are assigned later in onCreate
                // and are read only inside this delayed runnable.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An UNSPECIFIED measure yields the content's full natural height. If that
                        // is smaller than the visible scroll view, the end can never be scrolled
                        // to, so accept is enabled here instead.
                        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        if (webView.getMeasuredHeight() < scrollView.getHeight()) {
                            acceptButton.setEnabled(true);
                        }
                    }
                }, 2000);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Result code: licence page failed to load
                setResult(209, resultIntent);
                finish();
            }
        });
        webView.loadUrl(licenceUrl);

        acceptButton = (Button) findViewById(R.id.licence_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code: licence accepted
                setResult(206, resultIntent);
                finish();
            }
        });
        cancelButton = (Button) findViewById(R.id.licence_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code: licence declined
                setResult(207, resultIntent);
                finish();
            }
        });

        if (fromSettings) {
            acceptButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.back);
        }

        scrollView = (ScrollViewWithScrollListener) findViewById(R.id.licence_scroll_view);
        // Reaching the bottom of the scroll view is the usual way acceptButton becomes enabled.
        scrollView.setOnEndReached(new Runnable() {
            @Override
            public void run() {
                acceptButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as declining and returns the same 207 code as the cancel button.
        setResult(207, resultIntent);
        finish();
    }
}
