/*
 * Holds a video URL and an array of tracing URLs; the array is stored and returned as given, so
 * holders share it.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class WideOrbitPreroll implements Serializable
{
	private String videoUrl;
	private String[] tracingUrl;

	public String getVideoUrl()
	{
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl)
	{
		this.videoUrl = videoUrl;
	}

	public String[] getTracingUrl()
	{
		return tracingUrl;
	}

	public void setTracingUrl(String[] tracingUrl)
	{
		this.tracingUrl = tracingUrl;
	}
}
