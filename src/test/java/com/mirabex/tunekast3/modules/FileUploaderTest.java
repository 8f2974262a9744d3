/*
 * Checks that FileUploader tries again when the server answers 503 and then reports failure. setUp
 * writes a three-byte file named RECORD_FILE_NAME into the external cache directory, or the
 * internal one if there is none. It also starts a local HTTP server and gives the uploader an HTTP
 * utility object and a handler on the main looper. The success and fail callbacks append their
 * names to results, which the test reads once the upload settles.
 */
package com.mirabex.tunekast3.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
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
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest
{
	private final List<String> results = new ArrayList<String>();
	private HttpServer server;
	private FileUploader uploader;
	private HandlerWrapper handler;

	@Before
	public void setUp() throws Exception
	{
		android.app.Application application = RuntimeEnvironment.getApplication();
		// getExternalCacheDir can return null, in which case the internal cache directory is used.
		File dir = application.getExternalCacheDir() == null ? application.getCacheDir() : application.getExternalCacheDir();
		FileOutputStream record = new FileOutputStream(new File(dir, MirabexHttpUtils.RECORD_FILE_NAME));
		record.write(new byte[] {1, 2, 3});
		record.close();

		// Port 0 lets the system choose a free port, which the test reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();

		uploader = new FileUploader();
		uploader.mirabexHttpUtils = new MirabexHttpUtils(application, new Config(application), new ParserFactory(), null);
		handler = new HandlerWrapper(application, new Handler(Looper.getMainLooper()));
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private Runnable result(final String name)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				results.add(name);
			}
		};
	}

	/**
	 * Tries up to 200 times, sleeping 25 ms each time (about 5 s in all) and advancing the main
	 * looper by RETRY_DELAY, so retries scheduled with that delay run without the real wait; it
	 * stops as soon as any result arrives.
	 */
	private void waitForResult() throws InterruptedException
	{
		for (int i = 0; i < 200 && results.isEmpty(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(FileUploader.RETRY_DELAY));
		}
	}

	@Test
	public void serverThatCannotTakeItIsTriedAgainThenTheUploadFails() throws Exception
	{
		final AtomicInteger attempts = new AtomicInteger();
		server.createContext("/busy", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				attempts.incrementAndGet();
				// 503 with a length of -1 means a response with no body.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			}
		});
		// The upload is given 2, and the server then sees three attempts, the first plus two more,
		// before the fail callback runs.
		uploader.createUploader()
				.set(FileUploader.KEY_UPLOAD_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/busy")
				.set(FileUploader.KEY_ON_SUCCESS, result("success")).set(FileUploader.KEY_ON_FAIL, result("fail"))
				.uploadRecordedAudio(handler, 2);
		waitForResult();

		// Only the fail callback ran; success never did.
		assertEquals("[fail]", results.toString());
		assertEquals(3, attempts.get());
	}
}
