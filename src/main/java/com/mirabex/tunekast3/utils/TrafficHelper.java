/*
 * Holds the app's traffic state: the traffic URL, the TrafficMaster edited list, the current
 * traffic id and a play-all queue. The master is loaded lazily from StorageDAO's files area under
 * TRAFFIC_STORAGE_KEY and written back by setTrafficMaster. Play-all starts with startPlayAll,
 * which copies the master's items, moves with next/previous, and is cleared by onAudioStopped.
 * Every instance method is synchronized on the helper. The static helpers check station support
 * and read or write the pause-live-radio preference.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class TrafficHelper
{
	public static final String TRAFFIC_STORAGE_KEY = "TrafficEditorData";
	public static final String SHARED_PAUSE_LIVE_RADIO = "SHARED_TRAFFIC_PAUSE_LIVE_RADIO";

	@Inject
	private StorageDAO storageDAO;

	private String trafficUrl;
	private TrafficMaster trafficMaster;
	private String currentTrafficId;
	private List<TrafficItem> playAllItems;
	/**
	 * -1 means no item of the queue has been reached yet.
	 */
	private int playAllIndex = -1;

	public static boolean isSupportedTraffic(StationProfile profile)
	{
		// A profile counts as supported when any one of its three traffic URLs is non-empty; a
		// null profile is not.
		return profile != null
				&& (!TextUtils.isEmpty(profile.getTrafficUrl())
				|| !TextUtils.isEmpty(profile.getTrafficAudioUrl())
				|| !TextUtils.isEmpty(profile.getTrafficServiceUrl()));
	}

	public static boolean isPauseLiveRadio(SharedPreferences preferences)
	{
		return preferences.getBoolean(SHARED_PAUSE_LIVE_RADIO, false);
	}

	public static void setPauseLiveRadio(SharedPreferences preferences, boolean value)
	{
		// commit writes synchronously, so the value is stored before this returns.
		preferences.edit().putBoolean(SHARED_PAUSE_LIVE_RADIO, value).commit();
	}

	public synchronized void setTrafficUrl(String trafficUrl)
	{
		LogFactory.get().i(TrafficHelper.class, "traffic url: " + trafficUrl);
		this.trafficUrl = trafficUrl;
	}

	public synchronized String getTrafficUrl()
	{
		return trafficUrl;
	}

	public synchronized TrafficMaster getTrafficMaster()
	{
		// Read from storage once; the stored copy is kept because removeAfterRestore is false.
		if (trafficMaster == null && storageDAO.hasInFiles(TRAFFIC_STORAGE_KEY))
		{
			trafficMaster = storageDAO.restoreDataFromFilesWithParam(TrafficMaster.class, TRAFFIC_STORAGE_KEY, false);
		}
		// With nothing stored or a failed read, an empty master is used; it is not written until
		// setTrafficMaster.
		if (trafficMaster == null)
		{
			trafficMaster = new TrafficMaster();
		}
		return trafficMaster;
	}

	public synchronized void setTrafficMaster(TrafficMaster trafficMaster)
	{
		this.trafficMaster = trafficMaster;
		// Setting null deletes the stored file, since StorageDAO removes a key written with null;
		// the next get then gives an empty master.
		storageDAO.backupDataToFiles(TRAFFIC_STORAGE_KEY, trafficMaster);
	}

	public synchronized String getCurrentTrafficId()
	{
		return currentTrafficId;
	}

	public synchronized void setCurrentTrafficId(String currentTrafficId)
	{
		this.currentTrafficId = currentTrafficId;
	}

	public synchronized TrafficItem startPlayAll()
	{
		List<TrafficItem> items = getTrafficMaster().getItems();
		// A copy, so edits to the master during play-all do not change the running queue.
		playAllItems = items == null ? new ArrayList<TrafficItem>() : new ArrayList<TrafficItem>(items);
		playAllIndex = -1;
		// Index -1 plus 1 gives the first item; an empty list returns null while isPlayAll stays
		// true.
		return getNextPlayAllItem();
	}

	public synchronized boolean isPlayAll()
	{
		return playAllItems != null;
	}

	public synchronized TrafficItem getCurrentPlayAllPlaying()
	{
		if (playAllItems == null || playAllIndex < 0 || playAllIndex >= playAllItems.size())
		{
			return null;
		}
		return playAllItems.get(playAllIndex);
	}

	public synchronized TrafficItem getNextPlayAllItem()
	{
		return movePlayAll(1);
	}

	public synchronized TrafficItem getPreviousPlayAllItem()
	{
		return movePlayAll(-1);
	}

	private TrafficItem movePlayAll(int delta)
	{
		if (playAllItems == null)
		{
			return null;
		}
		// Past either end the index stays put and null is returned, e.g. at index 2 of 3 items
		// next gives null and the index remains 2.
		int index = playAllIndex + delta;
		if (index < 0 || index >= playAllItems.size())
		{
			return null;
		}
		playAllIndex = index;
		TrafficItem item = playAllItems.get(index);
		// Moving also makes the item the current traffic id.
		currentTrafficId = item.getId();
		return item;
	}

	public synchronized void onAudioStopped()
	{
		// Ends play-all and clears the current id, so isPlayAll is false until startPlayAll.
		playAllItems = null;
		playAllIndex = -1;
		currentTrafficId = null;
	}
}
