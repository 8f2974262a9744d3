/*
 * Holds a station list plus page metadata and answers lookups over it: by station id, by
 * last-played id, and by city or genre, along with sorted distinct city and genre lists. Each
 * lookup scans the list linearly on every call and compares case-insensitively.
 * lastPlayedStationId is only a stored string, so the station it names is looked up again on each
 * request.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MultistationMaster implements Serializable
{
	private ArrayList<MultistationItem> stations = new ArrayList<MultistationItem>();
	private String[] tabs;
	private String listMd5;
	private String lastPlayedStationId;
	private long lastUpdateTime;
	private String pageName;
	private String pageTitle;

	/**
	 * Returns the first match in list order; a null argument matches nothing, because
	 * equalsIgnoreCase(null) is false.
	 */
	public MultistationItem getStationByStationId(String stationId)
	{
		for (MultistationItem item : stations)
		{
			if (item.getStationId() != null && item.getStationId().equalsIgnoreCase(stationId))
			{
				return item;
			}
		}
		return null;
	}

	public MultistationItem getLastSelectedMultistationItem()
	{
		// Null when no id was recorded or when the recorded id is no longer in the list.
		return lastPlayedStationId == null ? null : getStationByStationId(lastPlayedStationId);
	}

	public List<String> getCites()
	{
		// CASE_INSENSITIVE_ORDER both sorts and removes duplicates, keeping the first spelling
		// seen; e.g. "Boston", "boston", "Austin" yield ["Austin", "Boston"].
		TreeSet<String> cities = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (MultistationItem item : stations)
		{
			if (item.getCity() != null && item.getCity().length() > 0)
			{
				cities.add(item.getCity());
			}
		}
		// Returns a new list, so callers can change it without touching the stations.
		return new ArrayList<String>(cities);
	}

	public List<String> getGenres()
	{
		TreeSet<String> genres = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (MultistationItem item : stations)
		{
			if (item.getGenre() != null && item.getGenre().length() > 0)
			{
				genres.add(item.getGenre());
			}
		}
		return new ArrayList<String>(genres);
	}

	/**
	 * Always returns a new list, empty when nothing matches; a null city matches nothing.
	 */
	public ArrayList<MultistationItem> getStationsByCity(String city)
	{
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem item : stations)
		{
			if (item.getCity() != null && item.getCity().equalsIgnoreCase(city))
			{
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Same matching rules as getStationsByCity, applied to genre.
	 */
	public ArrayList<MultistationItem> getStationsByGenre(String genre)
	{
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem item : stations)
		{
			if (item.getGenre() != null && item.getGenre().equalsIgnoreCase(genre))
			{
				result.add(item);
			}
		}
		return result;
	}

	public ArrayList<MultistationItem> getStations()
	{
		return stations;
	}

	public void setStations(ArrayList<MultistationItem> stations)
	{
		this.stations = stations;
	}

	public String[] getTabs()
	{
		return tabs;
	}

	public void setTabs(String[] tabs)
	{
		this.tabs = tabs;
	}

	public String getListMd5()
	{
		return listMd5;
	}

	public void setListMd5(String listMd5)
	{
		this.listMd5 = listMd5;
	}

	public String getLastPlayedStationId()
	{
		return lastPlayedStationId;
	}

	public void setLastPlayedStationId(String lastPlayedStationId)
	{
		this.lastPlayedStationId = lastPlayedStationId;
	}

	public long getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime)
	{
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public String getPageTitle()
	{
		return pageTitle;
	}

	public void setPageTitle(String pageTitle)
	{
		this.pageTitle = pageTitle;
	}
}
