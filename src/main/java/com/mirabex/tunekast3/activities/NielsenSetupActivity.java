package com.mirabex.tunekast3.activities;

import android.os.Bundle;

/**
 * Nielsen's opt-out page (extra content_url, from NielsenHelper); the choice is made on the page itself.
 */
public class NielsenSetupActivity extends WebInfoActivity {

	@Override
	protected void setupWebViewBeforeLoadUrl() {
		super.setupWebViewBeforeLoadUrl();
		webView.getSettings().setDomStorageEnabled(true);
	}
}
