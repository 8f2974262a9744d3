/*
 * A serializable record of one pre-roll audio clip: its id, URL, MD5 string and an interval held
 * as a long. The setters store values without any checks.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class PrerollAudio implements Serializable
{
	private String audioId;
	private String audioUrl;
	private String audioMd5;
	/**
	 * Defaults to 0 until it is set; no unit is applied in this class.
	 */
	private long audioInterval;

	public String getAudioId()
	{
		return audioId;
	}

	public void setAudioId(String audioId)
	{
		this.audioId = audioId;
	}

	public String getAudioUrl()
	{
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl)
	{
		this.audioUrl = audioUrl;
	}

	public String getAudioMd5()
	{
		return audioMd5;
	}

	public void setAudioMd5(String audioMd5)
	{
		this.audioMd5 = audioMd5;
	}

	public long getAudioInterval()
	{
		return audioInterval;
	}

	public void setAudioInterval(long audioInterval)
	{
		this.audioInterval = audioInterval;
	}
}
