// Stand-in for the AdMarvel SDK class com.admarvel.android.ads.internal.mediation.generic.BaseNativeAdapter
// (the SDK is not available here).
package com.admarvel.android.ads.internal.mediation.generic;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseNativeAdapter
{
	protected abstract Object createAdapterInstance();

	protected Map<String, String> parseAdNetworkData(String data)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (data == null)
		{
			return result;
		}
		for (String pair : data.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				result.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		return result;
	}
}
