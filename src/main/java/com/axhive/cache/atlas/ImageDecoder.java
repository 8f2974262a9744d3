package com.axhive.cache.atlas;

import android.graphics.Bitmap;

/**
 * Turns the bytes of a loaded image into a Bitmap (null if they are no image).
 */
public interface ImageDecoder
{
	Bitmap decode(byte[] rawImage, boolean purgeable, boolean inputShareable, Bitmap.Config config);
}
