/*
 * Holds the items of one page with their hash and the page name, plus two groups of ad settings.
 * The display ad group has size, poll, parameters and site and partner ids. The video ad group has
 * library type, site and partner ids and parameters. Each member is a plain field with a getter
 * and setter, and the item list is stored by reference, not copied.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageMaster implements Serializable
{
	private List<PageMasterItem> pageMasterItems = new ArrayList<PageMasterItem>();
	/**
	 * Starts as an empty string, so reading it before any set returns "", not null.
	 */
	private String itemsMd5 = "";
	private String pageName;
	/**
	 * Width and height are strings here, with no parsing in this class.
	 */
	private String adWidth;
	private String adHeight;
	/**
	 * Plain int defaulting to 0; no unit or range is enforced in this class.
	 */
	private int adPoll;
	private String adParamaters;
	private String adSiteId;
	private String adPartnerId;
	/**
	 * The video ad group has a library type, which the display ad group in this class lacks.
	 */
	private String adVideoLibType;
	private String adVideoSiteId;
	private String adVideoPartnerId;
	private String adVideoParameters;

	public List<PageMasterItem> getPageMasterItems()
	{
		return pageMasterItems;
	}

	public void setPageMasterItems(List<PageMasterItem> pageMasterItems)
	{
		this.pageMasterItems = pageMasterItems;
	}

	public String getItemsMd5()
	{
		return itemsMd5;
	}

	public void setItemsMd5(String itemsMd5)
	{
		this.itemsMd5 = itemsMd5;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public String getAdWidth()
	{
		return adWidth;
	}

	public void setAdWidth(String adWidth)
	{
		this.adWidth = adWidth;
	}

	public String getAdHeight()
	{
		return adHeight;
	}

	public void setAdHeight(String adHeight)
	{
		this.adHeight = adHeight;
	}

	public int getAdPoll()
	{
		return adPoll;
	}

	public void setAdPoll(int adPoll)
	{
		this.adPoll = adPoll;
	}

	public String getAdParamaters()
	{
		return adParamaters;
	}

	public void setAdParamaters(String adParamaters)
	{
		this.adParamaters = adParamaters;
	}

	public String getAdSiteId()
	{
		return adSiteId;
	}

	public void setAdSiteId(String adSiteId)
	{
		this.adSiteId = adSiteId;
	}

	public String getAdPartnerId()
	{
		return adPartnerId;
	}

	public void setAdPartnerId(String adPartnerId)
	{
		this.adPartnerId = adPartnerId;
	}

	public String getAdVideoLibType()
	{
		return adVideoLibType;
	}

	public void setAdVideoLibType(String adVideoLibType)
	{
		this.adVideoLibType = adVideoLibType;
	}

	public String getAdVideoSiteId()
	{
		return adVideoSiteId;
	}

	public void setAdVideoSiteId(String adVideoSiteId)
	{
		this.adVideoSiteId = adVideoSiteId;
	}

	public String getAdVideoPartnerId()
	{
		return adVideoPartnerId;
	}

	public void setAdVideoPartnerId(String adVideoPartnerId)
	{
		this.adVideoPartnerId = adVideoPartnerId;
	}

	public String getAdVideoParameters()
	{
		return adVideoParameters;
	}

	public void setAdVideoParameters(String adVideoParameters)
	{
		this.adVideoParameters = adVideoParameters;
	}
}
