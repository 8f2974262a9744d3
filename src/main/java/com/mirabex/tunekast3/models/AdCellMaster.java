/*
 * Serializable, ordered list of ad cell sizes.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdCellMaster implements Serializable
{
	private List<AdCellItem> items = new ArrayList<AdCellItem>();

	public AdCellItem getItem(int index)
	{
		// An index outside the list, such as 2 for a two-item list or -1, gives null instead of
		// throwing.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public List<AdCellItem> getItems()
	{
		return items;
	}

	public void setItems(List<AdCellItem> items)
	{
		this.items = items;
	}
}
