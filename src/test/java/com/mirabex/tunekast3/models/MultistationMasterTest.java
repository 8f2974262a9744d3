/*
 * Checks the views MultistationMaster derives from its station list: distinct city and genre names
 * in alphabetical order, filtering by city or genre without regard to case, and the last selected
 * station found from the last played id. It also checks that Java serialization keeps that
 * selection and the tabs.
 */
package com.mirabex.tunekast3.models;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class MultistationMasterTest
{
	private static MultistationItem station(String id, String city, String genre)
	{
		MultistationItem item = new MultistationItem();
		item.setStationId(id);
		item.setCity(city);
		item.setGenre(genre);
		return item;
	}

	/**
	 * Fixture with two cities that differ only in case, "Phoenix" and "phoenix", and two Jazz
	 * stations, ids "2" and "3".
	 */
	private static MultistationMaster master()
	{
		MultistationMaster master = new MultistationMaster();
		master.getStations().add(station("1", "Phoenix", "Rock"));
		master.getStations().add(station("2", "Austin", "Jazz"));
		master.getStations().add(station("3", "phoenix", "Jazz"));
		return master;
	}

	@Test
	public void citiesAndGenresAreListedOnceAndFilterTheStations()
	{
		MultistationMaster master = master();

		// The two Phoenix spellings collapse into one entry, spelled "Phoenix" here, and the names
		// come out sorted.
		assertEquals(Arrays.asList("Austin", "Phoenix"), master.getCites());
		assertEquals(Arrays.asList("Jazz", "Rock"), master.getGenres());
		// "PHOENIX" matches stations 1 and 3, so the city comparison ignores case.
		assertEquals(2, master.getStationsByCity("PHOENIX").size());
		// "jazz" matches stations 2 and 3, and station 2 comes first in the list.
		assertEquals("2", master.getStationsByGenre("jazz").get(0).getStationId());
	}

	@Test
	public void lastSelectedStationFollowsTheLastPlayedId()
	{
		MultistationMaster master = master();
		// No last played id has been set, so there is no selected station yet.
		assertNull(master.getLastSelectedMultistationItem());

		master.setLastPlayedStationId("3");
		assertSame(master.getStationByStationId("3"), master.getLastSelectedMultistationItem());
	}

	@Test
	public void storedMasterIsReadBack() throws Exception
	{
		MultistationMaster master = master();
		master.setLastPlayedStationId("2");
		master.setTabs(new String[] {"stations", "cities"});

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(master);
		MultistationMaster read = (MultistationMaster) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();

		// The copy finds station "2", in Austin, again from the stored last played id.
		assertEquals("Austin", read.getLastSelectedMultistationItem().getCity());
		assertEquals(2, read.getTabs().length);
	}
}
