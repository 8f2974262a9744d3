package com.mirabex.tunekast3.data;

import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.Singleton;

/**
 * Holds the station profile the app currently runs with.
 */
@Singleton
public class DataManager
{
	private volatile StationProfile stationProfile;

	public StationProfile getStationProfile()
	{
		return stationProfile;
	}

	public void setStationProfile(StationProfile stationProfile)
	{
		this.stationProfile = stationProfile;
	}
}
