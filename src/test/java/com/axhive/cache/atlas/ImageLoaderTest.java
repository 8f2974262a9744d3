/*
 * Checks ImageLoader and AtlasCache against a loopback HTTP server that answers /img.png with the
 * fixed IMAGE bytes and counts every request. Each test gets a fresh server on a free port and a
 * fresh loader, and the request count shows whether a load went to the network or was answered
 * from the on-disk cache. The atlas test loads from a local file path with a stub decoder. It
 * checks that the first result arrives through the main-looper handler and that a repeat is
 * answered from memory.
 */
package com.axhive.cache.atlas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest
{
	/**
	 * Only the MD5 of these bytes matters to the loader here; the stub decoder in the atlas test
	 * never parses them.
	 */
	private static final byte[] IMAGE = "not really a png, but bytes to cache".getBytes();

	private HttpServer server;
	private String url;
	/**
	 * Incremented on the server's thread and read on the test thread, hence atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private ImageLoader loader;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port so runs don't collide; the URL below reads the
		// chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img.png", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				requests.incrementAndGet();
				exchange.sendResponseHeaders(200, IMAGE.length);
				OutputStream body = exchange.getResponseBody();
				body.write(IMAGE);
				body.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
		loader = new ImageLoader(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void loadsOverHttpThenAnswersFromTheCacheWithoutTheServer()
	{
		// The expected MD5 is taken from the served bytes, so the first load passes the check and
		// is written to the cache.
		String md5 = ImageLoader.md5Hex(IMAGE);
		ImageLoader.ImageLoaderResult first = loader.loadImage(url, "logo", md5, true);
		assertNotNull(first);
		assertArrayEquals(IMAGE, first.getRawImage());
		assertTrue(first.hasCachedFile());

		// With the server down, the second load can only succeed from the cache. Passing the MD5
		// upper-cased shows the test expects the comparison to ignore case, and a request count of
		// 1 confirms there was no second fetch.
		server.stop(0);
		ImageLoader.ImageLoaderResult second = loader.loadImage(url, "logo", md5.toUpperCase(), true);
		assertNotNull(second);
		assertArrayEquals(IMAGE, second.getRawImage());
		assertEquals(first.getCachedFile(), second.getCachedFile());
		assertEquals(1, requests.get());
	}

	@Test
	public void refusesContentWithAnotherMd5()
	{
		// A wrong MD5 makes each load return null. Both calls reach the server, so nothing was
		// cached from the rejected download.
		assertNull(loader.loadImage(url, "logo", ImageLoader.md5Hex("other".getBytes()), true));
		assertNull(loader.loadImage(url, "logo", ImageLoader.md5Hex("other".getBytes()), true));
		assertEquals(2, requests.get());
	}

	@Test
	public void atlasDeliversOnTheHandlerThenAnswersAtOnceFromMemory() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(IMAGE);
		out.close();
		// The stub ignores the bytes and always returns a 40 by 20 bitmap; the test expects the
		// delivered bitmap to be 20 wide, the value passed in the load call.
		ImageDecoder decoder = new ImageDecoder()
		{
			@Override
			public Bitmap decode(byte[] rawImage, boolean purgeable, boolean inputShareable, Bitmap.Config config)
			{
				return Bitmap.createBitmap(40, 20, config);
			}
		};
		AtlasCache cache = new AtlasCache(RuntimeEnvironment.getApplication(), loader, decoder);
		final Drawable[] got = new Drawable[1];
		AtlasCache.LoadDrawableCallback callback = new AtlasCache.LoadDrawableCallback()
		{
			@Override
			public void loaded(Drawable drawable, Object tag)
			{
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				assertEquals("tag", tag);
				got[0] = drawable;
			}
		};
		Handler main = new Handler(Looper.getMainLooper());
		cache.loadOrGetDrawable(file.getAbsolutePath(), null, ImageLoader.md5Hex(IMAGE), 20, null, true, "tag", callback, main);
		// Polls for up to 200 rounds of 10 ms, about 2 s, idling the main looper each round so the
		// callback posted to the handler can run.
		for (int i = 0; i < 200 && got[0] == null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(20, ((BitmapDrawable) got[0]).getBitmap().getWidth());

		got[0] = null;
		// This repeat never idles the looper, so a non-null result means the cache called back at
		// once from memory.
		cache.loadOrGetDrawable(file.getAbsolutePath(), null, ImageLoader.md5Hex(IMAGE), 20, null, false, "tag", callback, main);
		assertNotNull(got[0]);
	}
}
