/*
 * Drives the audio recorder screen under Robolectric, using a fake microphone from
 * ShadowAudioRecord and a local station server. One test records for real time and checks the
 * limit and elapsed time shown on screen. The other records briefly, fills in the contact form and
 * checks what the station server stored from the upload. Each test installs its own audio source,
 * and tearDown removes it and stops the server.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewAudioRecorderActivityTest {
	/**
	 * Started inside a test, so it stays null if a test fails before that point. tearDown checks
	 * for that.
	 */
	private StationTestServer station;

	@After
	public void tearDown() {
		// The source provider is static, so clearing it keeps one test's fake microphone out of
		// the next.
		ShadowAudioRecord.clearSource();
		if (station != null) {
			station.stop();
		}
	}

	@Test
	public void theSampleStationTakesAMessageOfSeveralSeconds() throws Exception {
		ScreenTestHelper.bindMediaService();
		// Each read sleeps for as long as the requested samples take at 44100 per second. For
		// example, 4410 samples take 100 ms, so recording keeps pace with the wall clock.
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
		station = new StationTestServer();
		StationTestServer.Result<StationProfile> profile = new StationTestServer.Result<StationProfile>();
		// The duration limit comes from the station's own profile rather than a constant, so the
		// screen shows whatever the sample station sets.
		station.http.getData(station.url("/profile.json"), StationProfile.class, station.handler, profile);
		long limit = profile.model().getAudioMessageDuration();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAudioRecorderActivity.class)
				.putExtra(NewAudioRecorderActivity.SHARED_MAX_RECORD_DURATION, limit);
		NewAudioRecorderActivity recorder = Robolectric.buildActivity(NewAudioRecorderActivity.class, intent).setup().get();
		recorder.findViewById(R.id.audio_record_control_view).performClick();
		// 25 rounds of 100 ms real sleep plus 100 ms of looper time give about 2.5 s, enough for
		// the timer to reach 00:02.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
		recorder.findViewById(R.id.audio_record_control_view).performClick();
		// The label shows the limit that was passed in the intent.
		assertEquals("of 00:30s", ((TextView) recorder.findViewById(R.id.audio_record_duration_view)).getText().toString());
		String recorded = ((TextView) recorder.findViewById(R.id.audio_record_timer_view)).getText().toString();
		// The mm:ss text is zero-padded to a fixed width, so comparing the strings orders them as
		// times.
		assertTrue(recorded, recorded.compareTo("00:02") >= 0);
	}

	/**
	 * Runs whatever is posted to the main looper every 20 ms of wall-clock time until the given
	 * time has passed. This lets the recording and upload threads get ahead.
	 */
	private static void idle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void audioMessageReachesTheStationWithTheContactFields() throws Exception {
		// This source sleeps only 5 ms per read, whatever the size, so a short recording still
		// yields audio.
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				return new ShadowAudioRecord.AudioRecordSource() {
					@Override
					public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						return size;
					}
				};
			}
		});
		ScreenTestHelper.bindMediaService();
		station = new StationTestServer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAudioRecorderActivity.class)
				.putExtra(NewAudioRecorderActivity.UPLOAD_MESSAGE_URL, station.url("/ws/setAudioMessageMaster.php"));
		NewAudioRecorderActivity screen = Robolectric.buildActivity(NewAudioRecorderActivity.class, intent).setup().get();

		// Starts recording, lets it run about 300 ms, then stops it before opening the send form.
		ScreenTestHelper.touch(screen.findViewById(R.id.audio_record_control_view));
		idle(300);
		ScreenTestHelper.touch(screen.findViewById(R.id.audio_record_control_view));
		idle(100);
		ScreenTestHelper.touch(screen.findViewById(R.id.audio_record_send_view));
		((EditText) screen.findViewById(R.id.recorder_name_et)).setText("Ann");
		((EditText) screen.findViewById(R.id.recorder_lname_et)).setText("Lee");
		((EditText) screen.findViewById(R.id.recorder_email_et)).setText("ann@example.com");
		((EditText) screen.findViewById(R.id.recorder_phone_et)).setText("555-0101");
		ScreenTestHelper.touch(screen.findViewById(R.id.recorder_send_button));

		View form = screen.findViewById(R.id.recorder_send_layout);
		// Waits up to 250 rounds of 20 ms (5 s) for the form to hide, which happens once sending
		// is done.
		for (int i = 0; i < 250 && form.getVisibility() == View.VISIBLE; i++) {
			idle(20);
		}
		// The server stores each request as numbered files under the endpoint's name. Suffix 1 is
		// the first request this server received.
		File sent = new File(station.received, "setAudioMessageMaster/setAudioMessageMaster-1.txt");
		assertEquals("firstName: Ann\nlastName: Lee\nemail: ann@example.com\ntelephone: 555-0101\n"
				+ "fileName: /media/audio/record_for_upload.m4a\n", new String(Files.readAllBytes(sent.toPath()), "UTF-8"));
		// The audio part stored next to the fields must be longer than 44 bytes.
		assertTrue(new File(station.received, "setAudioMessageMaster/setAudioMessageMaster-1.audio").length() > 44);
	}
}
