/*
 * Holds one traffic entry's id and audio URL; TrafficMaster looks entries up by this id.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class TrafficItem implements Serializable
{
	private String id;
	private String audioUrl;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getAudioUrl()
	{
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl)
	{
		this.audioUrl = audioUrl;
	}
}
