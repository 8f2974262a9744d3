package com.mirabex.tunekast3.utils;

import android.os.Environment;

import com.axhive.logging.LogFactory;

/**
 * Tells whether the shared (SD card) storage can be written to.
 */
public class CardUtils
{
	public boolean isSDCardAvailable()
	{
		String state = Environment.getExternalStorageState();
		boolean available = Environment.MEDIA_MOUNTED.equals(state);
		LogFactory.get().i(CardUtils.class, "External storage state: " + state);
		return available;
	}
}
