// Stand-in for the AdMarvel SDK class com.admarvel.android.ads.nativeads.AdMarvelNativeAd (the SDK is not available here).
// It carries no ad: no XML, no targeting, and it fires no pixel.
package com.admarvel.android.ads.nativeads;

import android.content.Context;

import java.util.Map;

public class AdMarvelNativeAd
{
	public String getXml()
	{
		return null;
	}

	public Map<String, Object> getTargetParams()
	{
		return null;
	}

	public void firePixelOfCustomAdEvents(String event, Context context, Map<String, String> params)
	{
	}
}
