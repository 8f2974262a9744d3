/*
 * Keeps the full menu list and a derived list without ad entries, which only setMenuItems
 * rebuilds; adding to the returned full list directly leaves the ad-free list out of step.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

public class NavigationControl implements Serializable
{
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	private ArrayList<MenuItem> menuItemsWithoutAd = new ArrayList<MenuItem>();

	public ArrayList<MenuItem> getMenuItems()
	{
		return menuItems;
	}

	public void setMenuItems(ArrayList<MenuItem> menuItems)
	{
		this.menuItems = menuItems;
		// A fresh list is built on each call, so a list returned earlier by getMenuItemsWithoutAd
		// keeps its old contents.
		menuItemsWithoutAd = new ArrayList<MenuItem>();
		for (MenuItem item : menuItems)
		{
			if (!item.isAd())
			{
				menuItemsWithoutAd.add(item);
			}
		}
	}

	public ArrayList<MenuItem> getMenuItemsWithoutAd()
	{
		return menuItemsWithoutAd;
	}

	public int getSize()
	{
		return menuItems.size();
	}

	public int getSizeWithoutAd()
	{
		return menuItemsWithoutAd.size();
	}

	public MenuItem findByNameOrAppRefName(String name)
	{
		for (MenuItem item : menuItems)
		{
			// name must be non-null; matches name or appRefName ignoring case and returns the
			// first hit in list order, ad entries included.
			if (name.equalsIgnoreCase(item.getName()) || name.equalsIgnoreCase(item.getAppRefName()))
			{
				return item;
			}
		}
		return null;
	}
}
