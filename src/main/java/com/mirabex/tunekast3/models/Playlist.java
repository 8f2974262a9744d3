/*
 * Represents one page of playlist cells along with its title, URL, station and page names, an
 * analytics event and ad-list settings. Cells holds the cell list with its paging state
 * (nextItemsUrl and eol), and addCells appends another Playlist's cells to it. AdListProperties
 * keeps the ad settings as raw strings and converts them into an AdRequestProperties only when
 * asked.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Playlist implements Serializable
{
	/**
	 * Non-null from the start. setAnalyticsEvent wraps the given string in a new AnalyticsEvent
	 * rather than changing this one.
	 */
	private AnalyticsEvent analyticsEvent = new AnalyticsEvent();

	private String title;
	private String url;
	private String stationName;
	private String pageName;
	/**
	 * Both nested holders start as empty objects, so their getters return non-null until a setter
	 * is passed null.
	 */
	private Cells cells = new Cells();
	private AdListProperties adListProperties = new AdListProperties();

	/**
	 * Delegates to cells, so this throws NullPointerException after setCells(null).
	 */
	public List<PlaylistCell> getPlaylistCells()
	{
		return cells.getPlaylistCells();
	}

	/**
	 * Appends other's cells after the existing ones, in order, with no duplicate check. The cell
	 * objects are shared, not copied. Only the cells move: this list's nextItemsUrl and eol stay
	 * as they were, so paging state must be updated separately.
	 */
	public void addCells(Playlist other)
	{
		cells.getPlaylistCells().addAll(other.getPlaylistCells());
	}

	public AnalyticsEvent getAnalyticsEvent()
	{
		return analyticsEvent;
	}

	public void setAnalyticsEvent(String analyticsEvent)
	{
		this.analyticsEvent = new AnalyticsEvent(analyticsEvent);
	}

	public static class Cells implements Serializable
	{
		private List<PlaylistCell> playlistCells = new ArrayList<PlaylistCell>();
		private String nextItemsUrl;
		private boolean eol;

		/**
		 * Returns the same flag as isEol.
		 */
		public boolean getEol()
		{
			return eol;
		}

		public List<PlaylistCell> getPlaylistCells()
		{
			return playlistCells;
		}

		public void setPlaylistCells(List<PlaylistCell> playlistCells)
		{
			this.playlistCells = playlistCells;
		}

		public String getNextItemsUrl()
		{
			return nextItemsUrl;
		}

		public void setNextItemsUrl(String nextItemsUrl)
		{
			this.nextItemsUrl = nextItemsUrl;
		}

		public boolean isEol()
		{
			return eol;
		}

		public void setEol(boolean eol)
		{
			this.eol = eol;
		}
	}

	public static class AdListProperties implements Serializable
	{
		private String adListWidth;
		private String adListHeight;
		private String adListPollTime;
		private String adListParameters;
		private String adListSiteId;
		private String adListPartnerId;

		/**
		 * Overwrites all six strings by reference from other, which must not be null.
		 */
		public void copyFrom(AdListProperties other)
		{
			adListWidth = other.adListWidth;
			adListHeight = other.adListHeight;
			adListPollTime = other.adListPollTime;
			adListParameters = other.adListParameters;
			adListSiteId = other.adListSiteId;
			adListPartnerId = other.adListPartnerId;
		}

		/**
		 * Builds a new object on each call. Width, height and poll time go through the FromString
		 * setters, which decide how null or malformed text is handled; the remaining three strings
		 * pass through unchanged.
		 */
		public AdRequestProperties toAdRequestProperties()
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

		public void setAdListWidth(String adListWidth)
		{
			this.adListWidth = adListWidth;
		}

		public void setAdListHeight(String adListHeight)
		{
			this.adListHeight = adListHeight;
		}

		public void setAdListPollTime(String adListPollTime)
		{
			this.adListPollTime = adListPollTime;
		}

		public void setAdListParameters(String adListParameters)
		{
			this.adListParameters = adListParameters;
		}

		public void setAdListSiteId(String adListSiteId)
		{
			this.adListSiteId = adListSiteId;
		}

		public void setAdListPartnerId(String adListPartnerId)
		{
			this.adListPartnerId = adListPartnerId;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStationName()
	{
		return stationName;
	}

	public void setStationName(String stationName)
	{
		this.stationName = stationName;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public Cells getCells()
	{
		return cells;
	}

	public void setCells(Cells cells)
	{
		this.cells = cells;
	}

	public AdListProperties getAdListProperties()
	{
		return adListProperties;
	}

	public void setAdListProperties(AdListProperties adListProperties)
	{
		this.adListProperties = adListProperties;
	}
}
