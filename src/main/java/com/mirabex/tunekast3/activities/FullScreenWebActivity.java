package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.mirabex.tunekast3.R;

/**
 * A web page over the whole screen (a video page, for instance); the caller waits for it to close.
 */
public class FullScreenWebActivity extends WebInfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		if (isFinishing()) {
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.web_screen_header).setVisibility(View.GONE);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	}
}
