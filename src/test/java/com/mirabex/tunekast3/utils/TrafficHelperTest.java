/*
 * Checks TrafficHelper's stored traffic reports and its play-all cursor. helper() builds a fresh
 * instance through Guice with only the Application bound. The master is set on one instance and
 * read through a second, so the reports must persist beyond the first object. The cursor moves
 * forward and back, returns null past either end and resets when audio stops. isSupportedTraffic
 * depends on the profile's traffic audio URL.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrafficHelperTest
{
	private TrafficHelper helper()
	{
		Injector injector = Guice.createInjector(new AbstractModule()
		{
			@Override
			protected void configure()
			{
				bind(android.app.Application.class).toInstance(RuntimeEnvironment.getApplication());
			}
		});
		return injector.getInstance(TrafficHelper.class);
	}

	private static TrafficItem item(String id)
	{
		TrafficItem item = new TrafficItem();
		item.setId(id);
		item.setAudioUrl("http://127.0.0.1/traffic/" + id + ".mp3");
		return item;
	}

	@Test
	public void playAllWalksTheStoredReportsAndEndsWhenAudioStops()
	{
		TrafficMaster master = new TrafficMaster();
		List<TrafficItem> items = new ArrayList<TrafficItem>();
		items.add(item("a"));
		items.add(item("b"));
		master.setItems(items);
		// Set through a throwaway instance; the next instance must read the two reports back.
		helper().setTrafficMaster(master);

		TrafficHelper helper = helper();
		assertEquals("stored reports are read back", 2, helper.getTrafficMaster().getItems().size());
		assertFalse(helper.isPlayAll());
		// startPlayAll begins at "a" and getNextPlayAllItem moves to "b", which becomes the
		// current traffic id.
		assertEquals("a", helper.startPlayAll().getId());
		assertEquals("b", helper.getNextPlayAllItem().getId());
		assertEquals("b", helper.getCurrentTrafficId());
		assertNull("no report after the last", helper.getNextPlayAllItem());
		// Going back from "b" gives "a"; one more step back gives null but leaves "a" as the item
		// playing.
		assertEquals("a", helper.getPreviousPlayAllItem().getId());
		assertNull(helper.getPreviousPlayAllItem());
		assertEquals("a", helper.getCurrentPlayAllPlaying().getId());

		// Stopping audio ends play-all: no next item and no current traffic id.
		helper.onAudioStopped();
		assertFalse(helper.isPlayAll());
		assertNull(helper.getNextPlayAllItem());
		assertNull(helper.getCurrentTrafficId());
	}

	@Test
	public void trafficIsSupportedOnlyWithATrafficUrl()
	{
		// Both a null profile and a profile without a traffic audio URL count as unsupported.
		assertFalse(TrafficHelper.isSupportedTraffic(null));
		StationProfile profile = new StationProfile();
		assertFalse(TrafficHelper.isSupportedTraffic(profile));
		profile.setTrafficAudioUrl("http://127.0.0.1/traffic.mp3");
		assertTrue(TrafficHelper.isSupportedTraffic(profile));
	}
}
