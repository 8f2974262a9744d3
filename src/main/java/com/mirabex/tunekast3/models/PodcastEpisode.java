/*
 * Describes one podcast and a page of its episodes, with paging state (nextListUrl and eol), a
 * search URL, the page name, pre-roll audio and video ad settings, and ad-list settings stored as
 * raw strings. copyFrom overwrites every field from another instance. The episode list is copied
 * into a new ArrayList so that later adds or removals stay separate, but the Episode objects
 * themselves remain shared. extractPreRollVideoData turns the four pre-roll video strings into
 * AdInterstitialData. The static stateName turns an int code into a text label and uses no
 * instance state.
 */
package com.mirabex.tunekast3.models;


import java.io.Serializable;
import java.util.ArrayList;

public class PodcastEpisode implements Serializable
{
	/**
	 * Starts non-null, unlike the other String fields, so getPodcastId can be used before any
	 * setter runs; setPodcastId can still store null.
	 */
	private String podcastId = "";
	private String name;
	private String podcastName;
	private String podcastDescription;
	private String imgUrl;
	private String imgUrlMd5;
	private String imgWidth;
	private String imgHeight;
	private ArrayList<Episode> episodes = new ArrayList<Episode>();
	private String nextListUrl;
	private boolean eol;
	private String searchUrl;
	private String pageName;
	private String preRollAudioUrl;
	/**
	 * Starts at -1, so an instance whose setter never ran can be told apart from one set
	 * explicitly to 0.
	 */
	private int preRollVideoPreRollAudio = -1;
	private int preRollVideoRestartTimeout;
	private String preRollVideoLibType;
	private String preRollVideoSiteId;
	private String preRollVideoPartnerId;
	private String preRollVideoParameters;
	private String adListWidth;
	private String adListHeight;
	private String adListPollTime;
	private String adListParameters;
	private String adListSiteId;
	private String adListPartnerId;

	/**
	 * Counts only the episodes held in this page.
	 */
	public int getSize()
	{
		return episodes.size();
	}

	/**
	 * 0 gives "BOTH" and 1 gives "ONE"; any other value is echoed, so 5 gives "NONE(5)" and -1
	 * gives "NONE(-1)".
	 */
	public static String stateName(int state)
	{
		switch (state)
		{
			case 0:
				return "BOTH";
			case 1:
				return "ONE";
			default:
				return "NONE(" + state + ")";
		}
	}

	/**
	 * Overwrites every field of this instance from other, which must not be null, or the first
	 * read throws NullPointerException. A field added to this class must also be added here, or
	 * copies will keep their old value for it.
	 */
	public void copyFrom(PodcastEpisode other)
	{
		podcastId = other.podcastId;
		name = other.name;
		podcastName = other.podcastName;
		podcastDescription = other.podcastDescription;
		imgUrl = other.imgUrl;
		imgUrlMd5 = other.imgUrlMd5;
		imgWidth = other.imgWidth;
		imgHeight = other.imgHeight;
		// A new list, so adding or removing episodes on one instance leaves the other's list
		// unchanged. The Episode objects inside are shared. If other.episodes is null, this
		// constructor throws NullPointerException after the fields above have already been
		// overwritten.
		episodes = new ArrayList<Episode>(other.episodes);
		nextListUrl = other.nextListUrl;
		eol = other.eol;
		searchUrl = other.searchUrl;
		pageName = other.pageName;
		preRollAudioUrl = other.preRollAudioUrl;
		preRollVideoPreRollAudio = other.preRollVideoPreRollAudio;
		preRollVideoRestartTimeout = other.preRollVideoRestartTimeout;
		preRollVideoLibType = other.preRollVideoLibType;
		preRollVideoSiteId = other.preRollVideoSiteId;
		preRollVideoPartnerId = other.preRollVideoPartnerId;
		preRollVideoParameters = other.preRollVideoParameters;
		adListWidth = other.adListWidth;
		adListHeight = other.adListHeight;
		adListPollTime = other.adListPollTime;
		adListParameters = other.adListParameters;
		adListSiteId = other.adListSiteId;
		adListPartnerId = other.adListPartnerId;
	}

