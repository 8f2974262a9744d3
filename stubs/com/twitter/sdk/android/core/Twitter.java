// Stand-in for Twitter Kit core com.twitter.sdk.android.core.Twitter (the SDK is not available here).
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter
{
	private static TwitterConfig config;

	public static void initialize(TwitterConfig twitterConfig)
	{
		config = twitterConfig;
		Log.i("Twitter", "Twitter Kit is not available; initialize recorded, debug=" + twitterConfig.debug);
	}
}
