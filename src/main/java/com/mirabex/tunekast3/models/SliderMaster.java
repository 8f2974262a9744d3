/*
 * Holds the ordered list of SliderMasterItem cells.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SliderMaster implements Serializable
{
	private List<SliderMasterItem> sliderMasterItems = new ArrayList<SliderMasterItem>();

	public SliderMasterItem getSliderMasterItem(int index)
	{
		// Returns null instead of throwing for a bad index: with 3 items, indexes 0 to 2 return
		// items, while -1 or 3 return null.
		return index >= 0 && index < sliderMasterItems.size() ? sliderMasterItems.get(index) : null;
	}

	public List<SliderMasterItem> getSliderMasterItems()
	{
		return sliderMasterItems;
	}

	public void setSliderMasterItems(List<SliderMasterItem> sliderMasterItems)
	{
		this.sliderMasterItems = sliderMasterItems;
	}
}
