/*
 * Adds back, forward and reload buttons to the web page of WebInfoActivity, using its own layout.
 * Each button first resets the auto-close countdown, so using the controls keeps the screen open.
 * Back and forward only move when the web view has history in that direction.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.R;

/**
 * A web page with back, forward and reload controls.
 */
public class WebControlsActivity extends WebInfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No buttons are wired when the parent closed for lack of a URL.
		if (isFinishing()) {
			return;
		}
		findViewById(R.id.web_controls_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoCloseController.reset();
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		findViewById(R.id.web_controls_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoCloseController.reset();
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		findViewById(R.id.web_controls_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoCloseController.reset();
				webView.reload();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_web_controls;
	}
}
