/*
 * Shows one web page with a title and a close button, building on BaseWebActivity, which supplies
 * currentUrl and the hooks overridden here. Subclasses change the extras by overriding the two
 * getters and the layout through getLayoutId. Without a URL the screen logs and finishes, and a
 * null title shows as empty text.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;

/**
 * A web page (extra content_url) with a title bar (extra content_title) and a close button.
 */
public class WebInfoActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (TextUtils.isEmpty(currentUrl)) {
			LogFactory.get().w(getClass(), "no page to show, closing");
			finish();
			return;
		}
		TextView titleView = (TextView) findViewById(R.id.web_screen_title);
		if (titleView != null) {
			String title = getTitleFromIntent();
			titleView.setText(title == null ? "" : title);
		}
	}

	protected String getTitleFromIntent() {
		return getIntent().getStringExtra(CONTENT_TITLE);
	}

	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra(CONTENT_URL);
	}

	@Override
	protected void loadUrl(String url) {
		// Empty URLs are never passed to the base loader.
		if (!TextUtils.isEmpty(url)) {
			super.loadUrl(url);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_web_info;
	}

	@Override
	protected int getWebViewId() {
		return R.id.web_screen_content;
	}

	@Override
	protected Integer getCloseButtonViewId() {
		return R.id.web_screen_close;
	}
}
