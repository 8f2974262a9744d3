/*
 * Manages banner ads for screen places. A place is made with createPlace. createBannerForPlace
 * walks the place's provider list and puts the first provider view it can build in the place's
 * container. createListener gives a listener of that provider's type, and createAdBannerRequest
 * loads an ad with the page master's ad properties. When the listener reports a failure, the
 * screen can call createBannerForPlace again for the next provider. Every banner shown is kept in
 * the banners list, which hideBanners, showBanners and onPause walk. The hidden flag also applies
 * to banners created later.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.tritondigital.ads.BannerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Banner ads of the screens. Each banner place goes through the providers the ad configuration lists for its type
 * (admarvel, doubleclick, triton): {@link #createBannerForPlace} puts the next provider's view in the place's container,
 * {@link #createAdBannerRequest} asks it for an ad, and a failure makes the screen try the next provider.
 */
@Singleton
public class AdBannerRequestController
{
	public static final String PROVIDER_ADMARVEL = "admarvel";
	public static final String PROVIDER_DOUBLECLICK = "doubleclick";
	public static final String PROVIDER_TRITON = "triton";
	/**
	 * Default SharedPreferences key under which the page master's ad properties are stored as
	 * JSON.
	 */
	public static final String PAGE_MASTER_AD_PROPERTIES = "SHARED_PAGE_MASTER_AD_PROPERTIES";

	@Inject
	android.app.Application context;

	@Inject
	AdManager adManager;

	private final AdLoggerHelper logger = new AdLoggerHelper(AdBannerRequestController.class);
	/**
	 * Banners currently placed; guarded by synchronized(banners), and iterated only through
	 * copy().
	 */
	private final List<AdBannerWrapper> banners = new ArrayList<AdBannerWrapper>();
	/**
	 * Read by setBanner and start so new or restarted banners follow the last hide or show.
	 */
	private boolean hidden;

	/**
	 * The banner view a place shows now, with the provider it came from.
	 */
	public class AdBannerWrapper
	{
		private final AdManager.AdBannerPlace place;
		private final String provider;
		private final View adView;

		AdBannerWrapper(AdManager.AdBannerPlace place, String provider, View adView)
		{
			this.place = place;
			this.provider = provider;
			this.adView = adView;
		}

		/**
		 * Typed as Object; callers test it against the provider view classes.
		 */
		public Object getAdView()
		{
			return adView;
		}

		public AdManager.AdBannerPlace getPlace()
		{
			return place;
		}

		public String getProvider()
		{
			return provider;
		}

		/**
		 * Only the doubleclick view has resume and pause; the other providers ignore them.
		 */
		public void resume(Context context)
		{
			if (adView instanceof PublisherAdView)
			{
				((PublisherAdView) adView).resume();
			}
		}

		public void pause(Context context)
		{
			if (adView instanceof PublisherAdView)
			{
				((PublisherAdView) adView).pause();
			}
		}

		public void start(Context context)
		{
			// Unlike stop, start keeps a banner invisible while banners are hidden.
			adView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		}

		public void stop(Context context)
		{
			adView.setVisibility(View.INVISIBLE);
		}

		/**
		 * Releases the provider view and drops it from the banners list; it does not take the view
		 * out of its container, which removeBanner does first.
		 */
		public void destroy()
		{
			if (adView instanceof PublisherAdView)
			{
				((PublisherAdView) adView).destroy();
			}
			else if (adView instanceof AdMarvelView)
			{
				((AdMarvelView) adView).destroy();
			}
			else if (adView instanceof BannerView)
			{
				((BannerView) adView).release();
			}
			synchronized (banners)
			{
				banners.remove(this);
			}
		}
	}

	public AdManager getAdManager()
	{
		return adManager;
	}

	public AdManager.AdBannerPlace createPlace(String tag, String type, Activity activity, ViewGroup container)
	{
		return adManager.createBannerPlace(tag, type, activity, container);
	}

	/**
	 * Puts the place's next provider's banner view in its container; a place without any keeps an empty banner.
	 *
	 * @return false when the place has no provider left
	 */
	public boolean createBannerForPlace(AdManager.AdBannerPlace place)
	{
		// Providers whose view cannot be built are skipped, e.g. for [unknown, doubleclick] the
		// first is logged and the doubleclick view is placed.
		String provider = place.nextProvider();
		while (provider != null)
		{
			View view = createAdView(provider, place);
			if (view != null)
			{
				setBanner(place, new AdBannerWrapper(place, provider, view));
				logger.i(place + ": banner created");
				return true;
			}
			provider = place.nextProvider();
		}
		logger.i(place.getKey() + ": no more banner providers");
		// A place left without a wrapper gets an empty View with a null provider; it is not added
		// to the container or the banners list, and createAdBannerRequest matches none of its view
		// types, so no request is made.
		if (place.getWrapper() == null)
		{
			place.setWrapper(new AdBannerWrapper(place, null, new View(viewContext(place))));
		}
		return false;
	}

