// Stand-in for Twitter Kit core com.twitter.sdk.android.core.DefaultLogger (the SDK is not available here).
package com.twitter.sdk.android.core;

public class DefaultLogger
{
	final int logLevel;

	public DefaultLogger(int logLevel)
	{
		this.logLevel = logLevel;
	}
}
