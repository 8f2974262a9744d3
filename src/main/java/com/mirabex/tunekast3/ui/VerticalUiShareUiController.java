package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.axhive.logging.LogFactory;

/**
 * Shares the content of a block of the main feed from its share cells: on Facebook (content type 10) or on Twitter
 * (content type 20).
 */
public class VerticalUiShareUiController extends UiController
{
	public static final int CONTENT_FACEBOOK = 10;
	public static final int CONTENT_TWITTER = 20;

	private final Activity activity;

	public VerticalUiShareUiController(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public int getCategory()
	{
		return UiManager.CATEGORY_VERTICAL_SHARE;
	}

	/**
	 * @return whether an app took the share
	 */
	public boolean share(int contentType, String title, String url)
	{
		Intent intent;
		// Facebook gets only the url; Twitter gets a text composed from the title and the url.
		if (contentType == CONTENT_FACEBOOK)
		{
			intent = ShareController.facebookIntent(url);
		}
		else if (contentType == CONTENT_TWITTER)
		{
			intent = ShareController.twitterIntent(ShareController.composeText(ShareController.TYPE_APP, null, title,
					null, null, url));
		}
		else
		{
			LogFactory.get().w(VerticalUiShareUiController.class, "Unknown share content type " + contentType);
			return false;
		}
		// startActivity throws ActivityNotFoundException when no installed app handles the intent,
		// so share returns false instead of crashing.
		try
		{
			activity.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			LogFactory.get().w(VerticalUiShareUiController.class, "No app to share with: " + e.getMessage());
			return false;
		}
	}
}
