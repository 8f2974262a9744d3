/*
 * Holds a list of podcast cell items together with the pre-roll ad settings that apply to them.
 * getItem gives bounds-checked access to the list. extractPreRollVideoData passes the four
 * pre-roll video strings to AdInterstitialData.preRollVideo to build the interstitial data.
 */
package com.mirabex.tunekast3.models;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PodcastCellMaster implements Serializable
{
	/**
	 * Starts empty. setItems stores the caller's list without copying it, and after setItems(null)
	 * getItem throws NullPointerException at items.size().
	 */
	private List<PodcastCellItem> items = new ArrayList<PodcastCellItem>();
	private String adPreRollAudioUrl;
	private int preRollAudioVideo;
	private int preRollAudioVideoRestartTimeout;
	private String preRollVideoLibType;
	private String preRollVideoSiteId;
	private String preRollVideoPartnerId;
	private String preRollVideoParameters;

	/**
	 * Returns null instead of throwing for a negative or too-large index; for example, index 3 on
	 * a three-item list gives null.
	 */
	public PodcastCellItem getItem(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/**
	 * Built fresh from the current fields on each call. The pre-roll audio URL, the int flag and
	 * the restart timeout are not passed to it.
	 */
	public AdInterstitialData extractPreRollVideoData()
	{
		return AdInterstitialData.preRollVideo(preRollVideoLibType, preRollVideoSiteId, preRollVideoPartnerId,
				preRollVideoParameters);
	}

	public List<PodcastCellItem> getItems()
	{
		return items;
	}

	public void setItems(List<PodcastCellItem> items)
	{
		this.items = items;
	}

	public String getAdPreRollAudioUrl()
	{
		return adPreRollAudioUrl;
	}

	public void setAdPreRollAudioUrl(String adPreRollAudioUrl)
	{
		this.adPreRollAudioUrl = adPreRollAudioUrl;
	}

	public int getPreRollAudioVideo()
	{
		return preRollAudioVideo;
	}

	public void setPreRollAudioVideo(int preRollAudioVideo)
	{
		this.preRollAudioVideo = preRollAudioVideo;
	}

	public int getPreRollAudioVideoRestartTimeout()
	{
		return preRollAudioVideoRestartTimeout;
	}

	public void setPreRollAudioVideoRestartTimeout(int preRollAudioVideoRestartTimeout)
	{
		this.preRollAudioVideoRestartTimeout = preRollAudioVideoRestartTimeout;
	}

	public String getPreRollVideoLibType()
	{
		return preRollVideoLibType;
	}

	public void setPreRollVideoLibType(String preRollVideoLibType)
	{
		this.preRollVideoLibType = preRollVideoLibType;
	}

	public String getPreRollVideoSiteId()
	{
		return preRollVideoSiteId;
	}

	public void setPreRollVideoSiteId(String preRollVideoSiteId)
	{
		this.preRollVideoSiteId = preRollVideoSiteId;
	}

	public String getPreRollVideoPartnerId()
	{
		return preRollVideoPartnerId;
	}

	public void setPreRollVideoPartnerId(String preRollVideoPartnerId)
	{
		this.preRollVideoPartnerId = preRollVideoPartnerId;
	}

	public String getPreRollVideoParameters()
	{
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(String preRollVideoParameters)
	{
		this.preRollVideoParameters = preRollVideoParameters;
	}
}
