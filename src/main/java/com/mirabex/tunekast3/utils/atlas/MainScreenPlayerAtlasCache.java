package com.mirabex.tunekast3.utils.atlas;

import android.app.Application;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The image cache of the main screen player: the full-size now-playing pictures, a few at a time.
 */
@Singleton
public class MainScreenPlayerAtlasCache extends AtlasCache
{
	/**
	 * The cache holds 3 images; full-size pictures are kept few.
	 */
	public static final int MAX_IMAGES = 3;

	@Inject
	public MainScreenPlayerAtlasCache(Application application, ImageLoader imageLoader, ImageDecoder imageDecoder)
	{
		super(application, imageLoader, imageDecoder, MAX_IMAGES);
	}
}
