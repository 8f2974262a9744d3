package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class AdInterstitialData implements Serializable
{
	private String adLibType;
	private String siteId;
	private String partnerId;
	private String parameters;
	private boolean loadComplete;

	public String getAdLibType()
	{
		return adLibType;
	}

	public void setAdLibType(String adLibType)
	{
		this.adLibType = adLibType;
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

	public String getParameters()
	{
		return parameters;
	}

	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}

	public boolean isLoadComplete()
	{
		return loadComplete;
	}

	public void setLoadComplete(boolean loadComplete)
	{
		this.loadComplete = loadComplete;
	}
}
