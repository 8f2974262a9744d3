package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The stations offered by the station selection screen (a genre's or a city's stations).
 */
public class SelectMultistationParameters implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<MultistationItem> items = new ArrayList<MultistationItem>();

	public void setItems(List<MultistationItem> items)
	{
		this.items = items == null ? new ArrayList<MultistationItem>() : new ArrayList<MultistationItem>(items);
	}

	public ArrayList<MultistationItem> getItems()
	{
		return items;
	}
}
