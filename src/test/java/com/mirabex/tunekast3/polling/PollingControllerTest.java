/*
 * Checks the metadata path of PollingController with a MetadataDrivenModelAdapter. A
 * METADATA_RECEIVED broadcast with a new title is stored in the adapter and triggers an immediate
 * reload of now-playing; the same title again triggers nothing. setUp prepares
 * MediaPlayerService's static values, starts a local server and has Guice inject the poller's
 * members. tearDown finishes the poller before stopping the server. fetch loads on a plain thread
 * and posts the outcome to the main looper, so callbacks run only while the test idles it.
 */
package com.mirabex.tunekast3.polling;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.utils.DataCallback;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollingControllerTest
{
	/**
	 * The timed period is long, and the main looper is only idled and never advanced, so a second
	 * request has to come from a metadata broadcast.
	 */
	private static final int PERIOD = 20000;

	private HttpServer server;
	private final AtomicReference<String> song = new AtomicReference<String>("Quiet Song");
	private final AtomicInteger requests = new AtomicInteger();
	private final List<String> shown = new ArrayList<String>();
	private BroadcastManager.BroadcastGroupAdapter group;
	private PollingController<String> poller;

	@Before
	public void setUp() throws Exception
	{
		// Sets MediaPlayerService's static values before the poller starts and before sendMetadata
		// uses its action and extra names.
		MediaPlayerService.initializeStaticValues("com.mirabex.WKIMFM");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/current.json", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				// Counted when a request arrives, before the reply is written, unlike the count in
				// the other polling test.
				requests.incrementAndGet();
				byte[] body = ("{\"currentMasterItems\":[{\"id\":\"1\",\"line2\":\"" + song.get() + "\"}]}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		Injector injector = Guice.createInjector(new AbstractModule()
		{
			@Override
			protected void configure()
			{
				bind(android.app.Application.class).toInstance(RuntimeEnvironment.getApplication());
			}
		});
		poller = new PollingController<String>();
		// The poller is built with new, so Guice only fills its injected fields.
		injector.injectMembers(poller);
		group = new BroadcastManager.BroadcastGroupAdapter(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		poller.finish();
		server.stop(0);
	}

	private String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/current.json";
	}

	/**
	 * Reads the whole response on a new thread, takes line2 of the first item and posts onReady to
	 * the main looper. Any failure, whether in the connection or the JSON, is posted as onError
	 * instead.
	 */
	private void fetch(final String url, final DataCallback<String> callback)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					// read returns -1 at end of stream, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0; )
					{
						bytes.write(buffer, 0, n);
					}
					in.close();
					final String title = new JSONObject(bytes.toString("UTF-8")).getJSONArray("currentMasterItems")
							.getJSONObject(0).getString("line2");
					main.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onReady(title);
						}
					});
				}
				catch (final Exception ex)
				{
					main.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onError(ex);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Adapter with a fixed period and URL that loads through fetch. A title counts as new when it
	 * differs from the old one, loadAdditionalContent finishes at once, and the metadata lives in
	 * two plain fields.
	 */
	private class SongAdapter extends MetadataDrivenModelAdapter<String>
	{
		private String metadata = "";
		private boolean hasMetadata;

		@Override
		public int getPollingTime(String model)
		{
			return PERIOD;
		}

		@Override
		public String getPollingUrl(String model)
		{
			return url();
		}

		@Override
		public void load(String url, int priority, DataCallback<String> callback)
		{
			fetch(url, callback);
		}

		@Override
		public boolean isUpdated(String oldModel, String newModel)
		{
			// On the first load oldModel is presumably null; newModel.equals(null) is false, so
			// the first title counts as updated.
			return !newModel.equals(oldModel);
		}

		@Override
		public void loadAdditionalContent(String model, int priority, Runnable notifier)
		{
			notifier.run();
		}

		@Override
		public String getMetadata()
		{
			return metadata;
		}

		@Override
		public void setMetadata(String metadata)
		{
			this.metadata = metadata;
		}

		@Override
		public boolean hasMetadata()
		{
			return hasMetadata;
		}

		@Override
		public void setHasMetadata(boolean hasMetadata)
		{
			this.hasMetadata = hasMetadata;
		}
	}

	/**
	 * Records each model shown and reports completion at once so the poller can go on.
	 */
	private final UIAdapter<String> ui = new UIAdapter<String>()
	{
		@Override
		public void updateUI(String model, Runnable complete)
		{
			shown.add(model);
			complete.run();
		}
	};

	private void waitFor(Callable<Boolean> condition) throws Exception
	{
		waitFor(condition, 10000);
	}

	/**
	 * Polls the condition while idling the main looper until it holds or the timeout passes. It
	 * then waits 50 ms and idles once more so callbacks posted late are run; a timeout returns
	 * without failing.
	 */
	private void waitFor(Callable<Boolean> condition, long timeout) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Callable<Boolean> requestsReach(final int count)
	{
		return new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return requests.get() >= count;
			}
		};
	}

	@Test
	public void newStreamMetadataReloadsNowPlayingAndARepeatedTitleDoesNot() throws Exception
	{
		SongAdapter adapter = new SongAdapter();
		poller.start(adapter, ui, true, group);
		waitFor(requestsReach(1));

		// The server is switched to the new song before the broadcast, so the reload it triggers
		// fetches "Loud Song".
		song.set("Loud Song");
		sendMetadata("The Band - Loud Song");
		waitFor(requestsReach(2));
		assertEquals("[Quiet Song, Loud Song]", shown.toString());
		assertEquals("The Band - Loud Song", adapter.getMetadata());

		sendMetadata("The Band - Loud Song");
		// A short wait is enough here because no request is expected; the count must stay at 2.
		waitFor(requestsReach(3), 300);
		assertEquals("a repeated title does not reload", 2, requests.get());
		assertEquals("[Quiet Song, Loud Song]", shown.toString());
	}

	private void sendMetadata(String title)
	{
		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
		intent.putExtra(MediaPlayerService.EXTRA_METADATA, title);
		// Limits delivery to the app's own receivers; this goes through Context.sendBroadcast
		// rather than the local broadcast manager.
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
