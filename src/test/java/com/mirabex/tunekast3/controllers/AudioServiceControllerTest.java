/*
 * Runs AudioServiceController against a real MediaPlayerService that plays MP3 frames from a local
 * Mp3TestServer into a recording AudioTrack shadow, so tests can count decoded samples. A Guice
 * injector builds the controller, supplying the application, a media facade, a shared
 * EpisodeHistoryController and new traffic and weather helpers. The controller is then configured
 * and initialized. Every UI update broadcast is recorded as "category/action" text, and the tests
 * wait for those entries and check their order to follow playback.
 */
package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Provider;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.media.Mp3TestServer;
import com.mirabex.media.PcmRecordingAudioTrack;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmRecordingAudioTrack.class)
public class AudioServiceControllerTest
{
	/**
	 * Number of frames in each served file. Sample counts below are multiples of FRAMES times
	 * Mp3TestServer.SAMPLES_PER_FRAME.
	 */
	private static final int FRAMES = 40;

	private Mp3TestServer server;
	private Application app;
	private MediaPlayerService service;
	private AudioServiceController controller;
	private EpisodeHistoryController history;
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		server = new Mp3TestServer("", FRAMES);
		app = RuntimeEnvironment.getApplication();
		// SAMPLES is static and shared between tests, so it is reset to zero before each one.
		PcmRecordingAudioTrack.SAMPLES.set(0);
		service = Robolectric.setupService(MediaPlayerService.class);
		// Robolectric does not bind services by itself. This makes bindService for
		// MediaPlayerService return this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(new Intent(app, MediaPlayerService.class)));
		final MediaServiceFacade facade = new MediaServiceFacade(app);
		history = new EpisodeHistoryController(app);
		controller = Guice.createInjector(new AbstractModule()
		{
			@Override
			protected void configure()
			{
				bind(Application.class).toInstance(app);
				bind(MediaServiceFacade.class).toInstance(facade);
				// Binding the same history instance lets the tests read the positions the
				// controller saves.
				bind(EpisodeHistoryController.class).toInstance(history);
				// The providers create a new helper for each injection.
				bind(TrafficHelper.class).toProvider(new Provider<TrafficHelper>()
				{
					public TrafficHelper get()
					{
						return new TrafficHelper();
					}
				});
				bind(WeatherHelper.class).toProvider(new Provider<WeatherHelper>()
				{
					public WeatherHelper get()
					{
						return new WeatherHelper();
					}
				});
			}
		}).getInstance(AudioServiceController.class);
		// configure is called before initialize, with an initializer whose four arguments are all
		// null.
		controller.configure(app, new ObjectManagerHelper.AudioServiceInitializer(null, null, null, null));
		controller.initialize(app, 1);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Entries are recorded as "20/10": the category and action read from the intent,
				// joined by a slash.
				messages.add(UiController.Category.fromIntent(intent) + "/" + UiController.Action.fromIntent(intent));
			}
		}, new IntentFilter(UiController.ACTION_UPDATE));
	}

	@After
	public void tearDown()
	{
		controller.dispose();
		server.stop();
	}

	private DownloadItem episode(String id, String path)
	{
		Episode episode = new Episode();
		episode.setId(id);
		// The id is added as a query so that playlist items sharing one path still have different
		// addresses.
		episode.setAudioUrl(server.url(path + "?id=" + id));
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		return item;
	}

	private void await(String message, int count) throws InterruptedException
	{
		// idleUntil's result is asserted, so a message that never reaches count occurrences fails
		// the test and shows every message seen so far.
		assertTrue("no " + message + " in " + messages,
				StationTestServer.idleUntil(() -> Collections.frequency(messages, message) >= count));
	}

	@Test
	public void prerollPlaysBeforeTheEpisodeThenTheEpisodeToItsEnd() throws Exception
	{
		// The second address, with its preroll query, is played before the episode itself.
		controller.playDownloadItem(episode("e1", "/episode.mp3"), server.url("/episode.mp3?preroll"), 1, true);
		// Two 20/30 messages are awaited, and the first 20/801 must come after the first 20/30.
		await("20/30", 2);
		assertTrue(messages.indexOf("20/801") > messages.indexOf("20/30"));
		// Waits until the last 20/10 follows the first 20/801 and the facade's episode address is
		// empty; the assertions below check that same state.
		StationTestServer.idleUntil(() -> messages.lastIndexOf("20/10") > messages.indexOf("20/801")
				&& "".equals(controller.getMediaServiceFacade().getEpisodeAudioUrl()));
		assertTrue(messages.lastIndexOf("20/10") > messages.indexOf("20/801"));
		// Both files played in full: 2 × FRAMES = 80 frames' worth of samples.
		assertEquals(2L * FRAMES * Mp3TestServer.SAMPLES_PER_FRAME, PcmRecordingAudioTrack.SAMPLES.get());
		assertEquals(AudioServiceController.PREROLL_DONE, controller.getEpisodeInfo().getPrerollRequest());
		assertEquals("", controller.getMediaServiceFacade().getEpisodeAudioUrl());
		// Once e1 has played to its end, its stored position is 0.
		assertEquals(0, history.getPosition("e1"));
	}

	@Test
	public void pausedEpisodeRemembersItsPositionAndNextEpisodeFollows() throws Exception
	{
		DownloadItem first = episode("e1", "/slow.mp3");
		DownloadItem second = episode("e2", "/slow.mp3");
		List<DownloadItem> playlist = new ArrayList<DownloadItem>();
		playlist.add(first);
		playlist.add(second);
		controller.addEpisodesToPlayList(playlist);

		// A saved start position of 500; after the pause, the stored position must be at least
		// this value.
		history.savePosition("e1", 500);
		controller.switchAndStartItemFromList("e1");
		await("20/10", 1);
		controller.pauseEpisode();
		await("20/20", 1);
		assertTrue(history.getPosition("e1") >= 500);
		long played = PcmRecordingAudioTrack.SAMPLES.get();
		// Playback resumed from the saved position, so fewer samples than the whole slow file were
		// played. The second check's bound is SLOW_FRAMES minus 500 / 26, which integer division
		// makes 19 frames.
		assertTrue(played < (long) Mp3TestServer.SLOW_FRAMES * Mp3TestServer.SAMPLES_PER_FRAME);
		assertTrue(played <= (long) (Mp3TestServer.SLOW_FRAMES - 500 / 26) * Mp3TestServer.SAMPLES_PER_FRAME);

		final List<AudioServiceController.SwitchEpisodeInfo> switched = new ArrayList<AudioServiceController.SwitchEpisodeInfo>();
		controller.switchToNextOrPreviousEpisode(new com.axhive.utils.RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>()
		{
			@Override
			public void run()
			{
				switched.add(getParam());
			}
		}, true);
		// Running the main looper's queued work lets the switch callback fire before switched is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// With e1 current, the next item in playlist order is e2.
		assertEquals("e1", switched.get(0).currentEpisode.getId());
		assertEquals("e2", switched.get(0).nextEpisode.getId());
	}
}
