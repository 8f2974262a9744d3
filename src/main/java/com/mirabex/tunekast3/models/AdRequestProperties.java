/*
 * Serializable settings for one ad request: size, poll time, site, partner, parameters and tag
 * name. The three numbers can also be set from text.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class AdRequestProperties implements Serializable
{
	private int width;
	private int height;
	private int pollTime;
	private String siteId;
	private String partnerId;
	private String adParameters;
	private String tagName;

	public void setWidthFromString(String width)
	{
		this.width = toInt(width);
	}

	public void setHeightFromString(String height)
	{
		this.height = toInt(height);
	}

	public void setPollTimeFromString(String pollTime)
	{
		this.pollTime = toInt(pollTime);
	}

	private static int toInt(String value)
	{
		if (value == null)
		{
			return 0;
		}
		try
		{
			// Trims, parses as a decimal and truncates toward zero: " 320.7 " gives 320, "-2.5"
			// gives -2, and null or "abc" gives 0. "1e10" saturates to Integer.MAX_VALUE under
			// Java's double-to-int cast.
			return (int) Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getPollTime()
	{
		return pollTime;
	}

	public void setPollTime(int pollTime)
	{
		this.pollTime = pollTime;
	}

	public String getSiteId()
	{
		return siteId;
	}

	public void setSiteId(String siteId)
	{
		this.siteId = siteId;
	}

	public String getPartnerId()
	{
		return partnerId;
	}

	public void setPartnerId(String partnerId)
	{
		this.partnerId = partnerId;
	}

	public String getAdParameters()
	{
		return adParameters;
	}

	public void setAdParameters(String adParameters)
	{
		this.adParameters = adParameters;
	}

	public String getTagName()
	{
		return tagName;
	}

	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}
}
