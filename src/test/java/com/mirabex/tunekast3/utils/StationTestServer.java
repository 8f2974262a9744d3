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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station server replacement on a free port of 127.0.0.1, serving the sample station, with a MirabexHttpUtils
 * whose master profile URL points at it; copies of the sample station with other values; waits for callbacks on the main
 * looper.
 */
public class StationTestServer
{
	/**
	 * A relative path, so tests must run with the project root as working directory.
	 */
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
		// This is JVM-wide state and is set before Config is built so that Config picks it up.
		// stop() clears it, and two instances alive at once would overwrite each other's URL.
		System.setProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY, url("/profile.json"));
		android.app.Application app = RuntimeEnvironment.getApplication();
		http = new MirabexHttpUtils(app, new Config(app), new ParserFactory(), () -> new LogCollector(app));
		handler = new HandlerWrapper(app, new Handler(Looper.getMainLooper()));
	}

	/** A copy of the sample station, to change before it is served. */
	public static File sampleCopy() throws IOException
	{
		Path copy = Files.createTempDirectory("station");
		Path sample = SAMPLE.toPath();
		try (Stream<Path> files = Files.walk(sample))
		{
			// Files.walk yields the folder itself first and parents before children. The first
			// copy targets the already created temp folder, which REPLACE_EXISTING allows, and
			// each folder exists before its files are copied.
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, copy.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return copy.toFile();
	}

	/** A copy of the sample station in which the first item of the list in the document takes the given keys and values. */
	public static File sampleWith(String document, String list, String... keysAndValues) throws Exception
	{
		File copy = sampleCopy();
		Path path = new File(copy, document).toPath();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
		JSONObject item = json.getJSONArray(list).getJSONObject(0);
		// Arguments come in key, value pairs. An odd count fails with an index error on the last
		// key. Values are always stored as strings.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			item.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Rewritten in compact form, with no space after colons, so set() then finds no key in
		// this file.
		Files.write(path, json.toString().getBytes("UTF-8"));
		return copy;
	}

	/** Replaces the text in the station's file, which must hold it. */
	public static void edit(File station, String name, String from, String to) throws IOException
	{
		Path file = new File(station, name).toPath();
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// Fails the test instead of silently changing nothing. Every occurrence is replaced.
		assertTrue(name + " has no " + from, text.contains(from));
		Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Gives the key's values in the station's file the values, in order (the last one to those left). */
	public static void set(File station, String name, String key, String... values) throws IOException
	{
		Path file = new File(station, name).toPath();
		// The key is used as a regex as given. Only a key written as "key": with one space
		// matches. Group 1 keeps the key, colon, optional "[", spaces and opening quote. The value
		// runs to a quote, comma, "]" or whitespace. With three matches and values "1", "2", the
		// file gets 1, 2, 2. No values and a match fail with an index error.
		Matcher found = Pattern.compile("(\"" + key + "\": \\[?\\s*\"?)[^\",\\]\\s]*").matcher(
				new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		StringBuffer text = new StringBuffer();
		for (int i = 0; found.find(); i++)
		{
			// quoteReplacement keeps "$" and "\" in values literal.
			found.appendReplacement(text, Matcher.quoteReplacement(found.group(1) + values[Math.min(i, values.length - 1)]));
		}
		Files.write(file, found.appendTail(text).toString().getBytes(StandardCharsets.UTF_8));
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

	/** Idles the main looper until the condition holds (20 s at most); whether it holds. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Checked once more so that a condition met right at the deadline still counts.
		return condition.getAsBoolean();
	}

	/** Idles the main looper until the value is there (20 s at most). */
	public static <T> T await(Supplier<T> value) throws InterruptedException
	{
		// null means not yet there, so a value that stays null ends the wait after 20 s.
		idleUntil(() -> value.get() != null);
		return value.get();
	}

	public static <T> T await(AtomicReference<T> value) throws InterruptedException
	{
		return await(value::get);
	}

	/** What a load hands back: the model, or the failure; and whether it came on the main thread. */
	public static class Result<T> implements DataCallback<T>
	{
		/**
		 * Null until a callback arrives; a later callback overwrites the earlier outcome.
		 */
		public final AtomicReference<Object> outcome = new AtomicReference<Object>();
		public volatile boolean onMainThread;

		private void set(Object value)
		{
			// The flag is written before outcome, so a reader that sees the outcome also sees the
			// flag.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			outcome.set(value);
		}

		/**
		 * A null model is stored as the string "null" so that await, which waits for non-null,
		 * still ends.
		 */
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
			// When no callback came within 20 s, the value is null and the check below reports it
			// as off the main thread.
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
			// Null when a model arrived or nothing arrived.
			return value instanceof Exception ? (Exception) value : null;
		}
	}
}
