package com.mirabex.tunekast3.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ButtonDrawableDataTest
{
	@Test
	public void savedButtonIsParsedBack()
	{
		ButtonDrawableData data = new ButtonDrawableData();
		data.setEnabled(new ButtonDrawableData.Data("WeatherButtonEnabled", "http://127.0.0.1/w.png", "abc", "/files/w.png"));
		String saved = new ButtonDrawableData.Serelizer().serialize(data, null).toString();

		ButtonDrawableData read = new ButtonDrawableData.Parser().parse(saved);

		assertEquals("/files/w.png", read.getEnabled().getFilePath());
		assertEquals("abc", read.getEnabled().getMd5());
		assertNull(read.getPressed());
		assertTrue(read.hasFile());
	}

	@Test
	public void noFileOrNoTextGivesNothingToShow()
	{
		ButtonDrawableData data = new ButtonDrawableData();
		data.setEnabled(new ButtonDrawableData.Data("TrafficButtonEnabled", "http://127.0.0.1/t.png", "", ""));
		assertFalse(data.hasFile());
		assertNull(new ButtonDrawableData.Parser().parse(""));
		assertNull(new ButtonDrawableData.Parser().parse("not json"));
	}
}
