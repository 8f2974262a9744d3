package com.mirabex.tunekast3.utils.atlas;

import android.app.Application;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The image cache of the carousels: ROWS_COUNT rows of images shared among the carousels of the feed.
 */
@Singleton
public class CarouselAtlasCache extends AtlasCache
{
	/**
	 * 9 rows of 8 give the cache room for 72 images.
	 */
	public static final int ROWS_COUNT = 9;
	public static final int IMAGES_PER_ROW = 8;

	@Inject
	public CarouselAtlasCache(Application application, ImageLoader imageLoader, ImageDecoder imageDecoder)
	{
		super(application, imageLoader, imageDecoder, ROWS_COUNT * IMAGES_PER_ROW);
	}
}
