package com.mirabex.tunekast3.models;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class NavigationControlTest
{
	private static MenuItem item(String name, String appRefName)
	{
		MenuItem item = new MenuItem();
		item.setName(name);
		item.setAppRefName(appRefName);
		return item;
	}

	@Test
	public void countsMenuItemsWithAndWithoutTheAdItem()
	{
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		items.add(item("Podcasts", "podcastshows"));
		items.add(item("AD", null));
		items.add(item("Weather", "weather"));
		NavigationControl control = new NavigationControl();
		control.setMenuItems(items);

		assertEquals(3, control.getSize());
		assertEquals(2, control.getSizeWithoutAd());
		assertEquals("Weather", control.getMenuItemsWithoutAd().get(1).getName());
	}

	@Test
	public void findsAnItemByNameOrAppRefNameIgnoringCase()
	{
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem podcasts = item("Shows", "podcastShows");
		MenuItem weather = item("Weather", null);
		items.add(podcasts);
		items.add(weather);
		NavigationControl control = new NavigationControl();
		control.setMenuItems(items);

		assertSame(podcasts, control.findByNameOrAppRefName("podcastshows"));
		assertSame(weather, control.findByNameOrAppRefName("weather"));
		assertNull(control.findByNameOrAppRefName("traffic"));
	}
}
