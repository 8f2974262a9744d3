/*
 * Represents one row of the now-playing list and exposes it through the displayable-item interface
 * declared in CurrentMasterFactory. The interface methods map onto stored fields: line2 becomes
 * the title, line3 the description, and the cell image and action fields pass through unchanged.
 * line1 and id are reachable only through the plain getters.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import java.io.Serializable;

public class CurrentMasterItem implements CurrentMasterFactory.CurrentPlayingDisplayableItem, Serializable
{
	private String id;
	private String line1;
	private String line2;
	private String line3;
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellAtnType;
	private String cellAtnUrl;
	private boolean breakingNews;

	/**
	 * The title comes from the second line, not the first.
	 */
	@Override
	public String playDisplayableGetTitle()
	{
		return line2;
	}

	/**
	 * The description comes from the third line.
	 */
	@Override
	public String playDisplayableGetDescription()
	{
		return line3;
	}

	@Override
	public String playDisplayableGetCellImageUrl()
	{
		return cellImageUrl;
	}

	@Override
	public String playDisplayableGetCellImageMd5()
	{
		return cellImageMd5;
	}

	/**
	 * These Atm interface methods return the same values as getCellAtnType and getCellAtnUrl.
	 */
	@Override
	public String playDisplayableGetCellAtmType()
	{
		return cellAtnType;
	}

	@Override
	public String playDisplayableGetCellAtmUrl()
	{
		return cellAtnUrl;
	}

	/**
	 * Same value as isBreakingNews; false until setBreakingNews is called.
	 */
	@Override
	public boolean playDisplayableIsBreakingNews()
	{
		return breakingNews;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLine1()
	{
		return line1;
	}

	public void setLine1(String line1)
	{
		this.line1 = line1;
	}

	public String getLine2()
	{
		return line2;
	}

	public void setLine2(String line2)
	{
		this.line2 = line2;
	}

	public String getLine3()
	{
		return line3;
	}

	public void setLine3(String line3)
	{
		this.line3 = line3;
	}

	public String getCellImageUrl()
	{
		return cellImageUrl;
	}

	public void setCellImageUrl(String cellImageUrl)
	{
		this.cellImageUrl = cellImageUrl;
	}

	public String getCellImageMd5()
	{
		return cellImageMd5;
	}

	public void setCellImageMd5(String cellImageMd5)
	{
		this.cellImageMd5 = cellImageMd5;
	}

	public String getCellAtnType()
	{
		return cellAtnType;
	}

	public void setCellAtnType(String cellAtnType)
	{
		this.cellAtnType = cellAtnType;
	}

	public String getCellAtnUrl()
	{
		return cellAtnUrl;
	}

	public void setCellAtnUrl(String cellAtnUrl)
	{
		this.cellAtnUrl = cellAtnUrl;
	}

	public boolean isBreakingNews()
	{
		return breakingNews;
	}

	public void setBreakingNews(boolean breakingNews)
	{
		this.breakingNews = breakingNews;
	}
}
