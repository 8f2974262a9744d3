/*
 * A serializable record for one podcast episode cell: episode id, title, image URL and MD5,
 * next-screen URL, podcast id and show name, along with the cell's own text, image, image MD5 and
 * action URL and destination. Every member is a getter and setter over a String with no
 * validation, so any field is null until it is set. The episode image and the cell image each
 * carry their own MD5 string.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class PodcastCellItem implements Serializable
{
	private String episodeId;
	private String episodeTitle;
	private String episodeImageUrl;
	/**
	 * Stored as given; nothing here checks it against the image at episodeImageUrl.
	 */
	private String episodeImageMd5;
	private String episodeNextScreemUrl;
	private String episodePodcastId;
	private String episodePodcastShow;
	private String cellText;
	private String cellImg;
	/**
	 * Stored separately from episodeImageMd5, so the two image pairs can differ.
	 */
	private String cellImgMd5;
	private String cellAtnUrl;
	private String cellAtnDest;

	public String getEpisodeId()
	{
		return episodeId;
	}

	public void setEpisodeId(String episodeId)
	{
		this.episodeId = episodeId;
	}

	public String getEpisodeTitle()
	{
		return episodeTitle;
	}

	public void setEpisodeTitle(String episodeTitle)
	{
		this.episodeTitle = episodeTitle;
	}

	public String getEpisodeImageUrl()
	{
		return episodeImageUrl;
	}

	public void setEpisodeImageUrl(String episodeImageUrl)
	{
		this.episodeImageUrl = episodeImageUrl;
	}

	public String getEpisodeImageMd5()
	{
		return episodeImageMd5;
	}

	public void setEpisodeImageMd5(String episodeImageMd5)
	{
		this.episodeImageMd5 = episodeImageMd5;
	}

	public String getEpisodeNextScreemUrl()
	{
		return episodeNextScreemUrl;
	}

	public void setEpisodeNextScreemUrl(String episodeNextScreemUrl)
	{
		this.episodeNextScreemUrl = episodeNextScreemUrl;
	}

	public String getEpisodePodcastId()
	{
		return episodePodcastId;
	}

	public void setEpisodePodcastId(String episodePodcastId)
	{
		this.episodePodcastId = episodePodcastId;
	}

	public String getEpisodePodcastShow()
	{
		return episodePodcastShow;
	}

	public void setEpisodePodcastShow(String episodePodcastShow)
	{
		this.episodePodcastShow = episodePodcastShow;
	}

	public String getCellText()
	{
		return cellText;
	}

	public void setCellText(String cellText)
	{
		this.cellText = cellText;
	}

	public String getCellImg()
	{
		return cellImg;
	}

	public void setCellImg(String cellImg)
	{
		this.cellImg = cellImg;
	}

	public String getCellImgMd5()
	{
		return cellImgMd5;
	}

	public void setCellImgMd5(String cellImgMd5)
	{
		this.cellImgMd5 = cellImgMd5;
	}

	public String getCellAtnUrl()
	{
		return cellAtnUrl;
	}

	public void setCellAtnUrl(String cellAtnUrl)
	{
		this.cellAtnUrl = cellAtnUrl;
	}

	public String getCellAtnDest()
	{
		return cellAtnDest;
	}

	public void setCellAtnDest(String cellAtnDest)
	{
		this.cellAtnDest = cellAtnDest;
	}
}
