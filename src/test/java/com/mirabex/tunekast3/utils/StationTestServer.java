package com.mirabex.tunekast3.utils;

import android.os.Handler;
import android.os.Looper;

import com.mirabex.stubs.station.StationServer;
import com.mirabex.tunekast3.parsers.ParserFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The station server replacement on a free port of 127.0.0.1, serving the sample station, with a MirabexHttpUtils
 * whose master profile URL points at it; waits for callbacks on the main looper.
 */
public class StationTestServer
{
	public static final File SAMPLE = new File("stubs/station/sample");

	public final StationServer server;
	public final File received;
	public final MirabexHttpUtils http;
	public final HandlerWrapper handler;

	public StationTestServer() throws Exception
	{
		this(SAMPLE);
	}

	/** Serves the station in the folder. */
	public StationTestServer(File station) throws Exception
	{
		received = Files.createTempDirectory("station-received").toFile();
		server = new StationServer(station, received);
		server.start(0);
		System.setProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY, url("/profile.json"));
		android.app.Application app = RuntimeEnvironment.getApplication();
		http = new MirabexHttpUtils(app, new Config(app), new ParserFactory(), () -> new LogCollector(app));
		handler = new HandlerWrapper(app, new Handler(Looper.getMainLooper()));
	}

	/** A copy of the sample station in which the first item of the list in the document takes the given keys and values. */
	public static File sampleWith(String document, String list, String... keysAndValues) throws Exception
	{
		final Path copy = Files.createTempDirectory("station");
		final Path sample = SAMPLE.toPath();
		Files.walkFileTree(sample, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
			{
				Path target = copy.resolve(sample.relativize(file).toString());
				Files.createDirectories(target.getParent());
				Files.copy(file, target);
				return FileVisitResult.CONTINUE;
			}
		});
		Path path = copy.resolve(document);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
		JSONObject item = json.getJSONArray(list).getJSONObject(0);
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			item.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		Files.write(path, json.toString().getBytes("UTF-8"));
		return copy.toFile();
	}

	public String url(String path)
	{
		return server.getBaseUrl() + path;
	}

	public void stop()
	{
		System.clearProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY);
		server.stop();
	}

	/** Idles the main looper until the value is set (10 s at most). */
	public static <T> T await(AtomicReference<T> value) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (value.get() == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return value.get();
	}

	/** What a load hands back: the model, or the failure; and whether it came on the main thread. */
	public static class Result<T> implements DataCallback<T>
	{
		public final AtomicReference<Object> outcome = new AtomicReference<Object>();
		public volatile boolean onMainThread;

		private void set(Object value)
		{
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			outcome.set(value);
		}

		@Override
		public void onReady(T data)
		{
			set(data == null ? "null" : data);
		}

		@Override
		public void onError(Exception ex)
		{
			set(ex);
		}

		@Override
		public void onTimeout(SocketTimeoutException ex)
		{
			set(ex);
		}

		@SuppressWarnings("unchecked")
		public T model() throws InterruptedException
		{
			Object value = await(outcome);
			if (!(value instanceof Exception) && !onMainThread)
			{
				throw new AssertionError("delivered off the main thread");
			}
			if (value instanceof Exception)
			{
				throw new AssertionError("load failed", (Exception) value);
			}
			return (T) value;
		}

		public Exception failure() throws InterruptedException
		{
			Object value = await(outcome);
			return value instanceof Exception ? (Exception) value : null;
		}
	}
}
