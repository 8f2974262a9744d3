/*
 * Fetches image bytes for a URL, name and optional content md5 from a local file, from a per-image
 * file under cacheDir, or over HTTP, and returns them in an ImageLoaderResult together with the
 * file that holds them when there is one. loadImage runs on the caller's thread; asyncLoadImage
 * runs it on a two-thread daemon pool and calls back there. Loads of the same name and URL are
 * serialized by one lock object per cache key, so a second caller waits and then reads the file
 * the first one stored. Downloads and local files pass through accepted(), which refuses empty
 * data and, when an md5 is given, data whose md5 differs.
 */
package com.axhive.cache.atlas;

import android.app.Application;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images by URL (http(s), file: or a local path) into a disk cache whose files are named by the md5 of
 * the image's name and URL. When an md5 of the content is given, only content with that md5 is accepted, and
 * a cached file with that md5 answers without a download.
 */
@Singleton
public class ImageLoader
{
	public interface LoadedCallback
	{
		void loaded(ImageLoaderResult result);
	}

	/**
	 * Holds the bytes of an image and the file they came from or were stored to; cachedFile is
	 * null only for a download that was not written to the cache.
	 */
	public static class ImageLoaderResult
	{
		private final byte[] rawImage;
		private final File cachedFile;

		public ImageLoaderResult(byte[] rawImage, File cachedFile)
		{
			this.rawImage = rawImage;
			this.cachedFile = cachedFile;
		}

		public byte[] getRawImage()
		{
			return rawImage;
		}

		public boolean hasCachedFile()
		{
			return cachedFile != null;
		}

		public File getCachedFile()
		{
			return cachedFile;
		}
	}

	/**
	 * Milliseconds: 15 s to connect, and 30 s of waiting for data while a download is read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final File cacheDir;
	/**
	 * One lock object per cache key; putIfAbsent followed by get makes all concurrent callers for
	 * a key share the first object stored.
	 */
	private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<String, Object>();

	@Inject
	public ImageLoader(Application application)
	{
		this(new File(application.getFilesDir(), "imageCache"));
	}

	public ImageLoader(File cacheDir)
	{
		this.cacheDir = cacheDir;
	}

	/**
	 * Loads on the calling thread (never the main thread). Returns null when the image can't be had or
	 * its content doesn't match the md5.
	 */
	public ImageLoaderResult loadImage(String url, String name, String md5, boolean useCache)
	{
		if (TextUtils.isEmpty(url))
		{
			return null;
		}
		// Local paths and file: URLs are read straight from disk, bypassing the cache and the
		// per-key lock, and the result carries that file.
		File local = localFile(url);
		if (local != null)
		{
			byte[] data = read(local);
			return accepted(data, md5, url) ? new ImageLoaderResult(data, local) : null;
		}
		// The cache file name is the md5 of name|url, with a null name counting as empty, so the
		// same URL under two names gets two files; the content md5 plays no part in the name.
		String key = md5Hex(((name == null ? "" : name) + "|" + url).getBytes(Charset.forName("UTF-8")));
		File file = new File(cacheDir, key);
		locks.putIfAbsent(key, new Object());
		synchronized (locks.get(key))
		{
			// A cached file whose bytes don't match a given md5 is ignored and downloaded again,
			// and the new bytes replace it below.
			if (useCache && file.exists())
			{
				byte[] cached = read(file);
				if (cached != null && (TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(md5Hex(cached))))
				{
					return new ImageLoaderResult(cached, file);
				}
			}
			byte[] data = download(url);
			if (!accepted(data, md5, url))
			{
				return null;
			}
			// With useCache off, or when storing fails, the bytes are still returned, just without
			// a file.
			if (useCache && store(file, data))
			{
				return new ImageLoaderResult(data, file);
			}
			return new ImageLoaderResult(data, null);
		}
	}

	/**
	 * Loads on a worker thread and calls back there (with null on failure), unless the handler's owner is closed.
	 */
	public void asyncLoadImage(final String url, final String name, final String md5, final boolean useCache,
			final LoadedCallback callback, final HandlerWrapper handler)
	{
		// The handler is only asked isActive(); the callback itself runs on this pool thread. A
		// null handler means the callback is always called, also with a null result.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				ImageLoaderResult result = loadImage(url, name, md5, useCache);
				if (handler == null || handler.isActive())
				{
					callback.loaded(result);
				}
			}
		});
	}

	/**
	 * Returns 32 lowercase hex digits, two per digest byte; b & 0xff turns a negative byte such as
	 * -1 into 255, printed as ff, and 10 prints as 0a.
	 */
	public static String md5Hex(byte[] data)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// MD5 is one of the digests every Java platform must provide, so this is not expected
			// in practice.
			throw new IllegalStateException(e);
		}
	}

	private static boolean accepted(byte[] data, String md5, String url)
	{
		if (data == null || data.length == 0)
		{
			return false;
		}
		// The comparison ignores case, so an upper-case hex md5 matches too.
		if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(md5Hex(data)))
		{
			LogFactory.get().w(ImageLoader.class, "md5 mismatch, image refused: " + url + " expected " + md5);
			return false;
		}
		return true;
	}

	private static File localFile(String url)
	{
		// A URL starting with / is taken as a path; file: URLs go through URI.create, which throws
		// IllegalArgumentException for a malformed one.
		if (url.startsWith("/"))
		{
			return new File(url);
		}
		if (url.startsWith("file:"))
		{
			return new File(URI.create(url));
		}
		return null;
	}

	private static byte[] download(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			// Any answer other than 200, including a redirect that is not followed, counts as a
			// failure.
			if (code != HttpURLConnection.HTTP_OK)
			{
				LogFactory.get().w(ImageLoader.class, "image load failed, HTTP " + code + ": " + url);
				return null;
			}
			return readAll(connection.getInputStream());
		}
		catch (Exception e)
		{
			// Every exception, from a bad URL to a timeout, ends as a logged null.
			LogFactory.get().w(ImageLoader.class, "image load failed: " + url, e);
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static byte[] read(File file)
	{
		try
		{
			return readAll(new FileInputStream(file));
		}
		catch (IOException e)
		{
			LogFactory.get().w(ImageLoader.class, "can't read " + file, e);
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int count;
			// Reads 16 KB chunks until read returns -1 at the end of the stream; the finally block
			// closes the stream on every path.
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	private boolean store(File file, byte[] data)
	{
		// The bytes go to name.tmp first and are renamed onto the target, so the cache name never
		// holds a half-written file.
		File temp = new File(cacheDir, file.getName() + ".tmp");
		try
		{
			cacheDir.mkdirs();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			// If the first rename fails, for example because the target exists, the old file is
			// deleted and the rename is tried again; false means either step failed.
			return temp.renameTo(file) || (file.delete() && temp.renameTo(file));
		}
		catch (IOException e)
		{
			LogFactory.get().w(ImageLoader.class, "can't cache " + file, e);
			temp.delete();
			return false;
		}
	}
}
