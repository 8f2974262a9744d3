/*
 * Polling adapter for the station's current-playing list. The URL is the station profile's current
 * URL with common dynamic parameters added, and data is fetched as CurrentMaster every 30 s. A new
 * result counts as changed when its size or any item's shown fields differ. The metadata fields
 * hold the last stream metadata for PollingController's receiver, which uses them to skip repeats.
 */
package com.mirabex.tunekast3.polling;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.google.inject.Inject;

public class CurrentMasterModelAdapter extends MetadataDrivenModelAdapter<CurrentMaster>
{
	public static final int DEFAULT_POLLING_TIME = 30 * 1000;

	@Inject
	private DataManager dataManager;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private android.app.Application application;

	private HandlerWrapper handlerWrapper;
	/**
	 * Written by PollingController's metadata receiver and compared only once hasMetadata is true.
	 */
	private String metadata = "";
	private boolean hasMetadata = false;

	@Override
	public int getPollingTime(CurrentMaster model)
	{
		return DEFAULT_POLLING_TIME;
	}

	@Override
	public String getPollingUrl(CurrentMaster model)
	{
		StationProfile profile = dataManager.getStationProfile();
		// With no profile or no current URL this returns null, which PollingController logs before
		// trying again after a step.
		if (profile == null || TextUtils.isEmpty(profile.getCurrentUrl()))
		{
			return null;
		}
		return mirabexHttpUtils.setCommonDynamicParameters(profile.getCurrentUrl());
	}

	@Override
	public void load(String url, int priority, DataCallback<CurrentMaster> callback)
	{
		if (handlerWrapper == null)
		{
			// Created on the first load and reused afterwards. It is bound to the main looper.
			handlerWrapper = new HandlerWrapper(application, new Handler(Looper.getMainLooper()));
		}
		mirabexHttpUtils.getData(url, CurrentMaster.class, handlerWrapper, callback);
	}

	@Override
	public boolean isUpdated(CurrentMaster oldModel, CurrentMaster newModel)
	{
		// A null result never counts as an update.
		if (newModel == null)
		{
			return false;
		}
		// The first result, or a change in item count, is an update without comparing items.
		if (oldModel == null || oldModel.getSize() != newModel.getSize())
		{
			return true;
		}
		// Items are compared pairwise by index, so a reordered list counts as an update.
		for (int i = 0; i < newModel.getSize(); i++)
		{
			if (!sameItem(oldModel.getCurrentMasterItem(i), newModel.getCurrentMasterItem(i)))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean sameItem(CurrentMasterItem a, CurrentMasterItem b)
	{
		// Two null items match, while one null and one present item differ.
		if (a == null || b == null)
		{
			return a == b;
		}
		return TextUtils.equals(a.getId(), b.getId())
				&& TextUtils.equals(a.getLine1(), b.getLine1())
				&& TextUtils.equals(a.getLine2(), b.getLine2())
				&& TextUtils.equals(a.getLine3(), b.getLine3())
				&& TextUtils.equals(a.getCellImageUrl(), b.getCellImageUrl())
				&& a.isBreakingNews() == b.isBreakingNews();
	}

	@Override
	public void loadAdditionalContent(CurrentMaster model, int priority, Runnable notifier)
	{
		// There is no extra content to load, so the notifier runs at once and the UI update
		// follows in the same call.
		notifier.run();
	}

	@Override
	public String getMetadata()
	{
		return metadata;
	}

	@Override
	public void setMetadata(String metadata)
	{
		this.metadata = metadata;
	}

	@Override
	public boolean hasMetadata()
	{
		return hasMetadata;
	}

	@Override
	public void setHasMetadata(boolean hasMetadata)
	{
		this.hasMetadata = hasMetadata;
	}
}
