package com.mirabex.tunekast3.models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AdMasterTest
{
	@Test
	public void adTypeIsFoundByNameWithItsData() throws Exception
	{
		AdMaster.AdType interstitial = new AdMaster.AdType();
		interstitial.setName("Interstitial");
		interstitial.setData(new JSONObject("{\"delay\":5,\"skip\":\"1\"}"));
		AdMaster master = new AdMaster();
		master.getAdTypes().add(interstitial);

		assertEquals(5, master.byName("interstitial").getData().optInt("delay", 0));
		assertNull(master.byName("mrec"));
	}
}