	public void createTritonBannerForPlace(AdManager.AdBannerPlace place)
	{
		// Places a Triton banner directly, without using the place's provider list.
		setBanner(place, new AdBannerWrapper(place, PROVIDER_TRITON, new BannerView(viewContext(place))));
	}

	private Context viewContext(AdManager.AdBannerPlace place)
	{
		// The activity is preferred as view context; the application is the fallback.
		return place.getActivity() != null ? place.getActivity() : context;
	}

	private View createAdView(String provider, AdManager.AdBannerPlace place)
	{
		try
		{
			if (PROVIDER_ADMARVEL.equalsIgnoreCase(provider))
			{
				return new AdMarvelView(viewContext(place));
			}
			if (PROVIDER_DOUBLECLICK.equalsIgnoreCase(provider))
			{
				PublisherAdView view = new PublisherAdView(viewContext(place));
				// The doubleclick view gets the standard banner size before any request.
				view.setAdSizes(AdSize.BANNER);
				return view;
			}
			if (PROVIDER_TRITON.equalsIgnoreCase(provider))
			{
				return new BannerView(viewContext(place));
			}
			// An unrecognised provider name gives null, so the caller moves to the next one.
			logger.e(place.getKey() + ": unknown banner provider " + provider);
		}
		catch (Throwable ex)
		{
			logger.e(place.getKey() + ": fail to create " + provider + " banner: " + ex);
		}
		return null;
	}

	private void setBanner(AdManager.AdBannerPlace place, AdBannerWrapper wrapper)
	{
		// The old banner is detached and destroyed first, so the container holds only the new one.
		removeBanner(place.getWrapper());
		ViewGroup container = place.getContainer();
		if (container != null)
		{
			// The banner fills its container.
			container.addView(wrapper.adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		wrapper.adView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		place.setWrapper(wrapper);
		synchronized (banners)
		{
			banners.add(wrapper);
		}
	}

	public void removeBanner(AdBannerWrapper wrapper)
	{
		if (wrapper == null)
		{
			return;
		}
		// Detached from its container before destroy so the container no longer shows it.
		if (wrapper.adView.getParent() instanceof ViewGroup)
		{
			((ViewGroup) wrapper.adView.getParent()).removeView(wrapper.adView);
		}
		wrapper.destroy();
		// The place is cleared only if this wrapper is still its current one, so removing an old
		// wrapper keeps a newer one.
		if (wrapper.place.getWrapper() == wrapper)
		{
			wrapper.place.setWrapper(null);
		}
	}

	/**
	 * A listener of the place's current provider that runs onReceive when an ad comes, onFail when none does.
	 */
	public Object createListener(final AdManager.AdBannerPlace place, final Runnable onReceive, final Runnable onFail)
	{
		// The provider comes from the place's current wrapper; null, admarvel and any other name
		// fall through to the AdMarvel listener.
		String provider = place.getWrapper() == null ? null : place.getWrapper().provider;
		if (PROVIDER_DOUBLECLICK.equalsIgnoreCase(provider))
		{
			return new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					onReceive.run();
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					logger.i(place + ": no banner, error " + errorCode);
					onFail.run();
				}
			};
		}
		if (PROVIDER_TRITON.equalsIgnoreCase(provider))
		{
			return createTritonListener(onReceive, onFail, place.getKey(), context);
		}
		return new AdMarvelView.AdMarvelViewListener()
		{
			@Override
			public void onReceiveAd(AdMarvelView view)
			{
				onReceive.run();
			}

			@Override
			public void onFailedToReceiveAd(AdMarvelView view, int errorCode, String errorReason)
			{
				logger.i(place + ": no banner, " + errorReason);
				onFail.run();
			}
		};
	}

	public BannerView.BannerListener createTritonListener(final Runnable onReceive, final Runnable onFail, final String name,
			Context context)
	{
		return new BannerView.BannerListener()
		{
			@Override
			public void onBannerLoaded(BannerView view)
			{
				onReceive.run();
			}

			@Override
			public void onBannerLoadFailed(BannerView view, int errorCode)
			{
				logger.i(name + ": no Triton banner, error " + errorCode);
				onFail.run();
			}
		};
	}

