// Stand-in for Twitter Kit core com.twitter.sdk.android.core.TwitterAuthConfig (the SDK is not available here).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig
{
	final String consumerKey;
	final String consumerSecret;

	/**
	 * Null keys are kept here; Twitter Kit throws.
	 */
	public TwitterAuthConfig(String consumerKey, String consumerSecret)
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}
