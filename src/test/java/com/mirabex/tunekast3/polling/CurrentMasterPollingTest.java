/*
 * Runs CurrentPlayingPollingController against a local HTTP server that serves now-playing JSON,
 * with Guice building the app objects. The test stores a station profile holding the server URL in
 * DataManager and starts the poller with a UI adapter that records line2 of the first item. The
 * first poll shows the song, a refresh with the same song leaves the UI alone, and a changed song
 * appears after one polling period. After finish no further request comes. requests counts the
 * responses served.
 */
package com.mirabex.tunekast3.polling;

import android.os.Looper;

import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CurrentMasterPollingTest
{
	private HttpServer server;
	/**
	 * The next response carries whatever title this holds when it is served.
	 */
	private final AtomicReference<String> song = new AtomicReference<String>("Quiet Song");
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/current.json", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				byte[] body = ("{\"currentMasterItems\":[{\"id\":\"1\",\"line1\":\"Now playing\",\"line2\":\"" + song.get()
						+ "\",\"line3\":\"The Sample Band\"}],\"adInterstitialPoll\":0}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
				// Counted after the body is written, so a count of n means n full responses were
				// sent.
				requests.incrementAndGet();
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/**
	 * Loops in real time, idling the main looper until count responses were served or the timeout
	 * passes. It then idles twenty more times, 10 ms apart, so parsing done on other threads can
	 * post back to the UI. On timeout it returns without failing and leaves the verdict to the
	 * assertions.
	 */
	private void waitForRequests(int count, long timeout) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while (requests.get() < count && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		for (int i = 0; i < 20; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void nowPlayingFromTheServerReachesTheUiAndAChangedSongOnce() throws Exception
	{
		Injector injector = Guice.createInjector(new AbstractModule()
		{
			@Override
			protected void configure()
			{
				// Only Application is bound; Guice builds every other class through just-in-time
				// bindings.
				bind(android.app.Application.class).toInstance(RuntimeEnvironment.getApplication());
			}
		});
		StationProfile profile = new StationProfile();
		profile.setCurrentUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/current.json");
		// The poller fetches from this profile's current URL, so it must be set before start.
		injector.getInstance(DataManager.class).setStationProfile(profile);

		final List<String> shown = new ArrayList<String>();
		CurrentPlayingPollingController poller = injector.getInstance(CurrentPlayingPollingController.class);
		poller.start(injector.getInstance(CurrentMasterModelAdapter.class), new UIAdapter<CurrentMaster>()
		{
			@Override
			public void updateUI(CurrentMaster model, Runnable complete)
			{
				shown.add(model.getCurrentMasterItem(0).getLine2());
				// Running complete tells the poller the UI update is done.
				complete.run();
			}
		}, true, new BroadcastManager.BroadcastGroupAdapter(RuntimeEnvironment.getApplication()));

		waitForRequests(1, 10000);
		assertEquals("[Quiet Song]", shown.toString());

		poller.refresh();
		waitForRequests(2, 10000);
		// The second response carries the same song, so the UI is not updated again.
		assertEquals("[Quiet Song]", shown.toString());

		song.set("Loud Song");
		// Advancing the looper clock past DEFAULT_POLLING_TIME makes the next scheduled poll due.
		shadowOf(Looper.getMainLooper()).idleFor(CurrentMasterModelAdapter.DEFAULT_POLLING_TIME + 1000, TimeUnit.MILLISECONDS);
		waitForRequests(3, 10000);
		assertEquals("[Quiet Song, Loud Song]", shown.toString());

		poller.finish();
		// Two periods of looper time plus a 300 ms wait give a stray poll time to show up; none
		// should.
		shadowOf(Looper.getMainLooper()).idleFor(CurrentMasterModelAdapter.DEFAULT_POLLING_TIME * 2, TimeUnit.MILLISECONDS);
		waitForRequests(4, 300);
		assertEquals("no polling after finish", 3, requests.get());
	}
}