	/**
	 * Built fresh from the current fields on each call. preRollAudioUrl, preRollVideoPreRollAudio
	 * and preRollVideoRestartTimeout are not passed to it.
	 */
	public AdInterstitialData extractPreRollVideoData()
	{
		return AdInterstitialData.preRollVideo(preRollVideoLibType, preRollVideoSiteId, preRollVideoPartnerId,
				preRollVideoParameters);
	}

	public String getPodcastId()
	{
		return podcastId;
	}

	public void setPodcastId(String podcastId)
	{
		this.podcastId = podcastId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPodcastName()
	{
		return podcastName;
	}

	public void setPodcastName(String podcastName)
	{
		this.podcastName = podcastName;
	}

	public String getPodcastDescription()
	{
		return podcastDescription;
	}

	public void setPodcastDescription(String podcastDescription)
	{
		this.podcastDescription = podcastDescription;
	}

	public String getImgUrl()
	{
		return imgUrl;
	}

	public void setImgUrl(String imgUrl)
	{
		this.imgUrl = imgUrl;
	}

	public String getImgUrlMd5()
	{
		return imgUrlMd5;
	}

	public void setImgUrlMd5(String imgUrlMd5)
	{
		this.imgUrlMd5 = imgUrlMd5;
	}

	public String getImgWidth()
	{
		return imgWidth;
	}

	public void setImgWidth(String imgWidth)
	{
		this.imgWidth = imgWidth;
	}

	public String getImgHeight()
	{
		return imgHeight;
	}

	public void setImgHeight(String imgHeight)
	{
		this.imgHeight = imgHeight;
	}

	public ArrayList<Episode> getEpisodes()
	{
		return episodes;
	}

	/**
	 * Stores the caller's list itself. A later copyFrom on this instance replaces it with a new
	 * list.
	 */
	public void setEpisodes(ArrayList<Episode> episodes)
	{
		this.episodes = episodes;
	}

	public String getNextListUrl()
	{
		return nextListUrl;
	}

	public void setNextListUrl(String nextListUrl)
	{
		this.nextListUrl = nextListUrl;
	}

	public boolean isEol()
	{
		return eol;
	}

	public void setEol(boolean eol)
	{
		this.eol = eol;
	}

	public String getSearchUrl()
	{
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl)
	{
		this.searchUrl = searchUrl;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public String getPreRollAudioUrl()
	{
		return preRollAudioUrl;
	}

	public void setPreRollAudioUrl(String preRollAudioUrl)
	{
		this.preRollAudioUrl = preRollAudioUrl;
	}

	public int getPreRollVideoPreRollAudio()
	{
		return preRollVideoPreRollAudio;
	}

	public void setPreRollVideoPreRollAudio(int preRollVideoPreRollAudio)
	{
		this.preRollVideoPreRollAudio = preRollVideoPreRollAudio;
	}

	public int getPreRollVideoRestartTimeout()
	{
		return preRollVideoRestartTimeout;
	}

	public void setPreRollVideoRestartTimeout(int preRollVideoRestartTimeout)
	{
		this.preRollVideoRestartTimeout = preRollVideoRestartTimeout;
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

	public String getAdListWidth()
	{
		return adListWidth;
	}

	public void setAdListWidth(String adListWidth)
	{
		this.adListWidth = adListWidth;
	}

	public String getAdListHeight()
	{
		return adListHeight;
	}

	public void setAdListHeight(String adListHeight)
	{
		this.adListHeight = adListHeight;
	}

	public String getAdListPollTime()
	{
		return adListPollTime;
	}

	public void setAdListPollTime(String adListPollTime)
	{
		this.adListPollTime = adListPollTime;
	}

	public String getAdListParameters()
	{
		return adListParameters;
	}

	public void setAdListParameters(String adListParameters)
	{
		this.adListParameters = adListParameters;
	}

	public String getAdListSiteId()
	{
		return adListSiteId;
	}

	public void setAdListSiteId(String adListSiteId)
	{
		this.adListSiteId = adListSiteId;
	}

	public String getAdListPartnerId()
	{
		return adListPartnerId;
	}

	public void setAdListPartnerId(String adListPartnerId)
	{
		this.adListPartnerId = adListPartnerId;
	}
}
