/*
 * Robolectric tests that drive AndroidAutoService through a MediaBrowserCompat, as a car head unit
 * would, against a local StationTestServer serving sample station data. setUp binds a live
 * MediaPlayerService for playback and starts the server. Each test calls connect() to start the
 * service and bind a browser, then children() to poll subscriptions until a node is filled.
 * Playback commands are sent through sessionCallback(), which reaches the framework session's
 * callback by reflection. tearDown relies on connect() having set the service field, then clears
 * the system properties some tests set and stops the server.
 */
package com.mirabex.tunekast3.auto;

import static com.mirabex.tunekast3.utils.StationTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.axhive.cache.atlas.ImageLoader;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.Mp3TestServer;
import com.mirabex.media.PcmRecordingAudioTrack;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest
{
	/**
	 * Some tests stop this server and replace it with one serving an edited copy of the sample
	 * data, before connect() runs.
	 */
	private StationTestServer station;
	private Application app;
	private AndroidAutoService service;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Registering this binder means a bindService call for MediaPlayerService's component
		// receives the live service's binder.
		MediaPlayerService media = Robolectric.setupService(MediaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				media.onBind(new Intent(app, MediaPlayerService.class)));
		station = new StationTestServer();
	}

	@After
	public void tearDown()
	{
		service.onDestroy();
		// Tests set these properties on the shared JVM, so they are cleared here to keep them out
		// of later tests.
		System.clearProperty(Config.SYSTEM_PREFIX + "androidAutoUi");
		System.clearProperty(Config.SYSTEM_PREFIX + "multistation");
		station.stop();
	}

	/** Starts the service and connects a browser to it, as Android Auto does. */
	private MediaBrowserCompat connect() throws Exception
	{
		service = Robolectric.setupService(AndroidAutoService.class);
		// Stays null until onConnected fires; the assertNotNull on await's result fails the test
		// if the browser never connects.
		final AtomicReference<Boolean> connected = new AtomicReference<Boolean>();
		MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, AndroidAutoService.class),
				new MediaBrowserCompat.ConnectionCallback()
				{
					@Override
					public void onConnected()
					{
						connected.set(true);
					}
				}, null);
		// This must be registered before browser.connect(), because connecting binds to this
		// component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidAutoService.class),
				service.onBind(new Intent(android.service.media.MediaBrowserService.SERVICE_INTERFACE)));
		browser.connect();
		assertNotNull(await(connected::get));
		return browser;
	}

	/** The children of the node once they hold at least the given count. */
	private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId, int count) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			// A fresh reference each round, so a list from an earlier round is never read as the
			// new result.
			final AtomicReference<List<MediaBrowserCompat.MediaItem>> items = new AtomicReference<List<MediaBrowserCompat.MediaItem>>();
			MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback()
			{
				@Override
				public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> children)
				{
					items.set(children);
				}
			};
			browser.subscribe(parentId, callback);
			List<MediaBrowserCompat.MediaItem> loaded = await(items::get);
			// Unsubscribing ends this round's subscription, so the next round's subscribe starts a
			// new one.
			browser.unsubscribe(parentId);
			// Because && binds tighter than ||, this returns once a non-null list holds at least
			// count items, or after the 15 s deadline with whatever was last loaded, possibly null
			// or short. With count 0, the first non-null list returns at once.
			if (loaded != null && loaded.size() >= count || System.currentTimeMillis() > end)
			{
				return loaded;
			}
			// Waits 50 ms before resubscribing.
			Thread.sleep(50);
		}
	}

	/**
	 * Keeps the items' order, so List.toString gives strings such as "[podcast-show1,
	 * podcast-show2]" for the tests to compare.
	 */
	private static List<String> ids(List<MediaBrowserCompat.MediaItem> items)
	{
		List<String> ids = new ArrayList<String>();
		for (MediaBrowserCompat.MediaItem item : items)
		{
			ids.add(item.getMediaId());
		}
		return ids;
	}

	/**
	 * The callback of the service's session as the framework calls it on a controller's command (Robolectric's
	 * session carries no controller's commands itself).
	 */
	private MediaSession.Callback sessionCallback() throws Exception
	{
		// The framework session's mCallback field holds a handler object, and that handler's own
		// mCallback field holds the MediaSession.Callback that MediaSessionCompat registered. The
		// tests call that callback directly.
		MediaSession session = (MediaSession) service.getMediaSession().getMediaSession();
		Field handlerField = MediaSession.class.getDeclaredField("mCallback");
		handlerField.setAccessible(true);
		Object handler = handlerField.get(session);
		Field callbackField = handler.getClass().getDeclaredField("mCallback");
		callbackField.setAccessible(true);
		return (MediaSession.Callback) callbackField.get(handler);
	}

	@Test
	public void theRootListsTheStationsSections() throws Exception
	{
		MediaBrowserCompat browser = connect();
		// A count of 5 waits until all five sections are listed.
		List<MediaBrowserCompat.MediaItem> root = children(browser, "root", 5);
		assertEquals("[stream, podcast, downloads, weather, traffic]", ids(root).toString());
		assertTrue(root.get(0).isPlayable());
		assertTrue(root.get(1).isBrowsable());
		assertEquals("Podcasts", root.get(1).getDescription().getTitle().toString());
		// An unknown parent yields an empty list; a count of 0 accepts the first list loaded.
		assertTrue(children(browser, "unknown", 0).isEmpty());
		browser.disconnect();
	}

	@Test
	public void aPodcastListsTheServersEpisodes() throws Exception
	{
		MediaBrowserCompat browser = connect();
		children(browser, "root", 5);
		List<MediaBrowserCompat.MediaItem> podcasts = children(browser, "podcast", 2);
		assertEquals("[podcast-show1, podcast-show2]", ids(podcasts).toString());
		assertEquals("Show 1", podcasts.get(0).getDescription().getTitle().toString());
		List<MediaBrowserCompat.MediaItem> episodes = children(browser, "podcast-show1", 2);
		// Episode ids take the form podcast_episode-<show>:<episode>.
		assertEquals("[podcast_episode-show1:show1-1, podcast_episode-show1:show1-2]", ids(episodes).toString());
		assertEquals("Morning talk", episodes.get(0).getDescription().getTitle().toString());
		assertTrue(episodes.get(0).isPlayable());
		browser.disconnect();
	}

	@Test
	public void playingAnEpisodeFromTheSessionStartsTheAudioControllerOnIt() throws Exception
	{
		MediaBrowserCompat browser = connect();
		children(browser, "root", 5);
		assertEquals(2, children(browser, "podcast-show1", 2).size());
		// Plays the second episode by id. The controller from the app's RoboGuice injector must
		// then report it as both the current episode and the episode info.
		sessionCallback().onPlayFromMediaId("podcast_episode-show1:show1-2", null);
		final AudioServiceController audio = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
		assertNotNull(await(() -> audio.getCurrentEpisode()));
		assertEquals("show1-2", audio.getCurrentEpisode().getId());
		assertEquals("show1-2", audio.getEpisodeInfo().getEpisodeId());
		browser.disconnect();
	}

	@Test
	public void theTestUiStartsSwitchesStationsAndPlaysFromAQuery() throws Exception
	{
		// The test UI stub together with multistation mode makes the root offer one start entry
		// per station, two in the sample data.
		System.setProperty(Config.SYSTEM_PREFIX + "androidAutoUi", "TestAndroidAutoUiStub");
		System.setProperty(Config.SYSTEM_PREFIX + "multistation", "1");
		MediaBrowserCompat browser = connect();
		assertEquals("[start_multistation-1, start_multistation-2]", ids(children(browser, "root", 2)).toString());
		// Starting station 2 adds a multistation entry to the root.
		sessionCallback().onPlayFromMediaId("start_multistation-2", null);
		assertTrue(ids(children(browser, "root", 5)).contains("multistation"));

		// Choosing station 1 brings back the stream section and stores "1" as the last played
		// station in StorageDAO.
		sessionCallback().onPlayFromMediaId("multistation-1", null);
		assertTrue(ids(children(browser, "root", 5)).contains("stream"));
		StorageDAO storage = RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class);
		assertEquals("1", storage.restoreData(MultistationMaster.class).getLastPlayedStationId());

		// An empty search query must start the radio stream; await waits until it is playing or
		// buffering.
		sessionCallback().onPlayFromSearch("", null);
		final AudioServiceController audio = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
		assertNotNull(await(() -> audio.isRadio() && audio.isPlayingOrBuffering() ? true : null));
		browser.disconnect();
	}

	@Test
	public void theTestUiShowsTheWeatherAlertsOwnEnabledAndPressedImages() throws Exception
	{
		System.setProperty(Config.SYSTEM_PREFIX + "androidAutoUi", "TestAndroidAutoUiStub");
		// The copy's profile points the weather alert's pressed image at logo.png, with its
		// checksum. The menu entry is renamed from weather to forecast, and the server is
		// restarted over the copy before the service connects.
		File copy = StationTestServer.sampleCopy();
		StationTestServer.set(copy, "profile.json", "weatherAlertPressedImgUrl", "{server}/images/logo.png");
		StationTestServer.set(copy, "profile.json", "weatherAlertPressedImgMd5", "db7ce5683dcef8584bc5dfa00d1be49e");
		StationTestServer.edit(copy, "menu.json", "\"appRefName\": \"weather\"", "\"appRefName\": \"forecast\"");
		StationTestServer.edit(copy, "menu.json", "\"name\": \"Weather\"", "\"name\": \"Forecast\"");
		station.stop();
		station = new StationTestServer(copy);
		MediaBrowserCompat browser = connect();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Waits until the shared preferences hold weather button data that parses to a non-null
		// result.
		ButtonDrawableData weather = await(() -> new ButtonDrawableData.Parser().parse(
				preferences.getString("SHARED_WEATHER_BUTTON_DATA", "")));
		// The cached enabled image must match icon.png, and the pressed image must match logo.png,
		// compared byte for byte through their MD5 hashes.
		assertEquals(ImageLoader.md5Hex(Files.readAllBytes(new File(copy, "images/icon.png").toPath())),
				ImageLoader.md5Hex(Files.readAllBytes(new File(weather.getEnabled().getFilePath()).toPath())));
		assertEquals(ImageLoader.md5Hex(Files.readAllBytes(new File(copy, "images/logo.png").toPath())),
				ImageLoader.md5Hex(Files.readAllBytes(new File(weather.getPressed().getFilePath()).toPath())));

		// The root still lists weather even though the menu entry was renamed to forecast.
		assertTrue(ids(children(browser, "root", 5)).contains("weather"));
		sessionCallback().onPlayFromMediaId("weather", null);
		// the metadata the session keeps (Robolectric's framework session hands none to its controller)
		Field implField = MediaSessionCompat.class.getDeclaredField("mImpl");
		implField.setAccessible(true);
		Object impl = implField.get(service.getMediaSession());
		// mMetadata is declared three superclasses above the runtime class of the session
		// implementation.
		Field metadataField = impl.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mMetadata");
		metadataField.setAccessible(true);
		MediaMetadataCompat playing = (MediaMetadataCompat) metadataField.get(impl);
		// The weather item's metadata must carry the server URL of icon.png as its display icon.
		assertEquals(station.url("/images/icon.png"), playing.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI));
		browser.disconnect();
	}

	/**
	 * The PcmRecordingAudioTrack shadow counts the PCM samples written to the audio track, in the
	 * static SAMPLES counter.
	 */
	@Test
	@org.robolectric.annotation.Config(shadows = PcmRecordingAudioTrack.class)
	public void aSpokenQueryPlaysTheEpisodeItNamesElseTheStream() throws Exception
	{
		File copy = StationTestServer.sampleCopy();
		// A 50-frame MP3 is written as b.mp3. Show 1's episode that pointed at silence.mp3 now
		// points at b.mp3, and "Evening talk" is renamed "Storm Season".
		Files.write(new File(copy, "audio/b.mp3").toPath(), Mp3TestServer.frames(50));
		StationTestServer.set(copy, "podcasts/show1.json", "audioUrl", "{server}/audio/silence.mp3", "{server}/audio/b.mp3");
		StationTestServer.edit(copy, "podcasts/show1.json", "Evening talk", "Storm Season");
		station.stop();
		station = new StationTestServer(copy);
		MediaBrowserCompat browser = connect();
		children(browser, "root", 5);
		children(browser, "podcast-show1", 2);
		final AudioServiceController audio = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
		// SAMPLES is static, so it is reset before this playback is measured.
		PcmRecordingAudioTrack.SAMPLES.set(0);

		// The extras give the query a title focus, naming the episode to play.
		Bundle title = new Bundle();
		title.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
		title.putString(MediaStore.EXTRA_MEDIA_TITLE, "Storm Season");
		sessionCallback().onPlayFromSearch("play Storm Season", title);
		// Waits until the player has stopped after playing the URL ending in b.mp3.
		assertNotNull(await(() -> audio.getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED
				&& audio.getMediaServiceFacade().getUrl().endsWith("b.mp3") ? true : null));
		// All 50 frames must have been decoded, e.g. 50 * SAMPLES_PER_FRAME samples in total.
		assertEquals(50 * Mp3TestServer.SAMPLES_PER_FRAME, PcmRecordingAudioTrack.SAMPLES.get());

		// A query that matches nothing, with empty extras, falls back to the radio stream.
		sessionCallback().onPlayFromSearch("xyzzy", new Bundle());
		assertNotNull(await(() -> audio.isRadio() && audio.isPlayingOrBuffering() ? true : null));
		Bundle radio = new Bundle();
		// A radio-focused query naming the station keeps the stream playing; this is asserted at
		// once, without awaiting.
		radio.putString(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/radio");
		radio.putString(MediaStore.EXTRA_MEDIA_RADIO_CHANNEL, "TuneKast Sample FM");
		sessionCallback().onPlayFromSearch("TuneKast Sample FM", radio);
		assertTrue(audio.isRadio() && audio.isPlayingOrBuffering());
		browser.disconnect();
	}
}
