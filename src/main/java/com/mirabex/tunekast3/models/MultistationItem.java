/*
 * Holds one station entry in a multi-station list: id, display name, address, city, genre, an icon
 * with its hash, a next-screen URL, a free-text field and two flags. MultistationMaster searches
 * these entries by station id, city and genre, comparing each case-insensitively. Entries flagged
 * as podcast carry their own second and third lines and next-screen URL.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class MultistationItem implements Serializable
{
	/**
	 * Matched case-insensitively by MultistationMaster.getStationByStationId; a null id never
	 * matches.
	 */
	private String stationId;
	private String displayStationName;
	private String address;
	/**
	 * City and genre feed the distinct lists in MultistationMaster, which leave out null and empty
	 * values.
	 */
	private String city;
	private String genre;
	private String icon;
	private String iconMd5;
	private String nxtSrnUrl;
	/**
	 * Defaults to false; the podcast line and URL fields below are independent of it and are never
	 * cleared by this class.
	 */
	private boolean podcast;
	private String podcastLine2;
	private String podcastLine3;
	private String podcastNextScreenUrl;
	private String text1;
	private boolean divider;

	public String getStationId()
	{
		return stationId;
	}

	public void setStationId(String stationId)
	{
		this.stationId = stationId;
	}

	public String getDisplayStationName()
	{
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName)
	{
		this.displayStationName = displayStationName;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getGenre()
	{
		return genre;
	}

	public void setGenre(String genre)
	{
		this.genre = genre;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public String getIconMd5()
	{
		return iconMd5;
	}

	public void setIconMd5(String iconMd5)
	{
		this.iconMd5 = iconMd5;
	}

	public String getNxtSrnUrl()
	{
		return nxtSrnUrl;
	}

	public void setNxtSrnUrl(String nxtSrnUrl)
	{
		this.nxtSrnUrl = nxtSrnUrl;
	}

	public boolean isPodcast()
	{
		return podcast;
	}

	public void setPodcast(boolean podcast)
	{
		this.podcast = podcast;
	}

	/**
	 * The podcast getters carry an underscore prefix that the matching setters lack.
	 */
	public String get_podcastLine2()
	{
		return podcastLine2;
	}

	public void setPodcastLine2(String podcastLine2)
	{
		this.podcastLine2 = podcastLine2;
	}

	public String get_podcastLine3()
	{
		return podcastLine3;
	}

	public void setPodcastLine3(String podcastLine3)
	{
		this.podcastLine3 = podcastLine3;
	}

	public String get_podcastNextScreenUrl()
	{
		return podcastNextScreenUrl;
	}

	public void setPodcastNextScreenUrl(String podcastNextScreenUrl)
	{
		this.podcastNextScreenUrl = podcastNextScreenUrl;
	}

	public String getText1()
	{
		return text1;
	}

	public void setText1(String text1)
	{
		this.text1 = text1;
	}

	public boolean isDivider()
	{
		return divider;
	}

	public void setDivider(boolean divider)
	{
		this.divider = divider;
	}
}
