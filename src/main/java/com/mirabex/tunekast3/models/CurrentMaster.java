/*
 * Holds the now-playing item list together with settings for an interstitial image ad: library
 * type, site and partner ids, a parameter string and a poll value. getSize and
 * getCurrentMasterItem read from whichever list setCurrentMasterItems last installed.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CurrentMaster implements Serializable
{
	private List<CurrentMasterItem> currentMasterItems = new ArrayList<CurrentMasterItem>();
	private String adInterstitialImageLibType;
	private String adInterstitialImageSiteId;
	private String adInterstitialImagePartnerId;
	private String adInterstitialImageParameters;
	/**
	 * Stored as a long with no unit given in this class; defaults to 0 until set.
	 */
	private long adInterstitialPoll;

	/**
	 * Needs the held list to be non-null, which holds unless setCurrentMasterItems was given null.
	 */
	public int getSize()
	{
		return currentMasterItems.size();
	}

	public CurrentMasterItem getCurrentMasterItem(int index)
	{
		// Out-of-range indexes, negatives included, give null; e.g. with 2 items, index 2 returns
		// null and index 1 returns the last item.
		return index >= 0 && index < currentMasterItems.size() ? currentMasterItems.get(index) : null;
	}

	public List<CurrentMasterItem> getCurrentMasterItems()
	{
		return currentMasterItems;
	}

	public void setCurrentMasterItems(List<CurrentMasterItem> currentMasterItems)
	{
		this.currentMasterItems = currentMasterItems;
	}

	public String getAdInterstitialImageLibType()
	{
		return adInterstitialImageLibType;
	}

	public void setAdInterstitialImageLibType(String adInterstitialImageLibType)
	{
		this.adInterstitialImageLibType = adInterstitialImageLibType;
	}

	public String getAdInterstitialImageSiteId()
	{
		return adInterstitialImageSiteId;
	}

	public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId)
	{
		this.adInterstitialImageSiteId = adInterstitialImageSiteId;
	}

	public String getAdInterstitialImagePartnerId()
	{
		return adInterstitialImagePartnerId;
	}

	public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId)
	{
		this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
	}

	public String getAdInterstitialImageParameters()
	{
		return adInterstitialImageParameters;
	}

	public void setAdInterstitialImageParameters(String adInterstitialImageParameters)
	{
		this.adInterstitialImageParameters = adInterstitialImageParameters;
	}

	public long getAdInterstitialPoll()
	{
		return adInterstitialPoll;
	}

	public void setAdInterstitialPoll(long adInterstitialPoll)
	{
		this.adInterstitialPoll = adInterstitialPoll;
	}
}
