/*
 * Carries one breaking-news entry: audio and image locations with an image hash, a time string, a
 * load-complete flag and an ordered list of text lines built up through addLine.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BreakingNewsItem implements Serializable
{
	private String audioId;
	private String audioUrl;
	private String imageUrl;
	private String imageMd5;
	private String time;
	/**
	 * Starts false and changes only through setLoadComplete.
	 */
	private boolean loadComplete;
	/**
	 * Starts empty; addLine appends to the list currently held, so after setLines it writes into
	 * the caller's list.
	 */
	private List<String> lines = new ArrayList<String>();

	public void addLine(String line)
	{
		lines.add(line);
	}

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

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public boolean isLoadComplete()
	{
		return loadComplete;
	}

	public void setLoadComplete(boolean loadComplete)
	{
		this.loadComplete = loadComplete;
	}

	public List<String> getLines()
	{
		return lines;
	}

	public void setLines(List<String> lines)
	{
		this.lines = lines;
	}
}
