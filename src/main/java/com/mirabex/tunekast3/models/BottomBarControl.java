/*
 * Holds the list of menu items for a bottom bar; the setter stores the given list reference as is,
 * without copying it.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

public class BottomBarControl implements Serializable
{
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

	public ArrayList<MenuItem> getMenuItems()
	{
		return menuItems;
	}

	public void setMenuItems(ArrayList<MenuItem> menuItems)
	{
		this.menuItems = menuItems;
	}
}
