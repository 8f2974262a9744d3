/*
 * A serializable holder of seven text properties for one cell, each with a plain getter and
 * setter; nothing is checked, so any of them may be null.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class CommonCellItem implements Serializable
{
	/**
	 * ModelParser can fill this bean through its setters: a JSON key cellTitle reaches
	 * setCellTitle, and a number given for any of these keys is stored as its text, so 5 becomes
	 * "5".
	 */
	private String cellTitle;
	private String cellSubtitle;
	private String cellText;
	private String cellImg;
	private String cellImgMd5;
	private String cellAtnUrl;
	private String cellAtnDest;

	public String getCellTitle()
	{
		return cellTitle;
	}

	public void setCellTitle(String cellTitle)
	{
		this.cellTitle = cellTitle;
	}

	public String getCellSubtitle()
	{
		return cellSubtitle;
	}

	public void setCellSubtitle(String cellSubtitle)
	{
		this.cellSubtitle = cellSubtitle;
	}

	public String getCellText()
	{
		return cellText;
	}

	public void setCellText(String cellText)
	{
		this.cellText = cellText;
	}

	public String getCellImg()
	{
		return cellImg;
	}

	public void setCellImg(String cellImg)
	{
		this.cellImg = cellImg;
	}

	public String getCellImgMd5()
	{
		return cellImgMd5;
	}

	public void setCellImgMd5(String cellImgMd5)
	{
		this.cellImgMd5 = cellImgMd5;
	}

	public String getCellAtnUrl()
	{
		return cellAtnUrl;
	}

	public void setCellAtnUrl(String cellAtnUrl)
	{
		this.cellAtnUrl = cellAtnUrl;
	}

	public String getCellAtnDest()
	{
		return cellAtnDest;
	}

	public void setCellAtnDest(String cellAtnDest)
	{
		this.cellAtnDest = cellAtnDest;
	}
}
