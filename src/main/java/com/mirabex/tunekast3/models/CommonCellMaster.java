/*
 * Holds a list of common cell items; getItem returns null for any index outside 0 to size minus 1
 * instead of throwing.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommonCellMaster implements Serializable
{
	private List<CommonCellItem> items = new ArrayList<CommonCellItem>();

	public CommonCellItem getItem(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public List<CommonCellItem> getItems()
	{
		return items;
	}

	public void setItems(List<CommonCellItem> items)
	{
		this.items = items;
	}
}
