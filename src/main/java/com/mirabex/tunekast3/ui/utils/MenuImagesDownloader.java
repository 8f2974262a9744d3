/*
 * Caches menu icons by item name and fetches missing ones through the menu controller's image
 * loader. A row takes a version from getNextCounter, puts the default drawable in the cache, then
 * calls addRequest. When the bytes arrive, they are decoded and cached. On the controller's
 * handler, the icon is set on the row only if the row still holds the same version and item. Reads
 * and writes of the cache are synchronized.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the icons of the menu items in the background and puts each on its row, unless the row shows another item by
 * then (its version changed).
 */
public class MenuImagesDownloader
{
	private final Activity activity;
	private final MenuController menuController;
	/**
	 * Icons are keyed by item name, so items sharing a name share one entry. An entry holding the
	 * default marks a load already asked for, and createRow makes no new request for it.
	 */
	private final HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
	/**
	 * Versions start at 1, since a row's helper holds 0 until it takes a number.
	 */
	private final AtomicInteger counter = new AtomicInteger();
	/**
	 * A transparent placeholder is shown until an icon arrives.
	 */
	private final Drawable defaultDrawable = new ColorDrawable(Color.TRANSPARENT);

	public MenuImagesDownloader(Activity activity, MenuController menuController)
	{
		this.activity = activity;
		this.menuController = menuController;
	}

	public int getNextCounter()
	{
		return counter.incrementAndGet();
	}

	public synchronized Drawable getByName(String name)
	{
		return drawables.get(name);
	}

	public synchronized void putDrawable(String name, Drawable drawable)
	{
		drawables.put(name, drawable);
	}

	public Drawable getDefaultDrawable()
	{
		return defaultDrawable;
	}

	/**
	 * Loads the item's icon and puts it on the row if the row still shows the request's version.
	 */
	public void addRequest(final OldMenuBuilder.ImageDownloadHelper row, final MenuItem item, final int version)
	{
		// Without an item, an enabled-icon URL or an image loader, no load is started and the row
		// keeps the default.
		if (item == null || TextUtils.isEmpty(item.getEnableUrl()) || menuController.getImageLoader() == null)
		{
			return;
		}
		// The loader's cache key is the item name with "_enabled", and the MD5 from the item goes
		// along with it.
		menuController.getImageLoader().asyncLoadImage(item.getEnableUrl(), item.getName() + "_enabled",
				item.getEnableMd5(), true, new ImageLoader.LoadedCallback()
				{
					@Override
					public void loaded(ImageLoader.ImageLoaderResult result)
					{
						if (result == null || result.getRawImage() == null)
						{
							LogFactory.get().w(MenuImagesDownloader.class, "No icon for menu item " + item.getName());
							return;
						}
						Bitmap bitmap = BitmapFactory.decodeByteArray(result.getRawImage(), 0, result.getRawImage().length);
						if (bitmap == null)
						{
							// Undecodable bytes are dropped, and the default stays in the cache.
							return;
						}
						final Drawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
						// The icon is cached before the version check, so rows built later for the
						// same name show it at once.
						putDrawable(item.getName(), drawable);
						menuController.getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								// The icon lands only if the row still holds the version and the
								// same item instance the request was made for.
								if (row.version == version && row.item == item)
								{
									row.setDrawableToView(drawable);
								}
							}
						});
					}
				}, menuController.getHandler());
	}
}
