/*
 * Describes one navigation entry: display and reference names, view type and screen, next-screen
 * URL and title, image URLs with a hash, a position string and an analytics event.
 * NavigationControl uses isAd to split out ad entries, and findByNameOrAppRefName matches on name
 * or appRefName.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class MenuItem implements Serializable
{
	/**
	 * Starts as an event with a null name and is replaced only by setEventName with a new event,
	 * so getEventName never returns null.
	 */
	private AnalyticsEvent eventName = new AnalyticsEvent();

	private String name;
	private String appRefName;
	private String viewType;
	private String viewScreen;
	private String nextScreenUrl;
	private String nextScreenTitle;
	private String srcUrl;
	private String enableUrl;
	private String enableMd5;
	private String baseMenuPosition;

	/**
	 * Case-insensitive match on name only; a null name gives false, and appRefName is not checked.
	 */
	public boolean isAd()
	{
		return "ad".equalsIgnoreCase(name);
	}

	public AnalyticsEvent getEventName()
	{
		return eventName;
	}

	/**
	 * Wraps the string in a new AnalyticsEvent, so passing null or "" still leaves a non-null
	 * event whose supported() reports false.
	 */
	public void setEventName(String eventName)
	{
		this.eventName = new AnalyticsEvent(eventName);
	}

	/**
	 * Includes only four fields; null values print as "null".
	 */
	public String toSimpleString()
	{
		return "name: " + name + ", appRefName: " + appRefName + ", viewType: " + viewType + ", nextScreenUrl: " + nextScreenUrl;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppRefName()
	{
		return appRefName;
	}

	public void setAppRefName(String appRefName)
	{
		this.appRefName = appRefName;
	}

	public String getViewType()
	{
		return viewType;
	}

	public void setViewType(String viewType)
	{
		this.viewType = viewType;
	}

	public String getViewScreen()
	{
		return viewScreen;
	}

	public void setViewScreen(String viewScreen)
	{
		this.viewScreen = viewScreen;
	}

	public String getNextScreenUrl()
	{
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl)
	{
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getNextScreenTitle()
	{
		return nextScreenTitle;
	}

	public void setNextScreenTitle(String nextScreenTitle)
	{
		this.nextScreenTitle = nextScreenTitle;
	}

	public String getSrcUrl()
	{
		return srcUrl;
	}

	public void setSrcUrl(String srcUrl)
	{
		this.srcUrl = srcUrl;
	}

	public String getEnableUrl()
	{
		return enableUrl;
	}

	public void setEnableUrl(String enableUrl)
	{
		this.enableUrl = enableUrl;
	}

	public String getEnableMd5()
	{
		return enableMd5;
	}

	public void setEnableMd5(String enableMd5)
	{
		this.enableMd5 = enableMd5;
	}

	public String getBaseMenuPosition()
	{
		return baseMenuPosition;
	}

	public void setBaseMenuPosition(String baseMenuPosition)
	{
		this.baseMenuPosition = baseMenuPosition;
	}
}
