/*
 * Decodes image bytes for AtlasCache with BitmapFactory, using the caller's bitmap config and the
 * purgeable and input-shareable options. Empty input and out-of-memory failures give null. It also
 * keeps the "no image" bitmap, which getNotAvailableBitmap returns as null until
 * preloadNotAvalableImage has run.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;

/**
 * The app's image decoder; also holds the "image not available" picture.
 */
@Singleton
public class TunekastImageDecoder implements ImageDecoder
{
	private volatile Bitmap notAvailableBitmap;

	@SuppressWarnings("deprecation")
	@Override
	public Bitmap decode(byte[] rawImage, boolean purgeable, boolean inputShareable, Bitmap.Config config)
	{
		// Null or empty input gives null without calling BitmapFactory.
		if (rawImage == null || rawImage.length == 0)
		{
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inPurgeable = purgeable;
		options.inInputShareable = inputShareable;
		try
		{
			return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
		}
		catch (OutOfMemoryError e)
		{
			LogFactory.get().e(TunekastImageDecoder.class, "out of memory decoding " + rawImage.length + " bytes", e);
			return null;
		}
	}

	public void preloadNotAvalableImage(Context context)
	{
		// Two threads may both see null and decode; the volatile field then keeps whichever write
		// lands last.
		if (notAvailableBitmap == null)
		{
			notAvailableBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
		}
	}

	public Bitmap getNotAvailableBitmap()
	{
		return notAvailableBitmap;
	}
}
