package com.mirabex.tunekast3.models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AdRequestPropertiesTest
{
	@Test
	public void sizesAndPollTimeAreReadFromText()
	{
		AdRequestProperties properties = new AdRequestProperties();
		properties.setWidthFromString(" 320 ");
		properties.setHeightFromString("50.0");
		properties.setPollTimeFromString("30");

		assertEquals(320, properties.getWidth());
		assertEquals(50, properties.getHeight());
		assertEquals(30, properties.getPollTime());
	}

	@Test
	public void missingOrBadTextGivesZero()
	{
		AdRequestProperties properties = new AdRequestProperties();
		properties.setWidthFromString("wide");
		properties.setHeightFromString(null);
		properties.setPollTimeFromString("");

		assertEquals(0, properties.getWidth());
		assertEquals(0, properties.getHeight());
		assertEquals(0, properties.getPollTime());
	}
}
