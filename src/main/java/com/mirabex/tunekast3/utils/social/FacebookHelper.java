package com.mirabex.tunekast3.utils.social;

import android.app.Activity;
import android.content.Intent;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Results of the Facebook screens the app opens (share, login), which come back with the Facebook request codes.
 */
@Singleton
public class FacebookHelper
{
	/**
	 * Facebook's activities answer with request codes from this one on.
	 */
	public static final int FACEBOOK_REQUEST_CODE_OFFSET = 0xface;
	private static final int FACEBOOK_REQUEST_CODES = 100;

	/**
	 * @return true when the result was a Facebook screen's
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode < FACEBOOK_REQUEST_CODE_OFFSET || requestCode >= FACEBOOK_REQUEST_CODE_OFFSET + FACEBOOK_REQUEST_CODES)
		{
			return false;
		}
		LogFactory.get().i(FacebookHelper.class, "Facebook " + (resultCode == Activity.RESULT_OK ? "done" : "cancelled")
				+ ", request " + requestCode);
		return true;
	}
}
