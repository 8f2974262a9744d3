/*
 * Checks the video pre-roll path of the episode screen from end to end. A local HttpServer is set
 * as the JVM's HTTP proxy; it records every requested path and answers the ad request with a JSON
 * body that names a video and a tracking address. The test configures one video ad type with three
 * providers and starts the screen with the show-ad flag. It then follows the started activities:
 * first the pre-roll player, then the full-screen page after a successful stop broadcast. A second
 * stop broadcast must start nothing more, and the tracking address must be hit exactly once.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdMaster;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class YoutubeEpisodeActivityTest {
	/**
	 * The list is synchronized because the server's handler threads add to it while the test
	 * thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		ScreenTestHelper.bindMediaService();
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Through a proxy the request line carries a full address, and getPath keeps only its
			// path, so entries are recorded as, for example, "/track".
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			// A path ending in getmediavast.php gets the ad body; every other path gets an empty
			// JSON object.
			byte[] body = (path.endsWith("getmediavast.php") ? "{\"videoUrl\": \"http://console.wostreaming.com/ad.mp4\","
					+ " \"tracingUrl\": [\"http://console.wostreaming.com/track\"]}" : "{}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// With these properties, plain-HTTP requests go to this server whatever host they name.
		// tearDown clears them so that later tests connect to hosts directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void videoPreRollGoesThroughTheAdNetworksToWideOrbitAndClosesOnce() throws Exception {
		AdMaster.AdType video = new AdMaster.AdType();
		video.setName("video");
		video.setData(new JSONObject("{\"providers\": [\"doubleclick\", \"admarvel\", \"wideorbit\"], \"ad_unit_id\": \"/6499/example\"}"));
		AdMaster adMaster = new AdMaster();
		adMaster.getAdTypes().add(video);
		RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(AdManager.class).setAdMaster(adMaster);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubeEpisodeActivity.class)
				.putExtra("EXTRA_VIDEO_ID", "vid1").putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
		Robolectric.buildActivity(YoutubeEpisodeActivity.class, intent).setup();

		Intent preroll = ScreenTestHelper.started();
		// A log entry under the Ads tag shows that a provider SDK was consulted during setup,
		// before the ad came from the server.
		assertFalse("Google's SDK was not asked", ShadowLog.getLogsForTag("Ads").isEmpty());
		assertNotNull(preroll);
		assertEquals(VideoPrerollActivity.class.getName(), preroll.getComponent().getClassName());
		assertEquals("http://console.wostreaming.com/ad.mp4", preroll.getStringExtra("uri"));

		Intent played = new Intent(VideoPrerollActivity.VIDEO_STOP_ACTION).putExtra("success", true);
		RuntimeEnvironment.getApplication().sendBroadcast(played);
		assertEquals(FullScreenWebActivity.class.getName(), ScreenTestHelper.started().getComponent().getClassName());
		// The same stop broadcast is sent again. Once the main looper has run its queued work, no
		// further activity may have been started.
		RuntimeEnvironment.getApplication().sendBroadcast(played);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The tracking request runs off the test thread, so the test polls up to 250 times at 20
		// ms each, about five seconds, before counting.
		for (int i = 0; i < 250 && !requests.contains("/track"); i++) {
			Thread.sleep(20);
		}
		// The count must be exactly one, so a second tracking hit caused by the repeated broadcast
		// fails here.
		assertEquals(1, Collections.frequency(requests, "/track"));
	}
}
