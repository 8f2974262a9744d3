package com.axhive.cache.atlas;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An in-memory cache of decoded images: the missing ones are loaded through the ImageLoader, decoded, scaled
 * down to the asked size and kept (the least recently used go first). cancelAll() drops the callbacks of the
 * pending loads and holds new ones until activate().
 */
public class AtlasCache
{
	public interface LoadDrawableCallback
	{
		void loaded(Drawable drawable, Object tag);
	}

	public static final int DEFAULT_MAX_IMAGES = 48;

	private static final String NO_COVER_FILE_NAME = "SHARED_NO_COVER_FILE_NAME";
	private static final String NO_COVER_FILE_MD5 = "SHARED_NO_COVER_FILE_MD5";
	private static final String NO_COVER_USED_MD5 = "SHARED_NO_COVER_USED_MD5";

	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "AtlasCache");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context context;
	private final ImageLoader imageLoader;
	private final ImageDecoder imageDecoder;
	private final Map<String, Bitmap> bitmaps;
	private final List<Runnable> waiting = new ArrayList<Runnable>();
	private boolean active = true;
	private int generation;
	private volatile Bitmap emptyBitmap;
	private volatile boolean emptyLoaded;

	@Inject
	public AtlasCache(Application application, ImageLoader imageLoader, ImageDecoder imageDecoder)
	{
		this(application, imageLoader, imageDecoder, DEFAULT_MAX_IMAGES);
	}

	protected AtlasCache(Context context, ImageLoader imageLoader, ImageDecoder imageDecoder, final int maxImages)
	{
		this.context = context;
		this.imageLoader = imageLoader;
		this.imageDecoder = imageDecoder;
		this.bitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
			{
				return size() > maxImages;
			}
		};
	}

	/**
	 * Calls back with the image (null if it can't be had) through the handler (the main thread's if null).
	 * An image already held is given at once when not async. width and height, when given, bound its size.
	 */
	public void loadOrGetDrawable(final String url, final String name, final String md5, final Integer width,
			final Integer height, boolean async, final Object tag, final LoadDrawableCallback callback, Handler handler)
	{
		final Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
		final String key = url + '|' + name + '|' + md5 + '|' + width + 'x' + height;
		Bitmap held;
		synchronized (this)
		{
			held = bitmaps.get(key);
		}
		if (held != null)
		{
			if (async)
			{
				deliver(target, callback, drawable(held), tag, currentGeneration());
			}
			else
			{
				callback.loaded(drawable(held), tag);
			}
			return;
		}
		if (TextUtils.isEmpty(url))
		{
			deliver(target, callback, null, tag, currentGeneration());
			return;
		}
		Runnable load = new Runnable()
		{
			@Override
			public void run()
			{
				final int started = currentGeneration();
				executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						if (started != currentGeneration())
						{
							return;
						}
						Bitmap bitmap = load(url, name, md5, width, height);
						if (bitmap != null)
						{
							synchronized (AtlasCache.this)
							{
								bitmaps.put(key, bitmap);
							}
						}
						deliver(target, callback, bitmap == null ? null : drawable(bitmap), tag, started);
					}
				});
			}
		};
		synchronized (this)
		{
			if (!active)
			{
				waiting.add(load);
				return;
			}
		}
		load.run();
	}

	/**
	 * Drops the callbacks of the loads under way and holds new loads until activate().
	 */
	public synchronized void cancelAll()
	{
		active = false;
		generation++;
		waiting.clear();
	}

	public void activate()
	{
		List<Runnable> held;
		synchronized (this)
		{
			if (active)
			{
				return;
			}
			active = true;
			held = new ArrayList<Runnable>(waiting);
			waiting.clear();
		}
		for (Runnable load : held)
		{
			load.run();
		}
	}

	/**
	 * The picture shown for a missing image: the station's no-cover image if there is one, else nothing.
	 */
	public Drawable getEmptyDrawable()
	{
		if (!emptyLoaded)
		{
			emptyBitmap = loadEmptyBitmap();
			emptyLoaded = true;
		}
		Bitmap bitmap = emptyBitmap;
		return bitmap != null ? drawable(bitmap) : new ColorDrawable(Color.TRANSPARENT);
	}

	/**
	 * Reloads the picture for missing images after the station's no-cover image changed.
	 */
	public void reDrawLoadingImage()
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				emptyBitmap = loadEmptyBitmap();
				emptyLoaded = true;
			}
		});
	}

	protected Bitmap load(String url, String name, String md5, Integer width, Integer height)
	{
		ImageLoader.ImageLoaderResult image = imageLoader.loadImage(url, name, md5, true);
		if (image == null)
		{
			return null;
		}
		Bitmap bitmap = imageDecoder.decode(image.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
		if (bitmap == null)
		{
			LogFactory.get().w(AtlasCache.class, "not an image: " + url);
			return null;
		}
		return scaleDown(bitmap, width, height);
	}

	/**
	 * Scales the bitmap down, keeping its proportions, so that it fits the given width and height.
	 */
	protected static Bitmap scaleDown(Bitmap bitmap, Integer width, Integer height)
	{
		float scale = 1;
		if (width != null && width > 0)
		{
			scale = Math.min(scale, width / (float) bitmap.getWidth());
		}
		if (height != null && height > 0)
		{
			scale = Math.min(scale, height / (float) bitmap.getHeight());
		}
		if (scale >= 1)
		{
			return bitmap;
		}
		int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}

	private Bitmap loadEmptyBitmap()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String file = preferences.getString(NO_COVER_FILE_NAME, "");
		if (TextUtils.isEmpty(file))
		{
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		if (bitmap != null)
		{
			preferences.edit().putString(NO_COVER_USED_MD5, preferences.getString(NO_COVER_FILE_MD5, "")).commit();
		}
		return bitmap;
	}

	private Drawable drawable(Bitmap bitmap)
	{
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	private synchronized int currentGeneration()
	{
		return generation;
	}

	private void deliver(Handler handler, final LoadDrawableCallback callback, final Drawable drawable, final Object tag,
			final int started)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (started == currentGeneration())
				{
					callback.loaded(drawable, tag);
				}
			}
		});
	}
}
