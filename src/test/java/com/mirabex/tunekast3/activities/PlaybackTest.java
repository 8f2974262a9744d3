package com.mirabex.tunekast3.activities;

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
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.Mp3TestServer;
import com.mirabex.media.PcmRecordingAudioTrack;
import com.mirabex.stubs.station.StationServer;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.views.AutoScrollingTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import roboguice.RoboGuice;

/**
 * Playback as a user meets it: the app starts from its launcher on a copy of the sample station whose audio files differ
 * in length (a.mp3 30 frames, b.mp3 50, slow.mp3 300 sent over 1.5 s), so the samples that reach the AudioTrack tell
 * which file played.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class, shadows = PcmRecordingAudioTrack.class)
public class PlaybackTest
{
	private static final long FRAME = Mp3TestServer.SAMPLES_PER_FRAME;
	private static final String SAMPLE_LICENCE_MD5 = "34cb64af40cc574040285ce395cc88b6";
	private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";
	private File station;
	private StationServer server;
	private Mp3TestServer slow;
	private ActivityController<MainActivity> main;

	/** The services the app binds run for real, as Android runs them (read when the application starts). */
	@BeforeClass
	public static void runBoundServices()
	{
		System.setProperty(BIND_REAL_SERVICES, "true");
	}

	@AfterClass
	public static void stopRunningBoundServices()
	{
		System.clearProperty(BIND_REAL_SERVICES);
	}

	@Before
	public void copySample() throws Exception
	{
		PcmRecordingAudioTrack.SAMPLES.set(0);
		slow = new Mp3TestServer("", 0);
		station = Files.createTempDirectory("station").toFile();
		Path from = new File("stubs/station/sample").toPath();
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, station.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Files.write(new File(station, "audio/a.mp3").toPath(), Mp3TestServer.frames(30));
		Files.write(new File(station, "audio/b.mp3").toPath(), Mp3TestServer.frames(50));
		set("podcasts/show1.json", "duration", "1");
	}

	@After
	public void stopServers()
	{
		if (server != null)
		{
			server.stop();
		}
		slow.stop();
		System.clearProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY);
	}

	/** Gives the key's values in the station's file the values, in order (the last one to those left). */
	private void set(String name, String key, String... values) throws Exception
	{
		Path file = new File(station, name).toPath();
		Matcher found = Pattern.compile("(\"" + key + "\": \\[?\\s*\"?)[^\",\\]\\s]*").matcher(
				new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		StringBuffer text = new StringBuffer();
		for (int i = 0; found.find(); i++)
		{
			found.appendReplacement(text, Matcher.quoteReplacement(found.group(1) + values[Math.min(i, values.length - 1)]));
		}
		Files.write(file, found.appendTail(text).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Launches the app as the launcher does (its licence accepted before) and returns its main screen. */
	private MainActivity start() throws Exception
	{
		server = new StationServer(station, Files.createTempDirectory("received").toFile());
		server.start(0);
		System.setProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY, server.getBaseUrl() + "/profile.json");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(SplashActivity.SHARED_LICENCE_MD5, SAMPLE_LICENCE_MD5).commit();
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup();
		main = next(MainActivity.class);
		return main.get();
	}

	/** Runs the app until it starts the screen, and shows it. */
	private static <T extends Activity> ActivityController<T> next(Class<T> screen) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(screen.getName()))
			{
				ActivityController<T> shown = Robolectric.buildActivity(screen, started).setup();
				shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
				return shown;
			}
			Thread.sleep(10);
		}
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	private static void await(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(what, condition.getAsBoolean());
	}

	/** Position in the list of the row showing the text. */
	private static int position(AdapterView<?> list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (shows(list.getAdapter().getView(i, null, (ViewGroup) list), text))
			{
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void tap(AdapterView<?> list, String text)
	{
		int position = position(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, list.getAdapter().getItemId(position));
	}

	private static boolean shows(View view, String text)
	{
		if (view instanceof TextView)
		{
			return text.equals(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			if (shows(((ViewGroup) view).getChildAt(i), text))
			{
				return true;
			}
		}
		return false;
	}

	private static AudioServiceController audio(Activity screen)
	{
		return ((BaseActivity) screen).getAudioServiceController();
	}

	private static boolean plays(Activity screen, int state, String url)
	{
		AudioServiceController audio = audio(screen);
		String played = audio.getMediaServiceFacade().getUrl();
		return audio.getRawAudioServiceState() == state && played != null && played.endsWith(url);
	}

	private static String text(Activity screen, int id)
	{
		return ((AutoScrollingTextView) screen.findViewById(id)).getText();
	}

	private ActivityController<EpisodeActivity> openEpisode(String title) throws Exception
	{
		main.get().findViewById(R.id.menu_button_view).performClick();
		tap((AdapterView<?>) main.get().findViewById(R.id.menu_items_list), "Podcasts");
		Activity shows = next(PodcastActivity.class).get();
		AdapterView<?> podcasts = (AdapterView<?>) shows.findViewById(R.id.podcast_listview);
		await("shows listed", () -> podcasts.getAdapter().getCount() > 0);
		tap(podcasts, "Show 1");
		Activity show = next(PodcastEpisodeActivity.class).get();
		AdapterView<?> episodes = (AdapterView<?>) show.findViewById(R.id.podcast_episode_listview);
		await("episodes listed", () -> episodes.getAdapter() != null && episodes.getAdapter().getCount() > 1);
		int row = position(episodes, title);
		episodes.getAdapter().getView(row, null, (ViewGroup) episodes).findViewById(R.id.podcast_episode_text_layout).performClick();
		return next(EpisodeActivity.class);
	}

	/** Starts the app, opens show 1's second episode (b.mp3) from the menu and lets it play to its end. */
	private Activity playedEpisode() throws Exception
	{
		set("podcasts/show1.json", "audioUrl", "{server}/audio/a.mp3", "{server}/audio/b.mp3");
		start();
		Activity player = openEpisode("Evening talk").get();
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
	public void theEpisodePlayerGoesToTheNextEpisodeThenPausesSeeksAndResumesIt() throws Exception
	{
		set("podcasts/show1.json", "audioUrl", slow.url("/slow.mp3?first"), slow.url("/slow.mp3?second"));
		start();
		Activity player = openEpisode("Morning talk").get();
		await("the first episode plays", () -> plays(player, MediaPlayerService.STATE_PLAYING, "?first"));

		player.findViewById(R.id.player_next_image_view).performClick();
		await("the next episode plays", () -> plays(player, MediaPlayerService.STATE_PLAYING, "?second"));
		NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("TuneKast Sample FM", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon_notifications, shown.getSmallIcon().getResId());
		assertTrue(NotificationPlayer.isNeedStartLastPlayerState(player));

		player.findViewById(R.id.player_stop_image_view).performClick();
		await("the episode pauses", () -> plays(player, MediaPlayerService.STATE_PAUSED, "?second"));
		SeekBar seek = (SeekBar) player.findViewById(R.id.player_progress_bar);
		assertTrue(seek.getMax() > 7000);
		long now = SystemClock.uptimeMillis();
		float x = seek.getPaddingLeft() + 0.8f * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
		int dragged = seek.getProgress();
		assertTrue(dragged > seek.getMax() / 2);

		long paused = PcmRecordingAudioTrack.SAMPLES.get();
		player.findViewById(R.id.player_play_image_view).performClick();
		await("the episode plays on to its end", () -> plays(player, MediaPlayerService.STATE_STOPPED, "?second"));
		assertEquals((300 - dragged / 26.12) * FRAME, PcmRecordingAudioTrack.SAMPLES.get() - paused, 2 * FRAME);
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsFileOffline() throws Exception
	{
		Activity player = playedEpisode();
		player.findViewById(R.id.player_download_layout).performClick();
		PodcastDownloader downloader = RoboGuice.getInjector(player).getInstance(PodcastDownloader.class);
		await("the episode is downloaded", () -> !downloader.getDownloads(true).isEmpty());
		server.stop();
		server = null;
		PcmRecordingAudioTrack.SAMPLES.set(0);

		main.pause().resume();
		main.get().findViewById(R.id.menu_button_view).performClick();
		tap((AdapterView<?>) main.get().findViewById(R.id.menu_items_list), "Downloads");
		Activity downloads = next(DownloadsActivity.class).get();
		AdapterView<?> list = (AdapterView<?>) downloads.findViewById(R.id.downloads_listview);
		View row = list.getAdapter().getView(position(list, "Evening talk"), null, (ViewGroup) list);
		row.findViewById(R.id.player_play_button_layout).performClick();
		row.findViewById(R.id.player_play_image_view).performClick();

		await("the download plays to its end", () -> audio(downloads).getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED
				&& audio(downloads).getMediaServiceFacade().getUrl().startsWith("/"));
		assertEquals(50 * FRAME, PcmRecordingAudioTrack.SAMPLES.get());
	}

	@Test
	public void aPodcastStationPlaysItsSliderItemsOneAfterTheOther() throws Exception
	{
		set("profile.json", "stationType", "3");
		set("profile.json", "sliderUrl", "{server}/slider-episodes.json");
		set("slider-episodes.json", "cellAtnUrl", slow.url("/slow.mp3"), "{server}/audio/a.mp3");
		MainActivity screen = start();

		screen.findViewById(R.id.play_button_play).performClick();
		await("the first item plays", () -> plays(screen, MediaPlayerService.STATE_PLAYING, "slow.mp3"));
		assertEquals("Sample Show", text(screen, R.id.text_view));
		screen.findViewById(R.id.play_button_play).performClick();
		await("the item pauses", () -> plays(screen, MediaPlayerService.STATE_PAUSED, "slow.mp3"));
		screen.findViewById(R.id.play_button_play).performClick();

		await("the next item plays to its end", () -> plays(screen, MediaPlayerService.STATE_STOPPED, "a.mp3"));
		assertEquals((300 + 30) * FRAME, PcmRecordingAudioTrack.SAMPLES.get(), FRAME);
		assertEquals("Second Show", text(screen, R.id.text_view));
	}

	@Test
	public void theStationsPrerollPlaysBeforeTheStreamAndComingBackKeepsTheStream() throws Exception
	{
		set("adsdk.json", "preRollAudioUrl", slow.url("/slow.mp3"));
		MainActivity screen = start();
		final List<Integer> states = new ArrayList<Integer>();
		screen.registerReceiver(new android.content.BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getIntExtra(MediaPlayerService.EXTRA_STATE, -1));
			}
		}, new android.content.IntentFilter(MediaPlayerService.STATE_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);

		screen.findViewById(R.id.play_button_play).performClick();
		await("the preroll plays", () -> plays(screen, MediaPlayerService.STATE_PLAYING, "slow.mp3"));
		assertEquals(screen.getString(R.string.player_current_playing_load_preroll_text), text(screen, R.id.text_view));
		assertFalse(screen.findViewById(R.id.play_button_play).isEnabled());
		await("the stream follows", () -> plays(screen, MediaPlayerService.STATE_PLAYING, "silence.mp3"));
		assertTrue(PcmRecordingAudioTrack.SAMPLES.get() >= 300 * FRAME);
		assertEquals("Quiet Song", text(screen, R.id.text_view));

		states.clear();
		main.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(MediaPlayerService.STATE_PLAYING, audio(screen).getRawAudioServiceState());
		assertTrue("the stream was not started again: " + states, states.isEmpty());
	}

	@Test
	public void aStreamThatCantBePlayedShowsTheStreamError() throws Exception
	{
		set("adsdk.json", "preRollAudioUrl", "");
		set("profile.json", "streamUrls", "{server}/audio/missing.mp3");
		MainActivity screen = start();

		screen.findViewById(R.id.play_button_play).performClick();

		await("the error is shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.stream_error_title), shadowOf(error).getTitle().toString());
		assertTrue(error.isShowing());
	}

	@Test
	public void nowPlayingShowsFromTheStart() throws Exception
	{
		MainActivity screen = start();

		await("now playing shown", () -> "Quiet Song".equals(text(screen, R.id.text_view)));
		assertEquals("The Sample Band", text(screen, R.id.subtitle_text_view));
	}
}
