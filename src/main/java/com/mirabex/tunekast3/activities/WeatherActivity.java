/*
 * Opens a web page through WebInfoActivity and plays a spoken report next to it, as weather audio
 * or, when the audio type extra says so, as a traffic report. onCreate starts the report only when
 * there is no saved state, so recreating the activity does not start it again. For weather, the
 * listener's runnable restores the audio service state the listener keeps. onDestroy does the same
 * restore when the activity really finishes while weather audio still plays, and for the traffic
 * type it stops traffic audio instead.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;

/**
 * The weather (or traffic) page for the user's location, with its spoken report (extras audio_url and audio_type).
 */
public class WeatherActivity extends WebInfoActivity {
	public static final int AUDIO_TYPE_WEATHER = 10;
	public static final int AUDIO_TYPE_TRAFFIC = 11;
	public static final String TRAFFIC_REPORT_ID = "traffic_report";

	private SimpleWeatherAudioListenerAdapter weatherListener;
	private int audioType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent finishes when it has no URL, and then nothing is played.
		if (isFinishing()) {
			return;
		}
		// A missing type means weather.
		audioType = getIntent().getIntExtra(AUDIO_TYPE, AUDIO_TYPE_WEATHER);
		String audioUrl = getIntent().getStringExtra(AUDIO_URL);
		if (!TextUtils.isEmpty(audioUrl) && savedInstanceState == null) {
			playReport(audioUrl);
		}
	}

	private void playReport(String audioUrl) {
		LogFactory.get().i(WeatherActivity.class, "play report, type " + audioType + ": " + audioUrl);
		if (audioType == AUDIO_TYPE_TRAFFIC) {
			audioServiceController.playTraffic(TrafficHelper.isPauseLiveRadio(preferences), TRAFFIC_REPORT_ID, audioUrl);
			return;
		}
		weatherListener = new SimpleWeatherAudioListenerAdapter(new Runnable() {
			@Override
			public void run() {
				audioServiceController.restoreCurrent(weatherListener.getStoredAudioServiceState());
			}
		}, handlerWrapper);
		audioServiceController.startWeatherAudio(audioUrl, weatherListener);
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			if (audioType == AUDIO_TYPE_TRAFFIC) {
				audioServiceController.stopTraffic(true);
			} else if (weatherListener != null && audioServiceController.isWeatherAudioPlay()) {
				audioServiceController.stopWeatherAudio();
				audioServiceController.restoreCurrent(weatherListener.getStoredAudioServiceState());
			}
		}
		super.onDestroy();
	}
}
