/*
 * Drives the app's playback through its screens under Robolectric and checks the result by
 * counting PCM samples written to the shadowed AudioTrack. Each test edits the station copy made
 * in copySample, then calls startMain so the app loads from a StationTestServer on that copy.
 * Navigation helpers (position, tap, openEpisode) build rows with getAdapter().getView and click
 * them as a list would. The plays helper reads the controller's raw service state and current URL,
 * and await polls it until playback reaches the expected state. The shared static sample counter
 * and the slow server are reset or stopped around each test.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.ScreenTestHelper.await;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.find;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.next;
import static com.mirabex.tunekast3.utils.StationTestServer.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.Mp3TestServer;
import com.mirabex.media.PcmRecordingAudioTrack;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.views.AutoScrollingTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Playback as a user meets it: the app starts from its launcher on a copy of the sample station whose audio files differ
 * in length (a.mp3 30 frames, b.mp3 50, slow.mp3 300 sent over 1.5 s), so the samples that reach the AudioTrack tell
 * which file played.
 */
@org.robolectric.annotation.Config(shadows = PcmRecordingAudioTrack.class)
public class PlaybackTest extends StartedApp
{
	/**
	 * Samples per MP3 frame, so a file of n frames that plays to its end adds n * FRAME to the
	 * recorded count.
	 */
	private static final long FRAME = Mp3TestServer.SAMPLES_PER_FRAME;
	private File copy;
	private Mp3TestServer slow;
	private ActivityController<MainActivity> main;

	@Before
	public void copySample() throws Exception
	{
		// SAMPLES is a static counter in the shadow, so it carries over between tests unless
		// zeroed here.
		PcmRecordingAudioTrack.SAMPLES.set(0);
		slow = new Mp3TestServer("", 0);
		copy = StationTestServer.sampleCopy();
		// The files are overwritten with fixed frame counts so that totals identify the file:
		// a.mp3 alone gives 30 * FRAME and b.mp3 alone gives 50 * FRAME.
		Files.write(new File(copy, "audio/a.mp3").toPath(), Mp3TestServer.frames(30));
		Files.write(new File(copy, "audio/b.mp3").toPath(), Mp3TestServer.frames(50));
		set(copy, "podcasts/show1.json", "duration", "1");
	}

	@After
	public void stopSlowServer()
	{
		slow.stop();
	}

	/** Launches the app as the launcher does (its licence accepted before) on the station copy and returns its main screen. */
	private MainActivity startMain() throws Exception
	{
		// The server has to exist before the activity starts, because the app loads the station
		// data on launch; the field is StartedApp's, where
		// aDownloadedEpisodePlaysFromItsFileOffline stops it.
		station = new StationTestServer(copy);
		main = start(MainActivity.class);
		return main.get();
	}

