/*
 * Builds one checkbox per topic named in the oneSignalTags setting and keeps each box's state both
 * in the default shared preferences and at OneSignal. Toggling a box saves the new value under
 * SHARED_ONE_SIGNAL_TAG plus the topic, then sends that topic with "1" or "0".
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.mirabex.tunekast3.utils.Config;

import java.util.Collections;

import roboguice.inject.InjectView;

/**
 * The push-notification topics (setting oneSignalTags, comma separated) the user subscribes to; each choice is kept in the
 * preferences under SHARED_ONE_SIGNAL_TAG_ and the topic, and sent to OneSignal.
 */
public class OneSignalTagsSetupActivity extends BaseActivity {
	/**
	 * Prefix of the preference key; the full key is this plus the trimmed topic, e.g.
	 * SHARED_ONE_SIGNAL_TAG_news.
	 */
	public static final String SHARED_ONE_SIGNAL_TAG = "SHARED_ONE_SIGNAL_TAG_";

	@Inject
	private Config config;
	@Inject
	private OneSignalHelper oneSignalHelper;

	@InjectView(R.id.one_signal_back_button)
	private ImageView backButton;
	@InjectView(R.id.one_signal_tags_list)
	private LinearLayout tagsList;
	@InjectView(R.id.one_signal_no_tags_text)
	private TextView noTagsText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_signal_tags_setup);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		// Comma-separated, trimmed, blanks skipped: " news, sports,," yields boxes news and
		// sports. A topic listed twice gets two boxes that share one key.
		for (String tag : config.getProperty("oneSignalTags", "").split(",")) {
			final String name = tag.trim();
			if (TextUtils.isEmpty(name)) {
				continue;
			}
			CheckBox box = new CheckBox(this);
			box.setText(name);
			// Topics never saved start checked. The state is set before the listener is attached,
			// so restoring it neither rewrites the preference nor sends a tag.
			box.setChecked(shared.getBoolean(SHARED_ONE_SIGNAL_TAG + name, true));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// commit writes synchronously before the tag is sent.
					shared.edit().putBoolean(SHARED_ONE_SIGNAL_TAG + name, isChecked).commit();
					oneSignalHelper.sendTags(Collections.singletonMap(name, isChecked ? "1" : "0"));
				}
			});
			tagsList.addView(box);
		}
		noTagsText.setVisibility(tagsList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
	}
}
