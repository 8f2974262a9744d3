package com.mirabex.tunekast3.utils.ads;

import java.util.Map;

/**
 * What an interstitial request asks for: the place key, the ad site and partner, and the targeting parameters.
 */
public class InterstitialRequestInfo
{
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;

	/**
	 * key is the place's toString. The other fields stay null without stored ad data.
	 */
	public String key;
	public String siteId;
	public String partnerId;
	public Map<String, ?> targetParams;

	@Override
	public String toString()
	{
		return key + " site=" + siteId + " partner=" + partnerId + " params=" + targetParams;
	}
}
