/*
 * Robolectric tests that build single screens straight from intents, without going through the
 * splash start, and check how each screen reacts to its extras. They cover closing on a timer,
 * closing when input is missing, loading a list from a local HttpServer and starting the next
 * screen on a tap, storing a checkbox choice, and closing once a shared-preference flag is set.
 * Tests that set system properties or start a server undo that in a finally block, so later tests
 * see the defaults again.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Runs before every test so each screen finds the media service bound when it is created.
	 */
	@Before
	public void bindMediaService() {
		ScreenTestHelper.bindMediaService();
	}

	/**
	 * Builds an explicit intent for the screen class against the Robolectric application; callers
	 * add their own extras to it.
	 */
	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	@Test
	public void resumeSplashClosesByItselfAfterItsTime() {
		ResumeSplashActivity activity = Robolectric.buildActivity(ResumeSplashActivity.class).setup().get();
		assertFalse(activity.isFinishing());
		// Advances the paused main looper's clock by exactly the splash time, so the delayed close
		// posted during setup runs without any real wait.
		shadowOf(Looper.getMainLooper()).idleFor(BaseAdActivity.SHOW_RESUME_SPLASH_TIME, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void registrationWithoutFormClosesCanceled() {
		Intent intent = intent(RegistrationActivity.class);
		// A form path that does not exist, so the screen has no form to load and must close with
		// RESULT_CANCELED during setup.
		intent.putExtra("EXTRA_PATH_TO_REGISTRATION_CONFIG", "no/such/form.json");
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void youtubeChannelIdComesFromChannelUrlsOnly() {
		// Both the /channel/ path form and the channel_id query form yield the id; a non-YouTube
		// address and null both yield null.
		assertEquals("UC123abc", YoutubeChannelActivity.getChannelId("https://www.youtube.com/channel/UC123abc"));
		assertEquals("UC9_x-y", YoutubeChannelActivity.getChannelId("http://youtube.com/feeds/videos.xml?channel_id=UC9_x-y"));
		assertNull(YoutubeChannelActivity.getChannelId("http://127.0.0.1:8080/video.html"));
		assertNull(YoutubeChannelActivity.getChannelId(null));
	}

	@Test
	public void youtubeChannelListsTheChannelFeedVideos() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back from getAddress() for the
		// proxy setting below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The feed has an entry only when the request asks for channel_id=UCtest, so a
				// passing test shows the screen built its feed address from the extra.
				boolean asked = exchange.getRequestURI().toString().contains("channel_id=UCtest");
				byte[] body = ("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Ch</title>"
						+ (asked ? "<entry><title>First video</title><link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=vid1\"/></entry>" : "")
						+ "</feed>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// Routes plain HTTP requests through the local server as a proxy, so the screen's request
		// reaches this handler whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Intent intent = intent(YoutubeChannelActivity.class);
			// A bare channel id rather than a full URL is given as the screen's address extra.
			intent.putExtra("nxt_scrn_url", "UCtest");
			intent.putExtra("nxt_scrn_title", "Videos");
			YoutubeChannelActivity activity = Robolectric.buildActivity(YoutubeChannelActivity.class, intent).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.youtube_channel_list);
			// The feed loads off the main thread, so the test idles until the adapter has rows
			// before counting them.
			StationTestServer.idleUntil(() -> list.getAdapter().getCount() > 0);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("First video", list.getAdapter().getItem(0));
			// Clicking the first row should start the episode screen with the id taken from the
			// entry's watch?v= link, here vid1.
			list.performItemClick(null, 0, 0);
			Intent played = shadowOf(activity).getNextStartedActivity();
			assertEquals(YoutubeEpisodeActivity.class.getName(), played.getComponent().getClassName());
			assertEquals("vid1", played.getStringExtra("EXTRA_VIDEO_ID"));
		} finally {
			// Clears the proxy and stops the server even when an assertion fails, so later tests
			// are not routed to a closed port.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void youtubeChannelWithoutChannelCloses() {
		YoutubeChannelActivity activity = Robolectric.buildActivity(YoutubeChannelActivity.class,
				intent(YoutubeChannelActivity.class)).setup().get();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void trafficListsTheServiceReports() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /traffic.json is served; the intent below names that path with the chosen port.
		server.createContext("/traffic.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "{\"items\":[{\"id\":\"1\",\"audioUrl\":\"http://127.0.0.1/a.mp3\"},{\"id\":\"2\",\"audioUrl\":\"http://127.0.0.1/b.mp3\"}]}"
						.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			Intent intent = intent(TrafficActivity.class);
			intent.putExtra("nxt_scrn_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/traffic.json");
			TrafficActivity activity = Robolectric.buildActivity(TrafficActivity.class, intent).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.traffic_list);
			StationTestServer.idleUntil(() -> list.getAdapter().getCount() > 0);
			// The JSON holds two items, so the list shows two rows.
			assertEquals(2, list.getAdapter().getCount());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trafficWithoutServiceCloses() {
		// No address extra is given, so the screen closes during setup.
		TrafficActivity activity = Robolectric.buildActivity(TrafficActivity.class, intent(TrafficActivity.class)).setup().get();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationTopicsAreTheStationsAndKeepTheUsersChoice() {
		// Supplies the topics as a comma-separated property; the space after the comma must not
		// reach the labels, since the second checkbox reads exactly sport.
		System.setProperty("tunekast3.oneSignalTags", "news, sport");
		try {
			OneSignalTagsSetupActivity activity = Robolectric.buildActivity(OneSignalTagsSetupActivity.class).setup().get();
			LinearLayout tags = (LinearLayout) activity.findViewById(R.id.one_signal_tags_list);
			assertEquals(2, tags.getChildCount());
			CheckBox sport = (CheckBox) tags.getChildAt(1);
			assertEquals("sport", sport.getText().toString());
			// The click must store false under the SHARED_ONE_SIGNAL_TAG prefix plus the tag name;
			// the default true passed to getBoolean makes a missing key fail the check.
			sport.performClick();
			assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
					.getBoolean(OneSignalTagsSetupActivity.SHARED_ONE_SIGNAL_TAG + "sport", true));
		} finally {
			System.clearProperty("tunekast3.oneSignalTags");
		}
	}

	@Test
	public void aScreenClosesWhenTheAppMustRestart() {
		ActivityController<SongInfoActivity> controller = Robolectric.buildActivity(SongInfoActivity.class,
				intent(SongInfoActivity.class).putExtra("nxt_scrn_url", "http://127.0.0.1:8080/song.html")).setup();
		assertFalse(controller.get().isFinishing());
		// The flag is written between pause and resume so the test shows that resuming reads it;
		// commit() writes synchronously, so the value is in place before resume runs.
		controller.pause();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(BaseActivity.NEED_CLOSE_ALL_ACTIVITIES_FLAG, true).commit();
		controller.resume();
		assertTrue(controller.get().isFinishing());
	}
}
