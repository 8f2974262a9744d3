/*
 * Serializable description of an interstitial ad: the ad library type, its site, partner and
 * parameter values, and whether loading finished. The static factory builds one for a pre-roll
 * video.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;

public class AdInterstitialData implements Serializable
{
	private String adLibType;
	private String siteId;
	private String partnerId;
	private String parameters;
	private boolean loadComplete;

	public String getAdLibType()
	{
		return adLibType;
	}

	public void setAdLibType(String adLibType)
	{
		this.adLibType = adLibType;
	}

	public String getSiteId()
	{
		return siteId;
	}

	public void setSiteId(String siteId)
	{
		this.siteId = siteId;
	}

	public String getPartnerId()
	{
		return partnerId;
	}

	public void setPartnerId(String partnerId)
	{
		this.partnerId = partnerId;
	}

	public String getParameters()
	{
		return parameters;
	}

	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}

	public boolean isLoadComplete()
	{
		return loadComplete;
	}

	public void setLoadComplete(boolean loadComplete)
	{
		this.loadComplete = loadComplete;
	}

	/** The pre-roll video a podcast or episode names, or null when it names none. */
	public static AdInterstitialData preRollVideo(String libType, String siteId, String partnerId, String parameters)
	{
		// The library type alone does not count. With site, partner and parameters all null or
		// empty the result is null, while any one of them set, such as parameters "a=1", yields an
		// object.
		if (TextUtils.isEmpty(siteId) && TextUtils.isEmpty(partnerId)
				&& TextUtils.isEmpty(parameters))
		{
			return null;
		}
		AdInterstitialData data = new AdInterstitialData();
		data.setAdLibType(libType);
		data.setSiteId(siteId);
		data.setPartnerId(partnerId);
		data.setParameters(parameters);
		data.setLoadComplete(true);
		return data;
	}
}
