/*
 * A serializable holder of three text lines, a cover art value and a next-screen URL, each a
 * String with a plain getter and setter and no checks.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class PlaylistItem implements Serializable
{
	private String line1;
	private String line2;
	private String line3;
	private String coverArt;
	/**
	 * Under ModelParser a JSON null for nextScreenUrl is skipped, so the field stays null, as the
	 * constructor leaves it.
	 */
	private String nextScreenUrl;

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

	public String getCoverArt()
	{
		return coverArt;
	}

	public void setCoverArt(String coverArt)
	{
		this.coverArt = coverArt;
	}

	public String getNextScreenUrl()
	{
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl)
	{
		this.nextScreenUrl = nextScreenUrl;
	}
}
