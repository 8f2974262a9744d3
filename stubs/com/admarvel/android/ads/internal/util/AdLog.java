// Stand-in for the AdMarvel SDK logger com.admarvel.android.ads.internal.util.AdLog (the SDK is not available here).
package com.admarvel.android.ads.internal.util;

import android.util.Log;

public class AdLog
{
	public enum LogLevel
	{
		LEVEL_PRIVATE
	}

	public static void log(String message, LogLevel level)
	{
		Log.d("AdMarvel", message);
	}
}
