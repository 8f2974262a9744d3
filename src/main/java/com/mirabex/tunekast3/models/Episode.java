/*
 * Models one podcast episode, with equality and hashing based on a single key: the id when it is
 * non-empty, otherwise the audio URL. Most text fields start as empty strings, while audioUrl and
 * nxtScrnUrl start null.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;

public class Episode implements Serializable
{
	private String id = "";
	private String episodeTitle = "";
	private String episodeDescription = "";
	private String audioUrl;
	private String duration = "";
	private String imageUrl = "";
	private String imageMd5 = "";
	private String nxtScrnUrl;

	/**
	 * Falls back to audioUrl when id is null or empty; e.g. id "" and audioUrl "a.mp3" give key
	 * "a.mp3", so two such episodes with different titles are equal.
	 */
	private String key()
	{
		return TextUtils.isEmpty(id) ? audioUrl : id;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Episode && TextUtils.equals(key(), ((Episode) other).key());
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals because both derive from key(); two episodes with null keys are
		// equal and both hash to 0.
		return key() == null ? 0 : key().hashCode();
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Changing id, or audioUrl while id is empty, changes equality and hash, so set these before
	 * the episode goes into a hash-based collection.
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	public String getEpisodeTitle()
	{
		return episodeTitle;
	}

	public void setEpisodeTitle(String episodeTitle)
	{
		this.episodeTitle = episodeTitle;
	}

	public String getEpisodeDescription()
	{
		return episodeDescription;
	}

	public void setEpisodeDescription(String episodeDescription)
	{
		this.episodeDescription = episodeDescription;
	}

	public String getAudioUrl()
	{
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl)
	{
		this.audioUrl = audioUrl;
	}

	public String getDuration()
	{
		return duration;
	}

	public void setDuration(String duration)
	{
		this.duration = duration;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public String getImageMd5()
	{
		return imageMd5;
	}

	public void setImageMd5(String imageMd5)
	{
		this.imageMd5 = imageMd5;
	}

	public String getNxtScrnUrl()
	{
		return nxtScrnUrl;
	}

	public void setNxtScrnUrl(String nxtScrnUrl)
	{
		this.nxtScrnUrl = nxtScrnUrl;
	}
}
