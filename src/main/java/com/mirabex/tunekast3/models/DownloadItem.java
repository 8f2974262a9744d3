/*
 * Records one downloadable podcast episode together with the podcast details shown alongside it,
 * the pre-roll and interstitial ad settings that go with it, the local file path and a completion
 * flag. Callers get its identity from the wrapped Episode through getId, and every other member is
 * a plain field with a getter and setter. The object is Serializable as one unit, which only works
 * if the referenced AdInterstitialData is serializable as well.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class DownloadItem implements Serializable
{
	/**
	 * May be null; getId then falls back to an empty string.
	 */
	private Episode episode;
	private String podcastId;
	private String podcastUrl;
	private String podcastName;
	private String podcastDescription;
	private String podcastImgUrl;
	private String podcastImgMd5;
	/**
	 * Width and height are kept as strings, not numbers; no parsing happens in this class.
	 */
	private String podcastImgWidth;
	private String podcastImgHeight;
	private String trackName;
	private String podcastPreRollAudioUrl;
	/**
	 * Plain int with no named values in this class; defaults to 0, as does the video period below.
	 */
	private int podcastPreRollAudioVideoState;
	private int podcastPreRollVideoPeriod;
	private AdInterstitialData adInterstitialData;
	/**
	 * Set independently of downloadComplete, so a path may be present while the flag is still
	 * false.
	 */
	private String filePath;
	/**
	 * Defaults to false and changes only through setDownloadComplete.
	 */
	private boolean downloadComplete;

	/**
	 * Returns the episode's id, or "" when no episode is set; Episode's own id also defaults to
	 * "", so an empty result does not tell the two cases apart.
	 */
	public String getId()
	{
		return episode != null ? episode.getId() : "";
	}

	public Episode getEpisode()
	{
		return episode;
	}

	public void setEpisode(Episode episode)
	{
		this.episode = episode;
	}

	public String getPodcastId()
	{
		return podcastId;
	}

	public void setPodcastId(String podcastId)
	{
		this.podcastId = podcastId;
	}

	public String getPodcastUrl()
	{
		return podcastUrl;
	}

	public void setPodcastUrl(String podcastUrl)
	{
		this.podcastUrl = podcastUrl;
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

	public String getPodcastImgUrl()
	{
		return podcastImgUrl;
	}

	public void setPodcastImgUrl(String podcastImgUrl)
	{
		this.podcastImgUrl = podcastImgUrl;
	}

	public String getPodcastImgMd5()
	{
		return podcastImgMd5;
	}

	public void setPodcastImgMd5(String podcastImgMd5)
	{
		this.podcastImgMd5 = podcastImgMd5;
	}

	public String getPodcastImgWidth()
	{
		return podcastImgWidth;
	}

	public void setPodcastImgWidth(String podcastImgWidth)
	{
		this.podcastImgWidth = podcastImgWidth;
	}

	public String getPodcastImgHeight()
	{
		return podcastImgHeight;
	}

	public void setPodcastImgHeight(String podcastImgHeight)
	{
		this.podcastImgHeight = podcastImgHeight;
	}

	public String getTrackName()
	{
		return trackName;
	}

	public void setTrackName(String trackName)
	{
		this.trackName = trackName;
	}

	public String getPodcastPreRollAudioUrl()
	{
		return podcastPreRollAudioUrl;
	}

	public void setPodcastPreRollAudioUrl(String podcastPreRollAudioUrl)
	{
		this.podcastPreRollAudioUrl = podcastPreRollAudioUrl;
	}

	public int getPodcastPreRollAudioVideoState()
	{
		return podcastPreRollAudioVideoState;
	}

	public void setPodcastPreRollAudioVideoState(int podcastPreRollAudioVideoState)
	{
		this.podcastPreRollAudioVideoState = podcastPreRollAudioVideoState;
	}

	public int getPodcastPreRollVideoPeriod()
	{
		return podcastPreRollVideoPeriod;
	}

	public void setPodcastPreRollVideoPeriod(int podcastPreRollVideoPeriod)
	{
		this.podcastPreRollVideoPeriod = podcastPreRollVideoPeriod;
	}

	public AdInterstitialData getAdInterstitialData()
	{
		return adInterstitialData;
	}

	public void setAdInterstitialData(AdInterstitialData adInterstitialData)
	{
		this.adInterstitialData = adInterstitialData;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public boolean isDownloadComplete()
	{
		return downloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete)
	{
		this.downloadComplete = downloadComplete;
	}
}
