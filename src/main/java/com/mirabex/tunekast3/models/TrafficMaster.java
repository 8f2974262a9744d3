/*
 * Holds traffic items and finds one by id.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrafficMaster implements Serializable
{
	private List<TrafficItem> items = new ArrayList<TrafficItem>();

	public TrafficItem getTrafficItem(String id)
	{
		for (TrafficItem item : items)
		{
			// Skips items with a null id, so a null query finds nothing; with duplicate ids, the
			// first in list order wins.
			if (item.getId() != null && item.getId().equals(id))
			{
				return item;
			}
		}
		return null;
	}

	public List<TrafficItem> getItems()
	{
		return items;
	}

	public void setItems(List<TrafficItem> items)
	{
		this.items = items;
	}
}
