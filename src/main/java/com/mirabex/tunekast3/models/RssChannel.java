/*
 * A serializable RSS channel holding its title, link, image title and URL, and its items in list
 * order. getItem returns null for an index outside the list instead of throwing.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RssChannel implements Serializable
{
	private String channelTitle;
	private String channelLink;
	private String imageTitle;
	private String imageUrl;
	/**
	 * Starts empty. setItems stores the caller's list without copying it, and after setItems(null)
	 * getItem throws NullPointerException.
	 */
	private List<RssItem> items = new ArrayList<RssItem>();

	public RssItem getItem(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public String getChannelTitle()
	{
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle)
	{
		this.channelTitle = channelTitle;
	}

	public String getChannelLink()
	{
		return channelLink;
	}

	public void setChannelLink(String channelLink)
	{
		this.channelLink = channelLink;
	}

	public String getImageTitle()
	{
		return imageTitle;
	}

	public void setImageTitle(String imageTitle)
	{
		this.imageTitle = imageTitle;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public List<RssItem> getItems()
	{
		return items;
	}

	public void setItems(List<RssItem> items)
	{
		this.items = items;
	}
}
