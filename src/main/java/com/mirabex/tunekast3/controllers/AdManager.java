/*
 * Holds the current ad configuration and builds placement objects from it. createBannerPlace and
 * createInterstitialPlace look up the ad type by name; the type is null when no configuration is
 * set or the name is unknown. A banner place also walks an ordered provider list. nextProvider
 * moves the index on from -1, getCurrentProvider returns null outside the list, and
 * clearCurrentProvider rewinds to the start. The wrapper field holds the banner object currently
 * attached to the place.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.view.ViewGroup;

import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;


import java.util.List;

@Singleton
public class AdManager
{
	/**
	 * volatile, because it is set and read from different threads. getAdType copies it to a local,
	 * so the null check and the lookup see the same object.
	 */
	private volatile AdMaster adMaster;

	public static class AdInterstitialPlace
	{
		private final String tag;
		private final String typeName;
		private final AdMaster.AdType adType;
		private final Activity activity;

		public AdInterstitialPlace(String tag, String typeName, AdMaster.AdType adType, Activity activity)
		{
			this.tag = tag;
			this.typeName = typeName;
			this.adType = adType;
			this.activity = activity;
		}

		public String getTag()
		{
			return tag;
		}

		public String getTypeName()
		{
			return typeName;
		}

		public AdMaster.AdType getAdType()
		{
			return adType;
		}

		public Activity getActivity()
		{
			return activity;
		}

		/**
		 * The same tag_typeName key that a banner place builds in getKey.
		 */
		@Override
		public String toString()
		{
			return tag + "_" + typeName;
		}
	}

	public static class AdBannerPlace
	{
		private final String tag;
		private final String typeName;
		private final AdMaster.AdType adType;
		private final Activity activity;
		private final ViewGroup container;
		private final List<String> providers;
		private AdBannerRequestController.AdBannerWrapper wrapper;
		/**
		 * -1 means no provider has been chosen yet; the first nextProvider call selects index 0.
		 */
		private int providerIndex = -1;

		public AdBannerPlace(String tag, String typeName, AdMaster.AdType adType, Activity activity, ViewGroup container)
		{
			this.tag = tag;
			this.typeName = typeName;
			this.adType = adType;
			this.activity = activity;
			this.container = container;
			// Fixed when the place is built; a later setAdMaster does not change it.
			this.providers = AdMaster.AdType.providersOf(adType);
		}

		public String getKey()
		{
			return tag + "_" + typeName;
		}

		public String getTag()
		{
			return tag;
		}

		public AdMaster.AdType getAdType()
		{
			return adType;
		}

		public Activity getActivity()
		{
			return activity;
		}

		public ViewGroup getContainer()
		{
			return container;
		}

		public AdBannerRequestController.AdBannerWrapper getWrapper()
		{
			return wrapper;
		}

		public void setWrapper(AdBannerRequestController.AdBannerWrapper wrapper)
		{
			this.wrapper = wrapper;
		}

		public List<String> getProviders()
		{
			return providers;
		}

		public int getProviderIndex()
		{
			return providerIndex;
		}

		public void setProviderIndex(int providerIndex)
		{
			this.providerIndex = providerIndex;
		}

		public String getCurrentProvider()
		{
			return providerIndex >= 0 && providerIndex < providers.size() ? providers.get(providerIndex) : null;
		}

		public String nextProvider()
		{
			// The index stops at the list size. For example, with providers a and b, successive
			// calls give a, b, then null, and later calls keep returning null.
			if (providerIndex < providers.size())
			{
				providerIndex++;
			}
			return getCurrentProvider();
		}

		public void clearCurrentProvider()
		{
			providerIndex = -1;
		}

		@Override
		public String toString()
		{
			// Shows "null" as the provider before the first nextProvider call or after the list is
			// used up.
			return getKey() + "[" + getCurrentProvider() + "]";
		}
	}

	public AdMaster getAdMaster()
	{
		return adMaster;
	}

	public void setAdMaster(AdMaster adMaster)
	{
		LogFactory.get().i(AdManager.class, "ad master " + (adMaster == null ? "cleared" : "set"));
		this.adMaster = adMaster;
	}

	public AdMaster.AdType getAdType(String typeName)
	{
		AdMaster master = adMaster;
		return master == null ? null : master.byName(typeName);
	}

	public AdBannerPlace createBannerPlace(String tag, String typeName, Activity activity, ViewGroup container)
	{
		return new AdBannerPlace(tag, typeName, getAdType(typeName), activity, container);
	}

	public AdInterstitialPlace createInterstitialPlace(String tag, String typeName, Activity activity)
	{
		return new AdInterstitialPlace(tag, typeName, getAdType(typeName), activity);
	}
}
