/*
 * One RSS item: its title, link, guid, source, publication date (held both as a Date and as a raw
 * string), feed URL and any number of images. ImageInfo is a holder with public fields, and
 * addImage appends images in call order to the same list that getImages returns.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class RssItem implements Serializable
{
	private String title;
	private String link;
	private String guid;
	private String source;
	/**
	 * pubDate and sPubDate are set independently; nothing here keeps the two in step.
	 */
	private Date pubDate;
	private String sPubDate;
	private String rssUrl;
	private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();

	public void addImage(ImageInfo image)
	{
		// Throws NullPointerException after setImages(null).
		images.add(image);
	}

	/**
	 * Has public fields and no accessors. It must remain Serializable, because serializing an
	 * RssItem also writes its list of images.
	 */
	public static class ImageInfo implements Serializable
	{
		public String url;
		public String md5;
		public int width;
		public int height;
		public String credit;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public Date getPubDate()
	{
		return pubDate;
	}

	public void setPubDate(Date pubDate)
	{
		this.pubDate = pubDate;
	}

	public String getsPubDate()
	{
		return sPubDate;
	}

	public void setsPubDate(String sPubDate)
	{
		this.sPubDate = sPubDate;
	}

	public String getRssUrl()
	{
		return rssUrl;
	}

	public void setRssUrl(String rssUrl)
	{
		this.rssUrl = rssUrl;
	}

	public ArrayList<ImageInfo> getImages()
	{
		return images;
	}

	public void setImages(ArrayList<ImageInfo> images)
	{
		this.images = images;
	}
}
