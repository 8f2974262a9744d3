/*
 * Abstract base for paged podcast lists. It implements PodcastActivity.PodcastListItemProvider
 * over a list of PodcastItem, paging state, a page name and ad-list settings held as strings.
 * listCopy pulls items and settings from another provider, and listGetAdProperties rebuilds an
 * AdRequestProperties from the stored strings, so ad settings are kept in text form between the
 * two calls. Podcast and PodcastSearchResult extend it without adding anything.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.activities.PodcastActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class PodcastList implements PodcastActivity.PodcastListItemProvider, Serializable
{
	private List<PodcastItem> podcastItems = new ArrayList<PodcastItem>();
	private String nextListUrl;
	private boolean eol;
	private String pageName;
	private String adListWidth;
	private String adListHeight;
	private String adListPollTime;
	private String adListParameters;
	private String adListSiteId;
	private String adListPartnerId;

	public int getSize()
	{
		return podcastItems.size();
	}

	/**
	 * Returns null instead of throwing for an index outside 0 to getSize() - 1.
	 */
	public PodcastItem getPodcastItem(int index)
	{
		return index >= 0 && index < podcastItems.size() ? podcastItems.get(index) : null;
	}

	@Override
	public List<PodcastItem> listGetItems()
	{
		return podcastItems;
	}

	@Override
	public String listGetNextListUrl()
	{
		return nextListUrl;
	}

	@Override
	public boolean listIsEol()
	{
		return eol;
	}

	/**
	 * Appends the source's items after the existing ones, then replaces the paging state, page
	 * name and ad settings with the source's. Each item is cast to PodcastItem, so a source
	 * holding another PodcastListItem type throws ClassCastException partway through, leaving the
	 * earlier items already added. Null ad properties set all six ad strings to null.
	 */
	@Override
	public void listCopy(PodcastActivity.PodcastListItemProvider source)
	{
		for (PodcastActivity.PodcastListItem item : source.listGetItems())
		{
			podcastItems.add((PodcastItem) item);
		}
		nextListUrl = source.listGetNextListUrl();
		eol = source.listIsEol();
		pageName = source.listPageName();
		AdRequestProperties properties = source.listGetAdProperties();
		// Numbers are turned back into text, so a width of 320 is stored as "320" and
		// listGetAdProperties can parse it again.
		adListWidth = properties != null ? String.valueOf(properties.getWidth()) : null;
		adListHeight = properties != null ? String.valueOf(properties.getHeight()) : null;
		adListPollTime = properties != null ? String.valueOf(properties.getPollTime()) : null;
		adListParameters = properties != null ? properties.getAdParameters() : null;
		adListSiteId = properties != null ? properties.getSiteId() : null;
		adListPartnerId = properties != null ? properties.getPartnerId() : null;
	}

	/**
	 * Builds a new object on each call. The FromString setters parse width, height and poll time;
	 * the other three strings pass through unchanged.
	 */
	@Override
	public AdRequestProperties listGetAdProperties()
	{
		AdRequestProperties result = new AdRequestProperties();
		result.setWidthFromString(adListWidth);
		result.setHeightFromString(adListHeight);
		result.setPollTimeFromString(adListPollTime);
		result.setAdParameters(adListParameters);
		result.setSiteId(adListSiteId);
		result.setPartnerId(adListPartnerId);
		return result;
	}

	@Override
	public String listPageName()
	{
		return pageName;
	}

	public List<PodcastItem> getPodcastItems()
	{
		return podcastItems;
	}

	public void setPodcastItems(List<PodcastItem> podcastItems)
	{
		this.podcastItems = podcastItems;
	}

	public String getNextListUrl()
	{
		return nextListUrl;
	}

	public void setNextListUrl(String nextListUrl)
	{
		this.nextListUrl = nextListUrl;
	}

	public boolean isEol()
	{
		return eol;
	}

	public void setEol(boolean eol)
	{
		this.eol = eol;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public String getAdListWidth()
	{
		return adListWidth;
	}

	public void setAdListWidth(String adListWidth)
	{
		this.adListWidth = adListWidth;
	}

	public String getAdListHeight()
	{
		return adListHeight;
	}

	public void setAdListHeight(String adListHeight)
	{
		this.adListHeight = adListHeight;
	}

	public String getAdListPollTime()
	{
		return adListPollTime;
	}

	public void setAdListPollTime(String adListPollTime)
	{
		this.adListPollTime = adListPollTime;
	}

	public String getAdListParameters()
	{
		return adListParameters;
	}

	public void setAdListParameters(String adListParameters)
	{
		this.adListParameters = adListParameters;
	}

	public String getAdListSiteId()
	{
		return adListSiteId;
	}

	public void setAdListSiteId(String adListSiteId)
	{
		this.adListSiteId = adListSiteId;
	}

	public String getAdListPartnerId()
	{
		return adListPartnerId;
	}

	public void setAdListPartnerId(String adListPartnerId)
	{
		this.adListPartnerId = adListPartnerId;
	}
}
