// Stand-in for the AdMarvel SDK class com.admarvel.android.ads.internal.Version (the SDK is not available here).
package com.admarvel.android.ads.internal;

import android.os.Build;

public class Version
{
	public static int getAndroidSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}
}
