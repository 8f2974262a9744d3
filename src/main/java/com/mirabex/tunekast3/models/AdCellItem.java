/*
 * Serializable width and height of one ad cell, with no checks on either number.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class AdCellItem implements Serializable
{
	private int width;
	private int height;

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
}
