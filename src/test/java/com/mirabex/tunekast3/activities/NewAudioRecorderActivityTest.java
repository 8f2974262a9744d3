package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewAudioRecorderActivityTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void theSampleStationTakesAMessageOfSeveralSeconds() throws Exception {
		ScreenTestHelper.bindMediaService();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		StationTestServer station = new StationTestServer();
		StationTestServer.Result<StationProfile> profile = new StationTestServer.Result<StationProfile>();
		station.http.getData(station.url("/profile.json"), StationProfile.class, station.handler, profile);
		long limit = profile.model().getAudioMessageDuration();
		station.stop();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAudioRecorderActivity.class)
				.putExtra(NewAudioRecorderActivity.SHARED_MAX_RECORD_DURATION, limit);
		NewAudioRecorderActivity recorder = Robolectric.buildActivity(NewAudioRecorderActivity.class, intent).setup().get();
		recorder.findViewById(R.id.audio_record_control_view).performClick();
		for (int i = 0; i < 25; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
		recorder.findViewById(R.id.audio_record_control_view).performClick();
		assertEquals("of 00:30s", ((TextView) recorder.findViewById(R.id.audio_record_duration_view)).getText().toString());
		String recorded = ((TextView) recorder.findViewById(R.id.audio_record_timer_view)).getText().toString();
		assertTrue(recorded, recorded.compareTo("00:02") >= 0);
	}
}
