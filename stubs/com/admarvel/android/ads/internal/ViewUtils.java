// Stand-in for the AdMarvel SDK class com.admarvel.android.ads.internal.ViewUtils (the SDK is not available here).
package com.admarvel.android.ads.internal;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewUtils
{
	public static String getErrorReason(int code)
	{
		switch (code)
		{
			case 204:
				return "NO_AD_FOUND";
			case 205:
				return "NO_NETWORK_CONNECTIVITY_OR_TIMEOUT";
			case 304:
				return "AD_REQUEST_MISSING_XML_ELEMENTS";
			default:
				return "ERROR_" + code;
		}
	}

	public static Map<String, Object> getExposureData(View view, Context context, boolean attached, boolean windowCheck, boolean unused)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		float percentage = 0.0f;
		Rect visible = new Rect();
		if (view != null && attached && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
				&& view.getGlobalVisibleRect(visible))
		{
			percentage = 100.0f * visible.width() * visible.height() / (view.getWidth() * view.getHeight());
		}
		result.put("exposurePercentage", percentage);
		return result;
	}
}
