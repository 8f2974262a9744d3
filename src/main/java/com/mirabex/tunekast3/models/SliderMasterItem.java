/*
 * Holds one slider cell's strings and exposes them twice, through plain getters and setters and
 * through the CurrentMasterFactory.CurrentPlayingDisplayableItem methods, which read the same
 * fields, so one setter call changes both views at once.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import java.io.Serializable;

public class SliderMasterItem implements CurrentMasterFactory.CurrentPlayingDisplayableItem, Serializable
{
	/**
	 * Null until set; getId then returns null too.
	 */
	private String sliderCellId;
	private String line1;
	private String line2;
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellAtnType;
	private String cellAtnUrl;

	/**
	 * Same value as getSliderCellId.
	 */
	@Override
	public String getId()
	{
		return sliderCellId;
	}

	/**
	 * The title is line1, and the description below is line2.
	 */
	@Override
	public String playDisplayableGetTitle()
	{
		return line1;
	}

	@Override
	public String playDisplayableGetDescription()
	{
		return line2;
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
	 * Returns cellAtnType: the interface method spells Atm where the field spells Atn, and
	 * playDisplayableGetCellAtmUrl likewise returns cellAtnUrl.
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
	 * Always false: no field here can mark a slider cell as breaking news.
	 */
	@Override
	public boolean playDisplayableIsBreakingNews()
	{
		return false;
	}

	public String getSliderCellId()
	{
		return sliderCellId;
	}

	public void setSliderCellId(String sliderCellId)
	{
		this.sliderCellId = sliderCellId;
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
}
