// Stand-in for the AdMarvel SDK class com.admarvel.android.ads.internal.util.XmlStringDecoder (the SDK is not available here).
package com.admarvel.android.ads.internal.util;

public class XmlStringDecoder
{
	public String decode(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