	/**
	 * Sets the listener before showAd so the load result reaches it.
	 */
	public void createAndAddTritonBannerRequest(Context context, BannerView.BannerListener listener, BannerView view, String url)
	{
		logger.i("Triton banner request: " + url);
		view.setBannerListener(listener);
		view.showAd(url);
	}

	/**
	 * Asks the place's banner for an ad, with the site, partner and parameters of the page master's ad properties.
	 */
	public void createAdBannerRequest(AdManager.AdBannerPlace place, Object listener)
	{
		AdBannerWrapper wrapper = place.getWrapper();
		if (wrapper == null)
		{
			return;
		}
		// With no stored properties, site, partner and parameters are all null.
		AdRequestProperties properties = JSONSharedPreferencesStorage.get(PAGE_MASTER_AD_PROPERTIES, AdRequestProperties.class,
				PreferenceManager.getDefaultSharedPreferences(context));
		String siteId = properties == null ? null : properties.getSiteId();
		String partnerId = properties == null ? null : properties.getPartnerId();
		Map<String, String> parameters = InterstitialController.parseParameters(properties == null ? null
				: properties.getAdParameters());
		// The ad type's JSON data can supply the doubleclick ad unit id and the Triton URL.
		JSONObject data = place.getAdType() == null ? null : place.getAdType().getData();
		logger.i(place + ": banner request site=" + siteId + " partner=" + partnerId + " params=" + parameters);
		// Each branch needs the view and the listener to be of the same provider; a mismatched
		// pair makes no request.
		if (wrapper.adView instanceof PublisherAdView && listener instanceof AdListener)
		{
			PublisherAdView view = (PublisherAdView) wrapper.adView;
			try
			{
				view.setAdListener((AdListener) listener);
				// The SDK lets a view's ad unit id be set only once, so later requests on the same
				// view keep the first one.
				if (view.getAdUnitId() == null)
				{
					// E.g. data {"ad_unit_id": "u1"} gives "u1"; no data or no such field gives
					// the site id.
					view.setAdUnitId(data == null ? siteId : data.optString("ad_unit_id", siteId));
				}
				PublisherAdRequest.Builder request = new PublisherAdRequest.Builder();
				for (Map.Entry<String, String> parameter : parameters.entrySet())
				{
					request.addCustomTargeting(parameter.getKey(), parameter.getValue());
				}
				view.loadAd(request.build());
			}
			catch (Throwable ex)
			{
				// A failure to build or send the request is reported through the listener, so the
				// screen can fall back to the next provider.
				logger.e(place + ": banner request failed: " + ex);
				((AdListener) listener).onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}
		}
		else if (wrapper.adView instanceof AdMarvelView && listener instanceof AdMarvelView.AdMarvelViewListener)
		{
			AdMarvelView view = (AdMarvelView) wrapper.adView;
			view.setListener((AdMarvelView.AdMarvelViewListener) listener);
			// Parameters are copied into an Object-valued map for AdMarvel, with partner and site
			// ids.
			view.requestNewAd(new HashMap<String, Object>(parameters), partnerId, siteId);
		}
		else if (wrapper.adView instanceof BannerView && listener instanceof BannerView.BannerListener)
		{
			// The Triton URL is the data's "url" field, or null when absent.
			createAndAddTritonBannerRequest(context, (BannerView.BannerListener) listener, (BannerView) wrapper.adView,
					data == null ? null : data.optString("url", null));
		}
	}

	public void hideBanners()
	{
		// The flag is set before the loop so banners created afterwards are also hidden.
		hidden = true;
		setVisibility(View.INVISIBLE);
	}

	public void showBanners()
	{
		hidden = false;
		setVisibility(View.VISIBLE);
	}

	private void setVisibility(int visibility)
	{
		// Loops over a snapshot so the lock is not held while views change.
		for (AdBannerWrapper wrapper : copy())
		{
			wrapper.adView.setVisibility(visibility);
		}
	}

	/**
	 * Only pauses; resuming is done per wrapper through its resume method.
	 */
	public void onPause()
	{
		for (AdBannerWrapper wrapper : copy())
		{
			wrapper.pause(context);
		}
	}

	private List<AdBannerWrapper> copy()
	{
		synchronized (banners)
		{
			return new ArrayList<AdBannerWrapper>(banners);
		}
	}
}
