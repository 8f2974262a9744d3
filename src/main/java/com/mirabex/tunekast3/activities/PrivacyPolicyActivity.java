/*
 * Shows license text loaded from a URL in a WebView and returns the user's choice as a result
 * code: 206 on accept, 207 on cancel or back, and 208 when no URL was given. Every result carries
 * the MD5 extra from the launching intent. The accept button is enabled when the scroll view
 * reaches its end, or two seconds after the page finishes when the content is shorter than the
 * scroll view. When opened from settings, accept is hidden and cancel reads "back". getLicenceText
 * separately reads the terms from assets.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.views.ScrollViewWithScrollListener;
import com.axhive.logging.LogFactory;

import roboguice.activity.RoboActivity;

public class PrivacyPolicyActivity extends RoboActivity {

	private Button						acceptButton;
	private Button						cancelButton;
	private Intent						resultIntent;
	private WebView						webView;
	private ScrollViewWithScrollListener	scrollView;

	/**
	 * Reads the localized terms asset. If that yields null or empty text, it logs and falls back
	 * to the default terms asset.
	 */
	public static String getLicenceText(Context context) {
		String result = MirabexHttpUtils.loadStringFromFileInAssets(context, context.getString(R.string.path_to_terms));

		if (TextUtils.isEmpty(result)) {
			String msg = "fail to load localized terms file from : " + context.getString(R.string.path_to_terms);
			LogFactory.get().e(PrivacyPolicyActivity.class, msg);
			result = MirabexHttpUtils.loadStringFromFileInAssets(context, context.getString(R.string.path_to_default_terms));
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.licence_activity);
		resultIntent = new Intent();
		// Copied into the result intent so the caller gets back the MD5 it passed in, whichever
		// button closes the screen.
		resultIntent.putExtra("SHARED_LICENCE_MD5", getIntent().getStringExtra("SHARED_LICENCE_MD5"));

		String licenceUrl = getIntent().getStringExtra("SHARED_LICENCE_URL");
		boolean fromSettings = getIntent().getBooleanExtra("fromSettings", false);
		if (TextUtils.isEmpty(licenceUrl)) {
			/* No licence URL: close with an error result */
			LogFactory.get().e(PrivacyPolicyActivity.class, "Attention! SHARED LICENCE URL is emply!");
			setResult(208, resultIntent);
			finish();
		}

		webView = (WebView) findViewById(R.id.licence_web_view);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// check the content height after a delay
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {

						// Short text does not scroll, so the end-reached listener never fires;
						// enable the accept button here in that case

						webView.measure(0, 0);
						// measure(0, 0) passes unspecified measure specs, so the measured height
						// is the web content's full height, not the visible area.
						if (webView.getMeasuredHeight() < scrollView.getHeight()) acceptButton.setEnabled(true);
					}
				}, 2000L);
			}
		});
		webView.loadUrl(licenceUrl);

		acceptButton = (Button) findViewById(R.id.licence_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(206, resultIntent);
				finish();
			}
		});
		
		cancelButton = (Button) findViewById(R.id.licence_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(207, resultIntent);
				finish();
			}
		});

		// In settings mode only viewing is offered, so the result is always 207.
		if (fromSettings) {
			acceptButton.setVisibility(View.GONE);
			cancelButton.setText(R.string.back);
		}

		scrollView = (ScrollViewWithScrollListener) findViewById(R.id.licence_scroll_view);
		// Fires once the user scrolls to the bottom, which covers text longer than the view.
		scrollView.setOnEndReached(new Runnable() {
			@Override
			public void run() {
				acceptButton.setEnabled(true);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back gives the same result as cancel.
		setResult(207, resultIntent);
		finish();
	}

}
