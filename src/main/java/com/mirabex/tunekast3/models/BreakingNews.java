/*
 * Groups breaking-news items with an integer interval, which is only stored here and defaults to
 * 0.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BreakingNews implements Serializable
{
	private int interval;
	/**
	 * Starts empty; addItem appends to whatever list setItems last installed, so after setItems it
	 * writes into the caller's list.
	 */
	private List<BreakingNewsItem> items = new ArrayList<BreakingNewsItem>();

	public void addItem(BreakingNewsItem item)
	{
		items.add(item);
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public List<BreakingNewsItem> getItems()
	{
		return items;
	}

	public void setItems(List<BreakingNewsItem> items)
	{
		this.items = items;
	}
}
