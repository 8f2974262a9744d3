package com.mirabex.tunekast3.activities;

/**
 * The page of a song (extra nxt_scrn_url) from the playlist, the slider or the now-playing block, titled by nxt_scrn_title.
 */
public class SongInfoActivity extends WebInfoActivity {
	public static final String NXT_SCRN_URL = "nxt_scrn_url";
	public static final String NXT_SCRN_TITLE = "nxt_scrn_title";

	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra(NXT_SCRN_URL);
	}

	@Override
	protected String getTitleFromIntent() {
		return getIntent().getStringExtra(NXT_SCRN_TITLE);
	}
}