	/** Position in the list of the row showing the text. */
	private static int position(AdapterView<?> list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Passing null as convertView builds a fresh row for each position, so the search does
			// not depend on which rows are on screen.
			if (find(list.getAdapter().getView(i, null, (ViewGroup) list), TextView.class, text) != null)
			{
				return i;
			}
		}
		// A missing row fails the test at this point instead of letting a later click go to a
		// wrong position.
		throw new AssertionError("no row " + text);
	}

	private static void tap(AdapterView<?> list, String text)
	{
		int position = position(list, text);
		// The click carries the freshly built row, the position and the adapter's id, as the list
		// itself would report a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, list.getAdapter().getItemId(position));
	}

	private static AudioServiceController audio(Activity screen)
	{
		return ((BaseActivity) screen).getAudioServiceController();
	}

	private static boolean plays(Activity screen, int state, String url)
	{
		AudioServiceController audio = audio(screen);
		String played = audio.getMediaServiceFacade().getUrl();
		// The URL is null before anything has played; matching by suffix lets "?first" and
		// "?second" tell apart two episodes served from the same slow.mp3.
		return audio.getRawAudioServiceState() == state && played != null && played.endsWith(url);
	}

	private static String text(Activity screen, int id)
	{
		return ((AutoScrollingTextView) screen.findViewById(id)).getText();
	}

	private ActivityController<EpisodeActivity> openEpisode(String title) throws Exception
	{
		tapMenuItem(main.get(), "Podcasts");
		Activity shows = next(PodcastActivity.class).get();
		AdapterView<?> podcasts = (AdapterView<?>) shows.findViewById(R.id.podcast_listview);
		await("shows listed", () -> podcasts.getAdapter().getCount() > 0);
		tap(podcasts, "Show 1");
		Activity show = next(PodcastEpisodeActivity.class).get();
		AdapterView<?> episodes = (AdapterView<?>) show.findViewById(R.id.podcast_episode_listview);
		// Waits for at least two rows, so both episodes of show 1 are listed before one is looked
		// up by title.
		await("episodes listed", () -> episodes.getAdapter() != null && episodes.getAdapter().getCount() > 1);
		int row = position(episodes, title);
		// The episode opens from the text layout inside the row, not from an item click on the
		// list.
		episodes.getAdapter().getView(row, null, (ViewGroup) episodes).findViewById(R.id.podcast_episode_text_layout).performClick();
		return next(EpisodeActivity.class);
	}

	/** Starts the app, opens show 1's second episode (b.mp3) from the menu and lets it play to its end. */
	private Activity playedEpisode() throws Exception
	{
		set(copy, "podcasts/show1.json", "audioUrl", "{server}/audio/a.mp3", "{server}/audio/b.mp3");
		startMain();
		Activity player = openEpisode("Evening talk").get();
		// STATE_STOPPED with b.mp3 as the current URL means the episode file has played through to
		// its end.
		await("the episode plays to its end", () -> plays(player, MediaPlayerService.STATE_STOPPED, "b.mp3"));
		return player;
	}

	@Test
	public void anEpisodeOpenedFromItsShowPlaysItsFile() throws Exception
	{
		playedEpisode();

		assertEquals(50 * FRAME, PcmRecordingAudioTrack.SAMPLES.get());
	}

	@Test
	public void theShowsPrerollPlaysBeforeTheEpisode() throws Exception
	{
		set(copy, "podcasts/show1.json", "preRollAudioUrl", "{server}/audio/a.mp3");
		playedEpisode();

		// The preroll a.mp3 plays in full before the episode b.mp3, so the total is (30 + 50) *
		// FRAME = 80 frames.
		assertEquals((30 + 50) * FRAME, PcmRecordingAudioTrack.SAMPLES.get());
	}

	@Test
	public void theEpisodePlayerGoesToTheNextEpisodeThenPausesSeeksAndResumesIt() throws Exception
	{
		set(copy, "podcasts/show1.json", "audioUrl", slow.url("/slow.mp3?first"), slow.url("/slow.mp3?second"));
		startMain();
		Activity player = openEpisode("Morning talk").get();
		// slow.mp3 takes 1.5 s to send, so the episode is still playing when the next button is
		// touched.
		await("the first episode plays", () -> plays(player, MediaPlayerService.STATE_PLAYING, "?first"));

		ScreenTestHelper.touch(player.findViewById(R.id.player_next_image_view));
		await("the next episode plays", () -> plays(player, MediaPlayerService.STATE_PLAYING, "?second"));
		NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("TuneKast Sample FM", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon_notifications, shown.getSmallIcon().getResId());
		assertTrue(NotificationPlayer.isNeedStartLastPlayerState(player));

		ScreenTestHelper.touch(player.findViewById(R.id.player_stop_image_view));
		await("the episode pauses", () -> plays(player, MediaPlayerService.STATE_PAUSED, "?second"));
		SeekBar seek = (SeekBar) player.findViewById(R.id.player_progress_bar);
		assertTrue(seek.getMax() > 7000);
		long now = SystemClock.uptimeMillis();
		float x = seek.getPaddingLeft() + 0.8f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
		int dragged = seek.getProgress();
		assertTrue(dragged > seek.getMax() / 2);
		ScreenTestHelper.touch(main.get().findViewById(R.id.play_button_play));
		Activity reopened = next(EpisodeActivity.class).get();
		// A difference under 500 allows for rounding between the seek bar and the player's
		// reported position.
		await("the screen opened from the main player shows the paused position", () -> Math.abs(
				((SeekBar) reopened.findViewById(R.id.player_progress_bar)).getProgress() - dragged) < 500);

		// Taking this snapshot before resuming makes the later difference count only the samples
		// played after the seek.
		long paused = PcmRecordingAudioTrack.SAMPLES.get();
		ScreenTestHelper.touch(reopened.findViewById(R.id.player_play_image_view));
		await("the episode plays on to its end", () -> plays(reopened, MediaPlayerService.STATE_STOPPED, "?second"));
		// dragged / 26.12 is counted here as frames already passed, so the rest of the 300 frames
		// must reach the track, give or take 2 frames.
		assertEquals((300 - dragged / 26.12) * FRAME, PcmRecordingAudioTrack.SAMPLES.get() - paused, 2 * FRAME);
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsFileOffline() throws Exception
	{
		Activity player = playedEpisode();
		player.findViewById(R.id.player_download_layout).performClick();
		PodcastDownloader downloader = RoboGuice.getInjector(player).getInstance(PodcastDownloader.class);
		await("the episode is downloaded", () -> !downloader.getDownloads(true).isEmpty());
		// With the server stopped and the counter at zero, any samples recorded from here on can
		// only come from the downloaded file.
		station.stop();
		station = null;
		PcmRecordingAudioTrack.SAMPLES.set(0);

		main.pause().resume();
		tapMenuItem(main.get(), "Downloads");
		Activity downloads = next(DownloadsActivity.class).get();
		AdapterView<?> list = (AdapterView<?>) downloads.findViewById(R.id.downloads_listview);
		// getChildAt indexes only the visible children, so the adapter position is shifted by the
		// first visible position.
		View row = list.getChildAt(position(list, "Evening talk") - list.getFirstVisiblePosition());
		ScreenTestHelper.touch(row.findViewById(R.id.player_play_button_layout));
		ScreenTestHelper.touch(row.findViewById(R.id.player_play_image_view));

		// A URL beginning with "/" is an absolute file path rather than the server address that
		// the episode was streamed from.
		await("the download plays to its end", () -> audio(downloads).getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED
				&& audio(downloads).getMediaServiceFacade().getUrl().startsWith("/"));
		// Only b.mp3's 50 frames are expected, because the counter was cleared after the streamed
		// playback.
		assertEquals(50 * FRAME, PcmRecordingAudioTrack.SAMPLES.get());
	}

	@Test
	public void aPodcastStationPlaysItsSliderItemsOneAfterTheOther() throws Exception
	{
		set(copy, "profile.json", "stationType", "3");
		set(copy, "profile.json", "sliderUrl", "{server}/slider-episodes.json");
		set(copy, "slider-episodes.json", "cellAtnUrl", slow.url("/slow.mp3"), "{server}/audio/a.mp3");
		MainActivity screen = startMain();

		ScreenTestHelper.touch(screen.findViewById(R.id.play_button_play));
		// The first slider item is the slow file, which leaves time to pause it while it is still
		// playing.
		await("the first item plays", () -> plays(screen, MediaPlayerService.STATE_PLAYING, "slow.mp3"));
		assertEquals("Sample Show", text(screen, R.id.text_view));
		ScreenTestHelper.touch(screen.findViewById(R.id.play_button_play));
		await("the item pauses", () -> plays(screen, MediaPlayerService.STATE_PAUSED, "slow.mp3"));
		// This third touch resumes the item; after slow.mp3 ends, a.mp3 follows without another
		// touch.
		ScreenTestHelper.touch(screen.findViewById(R.id.play_button_play));

		await("the next item plays to its end", () -> plays(screen, MediaPlayerService.STATE_STOPPED, "a.mp3"));
		// Both items play in full, giving (300 + 30) * FRAME = 330 frames, with one frame of
		// tolerance.
		assertEquals((300 + 30) * FRAME, PcmRecordingAudioTrack.SAMPLES.get(), FRAME);
		assertEquals("Second Show", text(screen, R.id.text_view));
	}

	@Test
	public void theStationsPrerollPlaysBeforeTheStreamAndComingBackKeepsTheStream() throws Exception
	{
		set(copy, "adsdk.json", "preRollAudioUrl", slow.url("/slow.mp3"));
		MainActivity screen = startMain();
		final List<Integer> states = new ArrayList<Integer>();
		screen.registerReceiver(new android.content.BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Records each broadcast state, or -1 when the intent has no state extra.
				states.add(intent.getIntExtra(MediaPlayerService.EXTRA_STATE, -1));
			}
		}, new android.content.IntentFilter(MediaPlayerService.STATE_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);

		ScreenTestHelper.touch(screen.findViewById(R.id.play_button_play));
		await("the preroll plays", () -> plays(screen, MediaPlayerService.STATE_PLAYING, "slow.mp3"));
		assertEquals(screen.getString(R.string.player_current_playing_load_preroll_text), text(screen, R.id.text_view));
		// The play button stays disabled for as long as the preroll plays.
		assertFalse(screen.findViewById(R.id.play_button_play).isEnabled());
		await("the stream follows", () -> plays(screen, MediaPlayerService.STATE_PLAYING, "silence.mp3"));
		// At least 300 frames means the whole slow preroll reached the track before the stream
		// took over.
		assertTrue(PcmRecordingAudioTrack.SAMPLES.get() >= 300 * FRAME);
		assertEquals("Quiet Song", text(screen, R.id.text_view));

		// The list is cleared so that only broadcasts sent during the lifecycle round trip below
		// are counted.
		states.clear();
		main.pause().stop().restart().start().resume();
		// Runs the main-looper tasks due within one second, so any restart the screen schedules on
		// returning would have already broadcast a state.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(MediaPlayerService.STATE_PLAYING, audio(screen).getRawAudioServiceState());
		// An empty list means no state change was broadcast, so the stream kept playing rather
		// than being started again.
		assertTrue("the stream was not started again: " + states, states.isEmpty());
	}

	@Test
	public void aStreamThatCantBePlayedShowsTheStreamError() throws Exception
	{
		set(copy, "adsdk.json", "preRollAudioUrl", "");
		set(copy, "profile.json", "streamUrls", "{server}/audio/missing.mp3");
		MainActivity screen = startMain();

		ScreenTestHelper.touch(screen.findViewById(R.id.play_button_play));

		// The dialog appears asynchronously once the missing file fails to load, so it is polled
		// for instead of read right away.
		await("the error is shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.stream_error_title), shadowOf(error).getTitle().toString());
		assertTrue(error.isShowing());
	}

	@Test
	public void nowPlayingShowsFromTheStart() throws Exception
	{
		MainActivity screen = startMain();

		// Now-playing metadata is expected without touching play at all.
		await("now playing shown", () -> "Quiet Song".equals(text(screen, R.id.text_view)));
		assertEquals("The Sample Band", text(screen, R.id.subtitle_text_view));
	}
}
