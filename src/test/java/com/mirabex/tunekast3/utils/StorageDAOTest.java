/*
 * Checks that data written by one storage object is read back by another. StorageDAO keeps a model
 * both under its class and under a named key in files, and JSONSharedPreferencesStorage keeps a
 * model as JSON in shared preferences under its tag name. Each write uses its own StorageDAO
 * instance and a third one reads, so the values must come from storage rather than from an
 * object's memory. Removal through either path must leave the restore empty.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageDAOTest
{
	@Test
	public void keptModelIsReadBackByAFreshStorage()
	{
		StationProfile profile = new StationProfile();
		profile.setCallSign("WTKS");
		new StorageDAO(RuntimeEnvironment.getApplication()).backupData(StationProfile.class, profile);
		new StorageDAO(RuntimeEnvironment.getApplication()).backupDataToFiles("StationProfile_id2", profile);

		StorageDAO restarted = new StorageDAO(RuntimeEnvironment.getApplication());
		assertEquals("WTKS", restarted.restoreData(StationProfile.class).getCallSign());
		assertEquals("WTKS", restarted.restoreDataFromFilesWithParam(StationProfile.class, "StationProfile_id2", false).getCallSign());
		// The pattern "StationProfile.*" is expected to match only the one key written to files.
		assertEquals(Arrays.asList("StationProfile_id2"), restarted.getKeysInFiles("StationProfile.*", 0));

		restarted.removeData(StationProfile.class);
		restarted.removeKeyInFiles("StationProfile_id2");
		assertTrue(restarted.hasEmptyRestore(StationProfile.class));
		assertTrue(restarted.hasEmptyRestoreInFiles("StationProfile_id2"));
	}

	@Test
	public void adPropertiesAreKeptAsJsonUnderTheirTagName()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		AdRequestProperties properties = new AdRequestProperties();
		properties.setSiteId("site-7");
		properties.setPollTime(45);
		// The tag name is the key under which save stores the properties and under which get finds
		// them.
		properties.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");
		JSONSharedPreferencesStorage.save(properties, preferences);

		AdRequestProperties read = JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class, preferences);
		assertEquals("site-7", read.getSiteId());
		assertEquals(45, read.getPollTime());
		// A key never saved is expected to give null rather than an empty object.
		assertNull(JSONSharedPreferencesStorage.get("NO_SUCH_KEY", AdRequestProperties.class, preferences));
	}
}
