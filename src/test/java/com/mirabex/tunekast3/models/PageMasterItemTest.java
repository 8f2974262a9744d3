package com.mirabex.tunekast3.models;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PageMasterItemTest
{
	@Test
	public void layoutStyleGivesTheColumnsOfEachLine()
	{
		PageMasterItem item = new PageMasterItem();
		item.setLayoutStyle("1, 2,3");
		assertArrayEquals(new Integer[] {1, 2, 3}, item.getParsedLayoutStyle());

		item.setLayoutStyle(null);
		assertEquals(0, item.getParsedLayoutStyle().length);
	}

	@Test
	public void layoutAlignByNameOrNumber()
	{
		PageMasterItem item = new PageMasterItem();
		item.setLayoutAlign("Center");
		assertEquals(2, item.getParsedLayoutAlign());
		item.setLayoutAlign("3");
		assertEquals(3, item.getParsedLayoutAlign());
		item.setLayoutAlign(null);
		assertEquals(0, item.getParsedLayoutAlign());
	}
}
