/*
 * One podcast entry in a list, exposed to PodcastActivity through its PodcastListItem interface.
 * The listGet methods return the name, description and image fields. setupBundle and
 * getActivityClass supply the extras to pass and the activity class to use for the next screen.
 */
package com.mirabex.tunekast3.models;

import android.os.Bundle;

import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.PodcastEpisodeActivity;
import com.mirabex.tunekast3.parsers.ParserFactory;

import java.io.Serializable;

public class PodcastItem implements PodcastActivity.PodcastListItem, Serializable
{
	private String podcastName;
	private String podcastDescription;
	private String podcastAdditionalDescription;
	private String imgUrl;
	private String imgMd5;
	private String imgWidth;
	private String imgHeight;
	private String nxtScrnUrl;

	@Override
	public String listGetName()
	{
		return podcastName;
	}

	@Override
	public String listGetDescription()
	{
		return podcastDescription;
	}

	@Override
	public String listGetImageMd5()
	{
		return imgMd5;
	}

	@Override
	public String listGetImageUrl()
	{
		return imgUrl;
	}

	@Override
	public String listGetImageWidth()
	{
		return imgWidth;
	}

	@Override
	public String listGetImageHeight()
	{
		return imgHeight;
	}

	/**
	 * Writes the isVideo flag, the name, both descriptions and the next-screen URL under fixed key
	 * strings; the receiving side must read exactly these keys. A null field is stored as a null
	 * string value. The image fields are not written.
	 */
	@Override
	public void setupBundle(ParserFactory parserFactory, Bundle bundle, boolean isVideo)
	{
		bundle.putBoolean("isVideo", isVideo);
		bundle.putString("EXTRA_PODCAST_NAME", podcastName);
		bundle.putString("EXTRA_PODCAST_DESCRIPTION", podcastDescription);
		bundle.putString("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", podcastAdditionalDescription);
		bundle.putString("SHARED_NEXT_SCREEN_URL", nxtScrnUrl);
	}

	/**
	 * Returns the same class whatever isVideo is; the flag reaches the next screen only through
	 * setupBundle.
	 */
	@Override
	public Class getActivityClass(boolean isVideo)
	{
		return PodcastEpisodeActivity.class;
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

	public String getPodcastAdditionalDescription()
	{
		return podcastAdditionalDescription;
	}

	public void setPodcastAdditionalDescription(String podcastAdditionalDescription)
	{
		this.podcastAdditionalDescription = podcastAdditionalDescription;
	}

	public String getImgUrl()
	{
		return imgUrl;
	}

	public void setImgUrl(String imgUrl)
	{
		this.imgUrl = imgUrl;
	}

	public String getImgMd5()
	{
		return imgMd5;
	}

	public void setImgMd5(String imgMd5)
	{
		this.imgMd5 = imgMd5;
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

	public String getNxtScrnUrl()
	{
		return nxtScrnUrl;
	}

	public void setNxtScrnUrl(String nxtScrnUrl)
	{
		this.nxtScrnUrl = nxtScrnUrl;
	}
}
