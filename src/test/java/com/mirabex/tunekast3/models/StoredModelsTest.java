/*
 * Checks that a StationProfile and a NavigationControl come back from Java serialization with
 * their ad sync settings, stream URLs and menu items. readBack writes a model into an in-memory
 * byte array and reads a new object out of it, so the assertions see only what serialization kept.
 */
package com.mirabex.tunekast3.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoredModelsTest
{
	@Test
	public void storedStationProfileKeepsItsAdSyncAndMenu() throws Exception
	{
		StationProfile profile = new StationProfile();
		profile.setAdSyncUrl("http://127.0.0.1/adsync");
		profile.setAdSyncPoll(15);
		// The three ad sync setters are read back below through the fields of the object that
		// getAdSync returns.
		profile.setAdSync(true);
		profile.setStreamUrls(new ArrayList<String>(Arrays.asList("http://127.0.0.1/stream")));
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		MenuItem ad = new MenuItem();
		ad.setName("ad");
		items.add(ad);
		NavigationControl menu = new NavigationControl();
		menu.setMenuItems(items);

		StationProfile readProfile = (StationProfile) readBack(profile);
		NavigationControl readMenu = (NavigationControl) readBack(menu);

		assertEquals("http://127.0.0.1/adsync", readProfile.getAdSync().adSyncUrl);
		assertEquals(15, readProfile.getAdSync().adSyncPoll);
		assertTrue(readProfile.getAdSync().adSync);
		assertEquals(1, readProfile.getStreamUrls().size());
		assertEquals(1, readMenu.getSize());
		// The only menu item is named "ad", so the menu counts one item in all and none without
		// the ad.
		assertEquals(0, readMenu.getSizeWithoutAd());
	}

	/**
	 * Writes the model out and reads a new instance back; a field that is not serialized shows up
	 * in the copy as lost.
	 */
	private static Object readBack(Object model) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(model);
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
