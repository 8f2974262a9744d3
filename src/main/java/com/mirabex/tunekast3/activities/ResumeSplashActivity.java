package com.mirabex.tunekast3.activities;

import android.os.Bundle;

import com.mirabex.tunekast3.R;

/**
 * A short splash over the app when it comes back from background; it closes by itself after
 * {@link BaseAdActivity#SHOW_RESUME_SPLASH_TIME}, answering the screen that opened it.
 */
public class ResumeSplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_splash);
		handlerWrapper.postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, BaseAdActivity.SHOW_RESUME_SPLASH_TIME);
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void checkNeedRestoreLastSavedPlayerState() {
	}
}
