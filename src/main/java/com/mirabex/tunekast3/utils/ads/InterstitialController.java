/*
 * Requests interstitial and pre-roll ads for a place, and decides on a timer when the current
 * screen should ask for one. A request advances the place's provider index in providerIndexes,
 * builds request data from ad settings saved in Prefs, and hands off to the WideOrbit, doubleclick
 * or AdMarvel path. Each path reports through one shared AdListener adapter. The poll timer posts
 * ticks to the main-thread handler, and a tick reads and updates the shared preferences. Call
 * startPollTimer before ticks can happen, and call setCurrentActivity before a due turn can reach
 * a screen.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import roboguice.util.RoboContext;

/**
 * Interstitial and pre-roll video ads. A request goes through the providers the ad configuration lists for its type, one
 * per {@link #createInterstitial} call, until one delivers; the listener hears each step. WideOrbit pre-rolls come from
 * the WideOrbit gateway, the others from Google's (doubleclick) and AdMarvel's SDKs. The poll timer asks the current
 * screen for an interstitial whenever one is due (see {@link #isInterstitialDue(long)}).
 */
@Singleton
public class InterstitialController
{
	/**
	 * Passed with the built request info to TestingHelper.prepareTestData, and the info it returns
	 * is what the request actually uses.
	 */
	public static final int TEST_POINT_INTERSTITIAL_REQUEST = 6000;
	public static final String PROVIDER_WIDEORBIT = "wideorbit";
	/**
	 * Timer period in milliseconds, so a due turn is noticed up to 5 s after it becomes due.
	 */
	private static final long POLL_CHECK_PERIOD = 5000L;
	/**
	 * A stay in background shorter than 5 s does not set backFromBackground.
	 */
	private static final long MIN_BACKGROUND_TIME = 5000L;

	@Inject
	android.app.Application context;

	@Inject
	AdManager adManager;

	@Inject
	TestingHelper testingHelper;

	/**
	 * Report callbacks and poll ticks are posted here, so they run on the main thread, and
	 * clearRequestsQueue can drop any that are still pending.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Index of the provider last tried for each place, guarded by synchronizing on the map; an
	 * entry goes away once its place is no longer referenced elsewhere.
	 */
	private final Map<AdManager.AdInterstitialPlace, Integer> providerIndexes = new WeakHashMap<AdManager.AdInterstitialPlace, Integer>();
	private final AdLoggerHelper logger = new AdLoggerHelper(InterstitialController.class);
	private Prefs prefs;
	/**
	 * Held weakly so this singleton does not keep a closed screen in memory; a cleared reference
	 * makes a due turn find no screen.
	 */
	private WeakReference<WithInterstitialRequest> currentActivity;
	private Timer pollTimer;
	/**
	 * Start of the current timer run; the first turn ever is measured from it.
	 */
	private long pollStartTime;
	/**
	 * Set by resume after a long background stay, and cleared only when a skipped turn is consumed
	 * in onPollTick.
	 */
	private boolean backFromBackground;

	/**
	 * Built lazily, and synchronized so every caller shares a single Prefs instance.
	 */
	public synchronized Prefs prefs()
	{
		if (prefs == null)
		{
			prefs = new Prefs(PreferenceManager.getDefaultSharedPreferences(context));
		}
		return prefs;
	}

	public void setCurrentActivity(WithInterstitialRequest activity)
	{
		currentActivity = new WeakReference<WithInterstitialRequest>(activity);
	}

	public AdManager.AdInterstitialPlace createAdInterstitialPlace(String tag, String type, android.app.Activity activity)
	{
		return adManager.createInterstitialPlace(tag, type, activity);
	}

	/**
	 * Asks the place's next provider for an ad; with none left the listener hears {@link Status#NO_MORE_PROVIDERS} and the
	 * place starts over with its first provider next time.
	 */
	public void createInterstitial(AdManager.AdInterstitialPlace place, AdStatusListener listener)
	{
		// A null place is reported as NO_MORE_PROVIDERS with a null place, posted like every other
		// report.
		if (place == null)
		{
			report(listener, Status.NO_MORE_PROVIDERS, null);
			return;
		}
		List<String> providers = AdMaster.AdType.providersOf(place.getAdType());
		int index;
		synchronized (providerIndexes)
		{
			// The index is computed under the lock so concurrent calls get different providers;
			// for example, with providers [a, b], successive calls use 0 and then 1, the third
			// gets 2, which clears the entry and reports no more providers, and the fourth starts
			// again at 0.
			Integer last = providerIndexes.get(place);
			index = last == null ? 0 : last + 1;
			if (index >= providers.size())
			{
				providerIndexes.remove(place);
			}
			else
			{
				providerIndexes.put(place, index);
			}
		}
		// Checked again on the local index outside the lock so the listener is never called while
		// the map is locked.
		if (index >= providers.size())
		{
			logger.i(place + ": no more ad providers (" + providers.size() + ")");
			report(listener, Status.NO_MORE_PROVIDERS, place);
			return;
		}
		String provider = providers.get(index);
		// A type name of "video" in any case uses the saved video data; any other name, or null,
		// uses the image data.
		int requestType = "video".equalsIgnoreCase(place.getTypeName()) ? InterstitialRequestInfo.TYPE_VIDEO
				: InterstitialRequestInfo.TYPE_IMAGE;
		InterstitialRequestInfo info = testingHelper.prepareTestData(TEST_POINT_INTERSTITIAL_REQUEST,
				createRequestInfo(place, requestType), requestType);
		logger.i(place + ": request from " + provider + ": " + info);
		// The index has already advanced at this point, so a missing activity or listener, or an
		// unknown provider name, falls through to FAIL_TO_RECEIVE, and the next call tries the
		// next provider.
		if (place.getActivity() != null && listener != null)
		{
			// A RuntimeException while building or starting a request becomes FAIL_TO_RECEIVE
			// instead of propagating to the caller.
			try
			{
				if (PROVIDER_WIDEORBIT.equalsIgnoreCase(provider))
				{
					requestWideOrbit(place, listener);
					return;
				}
				if (AdBannerRequestController.PROVIDER_DOUBLECLICK.equalsIgnoreCase(provider))
				{
					requestDoubleClick(place, info, listener);
					return;
				}
				if (AdBannerRequestController.PROVIDER_ADMARVEL.equalsIgnoreCase(provider))
				{
					requestAdMarvel(place, info, listener);
					return;
				}
			}
			catch (RuntimeException ex)
			{
				logger.e(place + ": " + provider + " request failed: " + ex);
				report(listener, Status.FAIL_TO_RECEIVE, place);
				return;
			}
		}
		logger.i(place + ": " + provider + " SDK is not available, no ad");
		report(listener, Status.FAIL_TO_RECEIVE, place);
	}

	/**
	 * A WideOrbit VAST pre-roll for the station's call sign and the genre of the ad configuration; it is shown when the
	 * listener answers {@link Status#SHOW} to its arrival.
	 */
	private void requestWideOrbit(final AdManager.AdInterstitialPlace place, final AdStatusListener listener)
	{
		android.app.Activity activity = place.getActivity();
		// A RoboContext activity is passed as it is; any other activity is replaced by its
		// application context.
		Context roboContext = activity instanceof RoboContext ? activity : activity.getApplicationContext();
		final WideOrbitInterstitialAd ad = new WideOrbitInterstitialAd(roboContext);
		// The ad gets the activity as its ClosableEntity only when the activity implements that
		// interface, and null otherwise.
		ad.initialize(roboContext, activity instanceof ClosableEntity ? (ClosableEntity) activity : null);
		ad.setListener(createStatusListener(place, listener, new Runnable()
		{
			@Override
			public void run()
			{
				ad.show();
			}
		}));
		// With no ad type or no data, the genre sent is an empty string.
		JSONObject data = place.getAdType() == null ? null : place.getAdType().getData();
		ad.getPrerollData(activity, StationLoaderHelper.getCallSign(activity), data == null ? "" : data.optString("genre", ""));
	}

	/**
	 * A Google Ad Manager interstitial for the ad unit of the ad configuration ("ad_unit_id", else the request's site).
	 */
	private void requestDoubleClick(AdManager.AdInterstitialPlace place, InterstitialRequestInfo info, AdStatusListener listener)
	{
		final PublisherInterstitialAd ad = new PublisherInterstitialAd(place.getActivity());
		JSONObject data = place.getAdType() == null ? null : place.getAdType().getData();
		// If the data has no "ad_unit_id", the site id of the saved interstitial data is used;
		// that id is null when no data was ever saved.
		ad.setAdUnitId(data == null ? info.siteId : data.optString("ad_unit_id", info.siteId));
		ad.setAdListener(createStatusListener(place, listener, new Runnable()
		{
			@Override
			public void run()
			{
				ad.show();
			}
		}));
		PublisherAdRequest.Builder request = new PublisherAdRequest.Builder();
		// Each target parameter becomes a custom targeting pair, with its value turned into text
		// by String.valueOf.
		if (info.targetParams != null)
		{
			for (Map.Entry<String, ?> parameter : info.targetParams.entrySet())
			{
				request.addCustomTargeting(parameter.getKey(), String.valueOf(parameter.getValue()));
			}
		}
		ad.loadAd(request.build());
	}

	private void requestAdMarvel(AdManager.AdInterstitialPlace place, InterstitialRequestInfo info, AdStatusListener listener)
	{
		final AdMarvelInterstitialAds ad = new AdMarvelInterstitialAds(place.getActivity());
		// The AdMarvel callbacks below are mapped onto the same adapter, so all three providers
		// send the listener the same status steps; the error reason is dropped.
		final AdListener status = createStatusListener(place, listener, new Runnable()
		{
			@Override
			public void run()
			{
				ad.displayInterstitial();
			}
		});
		ad.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener()
		{
			@Override
			public void onReceiveInterstitialAd(AdMarvelInterstitialAds ads)
			{
				status.onAdLoaded();
			}

			@Override
			public void onFailedToReceiveInterstitialAd(AdMarvelInterstitialAds ads, int errorCode, String errorReason)
			{
				status.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onInterstitialDisplayed(AdMarvelInterstitialAds ads)
			{
				status.onAdOpened();
			}

			@Override
			public void onCloseInterstitialAd(AdMarvelInterstitialAds ads)
			{
				status.onAdClosed();
			}
		});
		// The SDK gets its own copy of the parameters, or an empty map when there are none; the
		// partner and site ids are null when no data was saved.
		ad.requestNewInterstitialAd(info.targetParams == null ? new HashMap<String, Object>()
				: new HashMap<String, Object>(info.targetParams), info.partnerId, info.siteId);
	}

	/**
	 * Tells the listener each step of an ad network's interstitial; show runs when the listener answers
	 * {@link Status#SHOW} to its arrival.
	 */
	private AdListener createStatusListener(final AdManager.AdInterstitialPlace place, final AdStatusListener listener,
			final Runnable show)
	{
		return new AdListener()
		{
			// Set before show runs, so a failure that arrives after a show was asked for is
			// reported as FAIL_TO_SHOW rather than FAIL_TO_RECEIVE; each adapter tracks only its
			// own ad.
			private boolean shown;

			@Override
			public void onAdLoaded()
			{
				// The listener's return value matters only here; it is ignored for every other
				// status.
				if (listener.onStatusChanged(Status.RECEIVED, place) == Status.SHOW)
				{
					shown = true;
					show.run();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				// The network's error code is not passed on to the listener.
				listener.onStatusChanged(shown ? Status.FAIL_TO_SHOW : Status.FAIL_TO_RECEIVE, place);
			}

			@Override
			public void onAdOpened()
			{
				listener.onStatusChanged(Status.DISPLAYED, place);
			}

			@Override
			public void onAdClosed()
			{
				listener.onStatusChanged(Status.CLOSED, place);
			}
		};
	}

	private InterstitialRequestInfo createRequestInfo(AdManager.AdInterstitialPlace place, int requestType)
	{
		// Returns null data when nothing was saved under that prefix, and the info fields then
		// stay unset.
		AdInterstitialData data = requestType == InterstitialRequestInfo.TYPE_VIDEO ? prefs().loadPageMasterAdVideoData()
				: prefs().loadAdInterstitialData();
		InterstitialRequestInfo info = new InterstitialRequestInfo();
		info.key = place.toString();
		if (data != null)
		{
			info.siteId = data.getSiteId();
			info.partnerId = data.getPartnerId();
			info.targetParams = parseParameters(data.getParameters());
		}
		return info;
	}

	/**
	 * Reads ad parameters written as "NAME=>value||NAME2=>value2".
	 */
	static Map<String, String> parseParameters(String parameters)
	{
		// A LinkedHashMap keeps the input order, and a repeated name keeps its last value. For
		// example, "A=>1|| B => 2||junk||=>x" gives {A=1, B=2}: "junk" has no arrow, and "=>x" has
		// its arrow at index 0, so both are skipped.
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (parameters == null)
		{
			return result;
		}
		for (String pair : parameters.split("\\|\\|"))
		{
			int arrow = pair.indexOf("=>");
			if (arrow > 0)
			{
				// Only the first arrow splits a pair, so a value may itself contain "=>".
				result.put(pair.substring(0, arrow).trim(), pair.substring(arrow + 2).trim());
			}
		}
		return result;
	}

	private void report(final AdStatusListener listener, final int status, final AdManager.AdInterstitialPlace place)
	{
		if (listener == null)
		{
			return;
		}
		// Posting means the listener never hears a result from inside createInterstitial itself,
		// and clearRequestsQueue can still cancel the report.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStatusChanged(status, place);
			}
		});
	}

	/**
	 * Drops the interstitial requests not yet answered.
	 */
	public void clearRequestsQueue()
	{
		// Removes everything pending on the handler, including poll ticks already posted, and
		// resets every place to its first provider.
		handler.removeCallbacksAndMessages(null);
		synchronized (providerIndexes)
		{
			providerIndexes.clear();
		}
	}

	/**
	 * The interstitial turn: the first one comes the show delay after the poll timer started, the next ones every poll
	 * period after the last; none when the station gives no poll period.
	 */
	private boolean isTurn(long now)
	{
		// The poll period is stored in seconds; for example, 60 becomes 60000 ms, and 0 or an
		// unset value means no interstitial turns at all.
		long poll = prefs().adInterstitialPool().get() * 1000L;
		if (poll <= 0)
		{
			return false;
		}
		// The once-displayed flag persists in preferences, so once it is set, later timer starts
		// no longer wait for the show delay. For example, with a delay of 10 and a timer started
		// at T, the first turn comes at T+10000; after that, with a last show time of L and a poll
		// of 60, a turn comes at L+60000.
		if (!prefs().adInterstitialOnceDisplayed().get())
		{
			return now - pollStartTime >= prefs().adInterstitialShowDelay().get() * 1000L;
		}
		return now - prefs().adInterstitialLastShowTime().get() >= poll;
	}

	/**
	 * A turn is skipped after an ad video when the station says so ("skip"), and after a return from background ("bg_skip").
	 */
	private boolean isSkipped()
	{
		// The ad-video flag is cleared only when a skipped turn is consumed, so it skips exactly
		// one turn.
		return (prefs().skipInterstitialAfterVideo().get() && prefs().showAdVideo().get())
				|| (prefs().skipInterstitialAfterBackground().get() && backFromBackground);
	}

	/**
	 * Applies the same test as onPollTick without changing any state.
	 */
	public boolean isInterstitialDue(long now)
	{
		return isTurn(now) && !isSkipped();
	}

	/**
	 * A turn is consumed before the skip and screen checks, so a turn that is skipped or finds no
	 * screen still waits a full poll period before the next one.
	 */
	void onPollTick(long now)
	{
		if (!isTurn(now))
		{
			return;
		}
		boolean skipped = isSkipped();
		prefs().adInterstitialLastShowTime().set(now);
		prefs().adInterstitialOnceDisplayed().set(true);
		if (skipped)
		{
			logger.i("interstitial turn skipped (after ad video or background)");
			prefs().showAdVideo().clear();
			backFromBackground = false;
			return;
		}
		// With no screen, the turn is still recorded as shown and is not retried until the next
		// period.
		final WithInterstitialRequest activity = currentActivity == null ? null : currentActivity.get();
		if (activity == null)
		{
			logger.i("interstitial due, but no screen to show it");
			return;
		}
		logger.i("interstitial due at " + activity.asActivity().getClass().getSimpleName());
		// The screen receives the request as a Runnable, and its own addAdRequest decides when to
		// run it.
		activity.addAdRequest(new Runnable()
		{
			@Override
			public void run()
			{
				activity.requestAdInterstitial("interstitial", "interstitial");
			}
		});
	}

	public synchronized void startPollTimer(boolean checkNow, boolean restart)
	{
		// Without restart, an existing timer keeps running and pollStartTime is kept; a restart
		// also restarts the count toward the first delay.
		if (pollTimer != null && !restart)
		{
			return;
		}
		stopPollTimer();
		pollStartTime = System.currentTimeMillis();
		pollTimer = new Timer("InterstitialPollTimer");
		pollTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// The timer thread only posts to the handler, so onPollTick always runs on the
				// main thread; checkNow makes the first tick run at once instead of after 5 s.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						onPollTick(System.currentTimeMillis());
					}
				});
			}
		}, checkNow ? 0 : POLL_CHECK_PERIOD, POLL_CHECK_PERIOD);
		LogFactory.get().i(InterstitialController.class, "interstitial poll timer started, poll="
				+ prefs().adInterstitialPool().get() + "s, delay=" + prefs().adInterstitialShowDelay().get() + "s");
	}

	public synchronized void stopPollTimer()
	{
		if (pollTimer != null)
		{
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	/**
	 * A screen of the app is shown again; after a time in background the next interstitial turn may be skipped.
	 */
	public void resume(Context context)
	{
		// Reading the time also removes it, so each stay in background is counted once, and 0
		// means nothing was saved; for example, leaving at B and resuming at B+3000 does not set
		// the flag, while resuming at B+8000 does.
		long backgroundTime = prefs().getGoBackgroundTimeAndRemove();
		if (backgroundTime > 0 && System.currentTimeMillis() - backgroundTime >= MIN_BACKGROUND_TIME)
		{
			backFromBackground = true;
		}
	}

	/**
	 * A typed setting kept in the app's preferences.
	 */
	public static class Pref<T>
	{
		protected final SharedPreferences preferences;
		protected final String key;
		private final T defaultValue;

		Pref(SharedPreferences preferences, String key, T defaultValue)
		{
			this.preferences = preferences;
			this.key = key;
			this.defaultValue = defaultValue;
		}

		@SuppressWarnings("unchecked")
		public T get()
		{
			// The value is read through getAll and checked against the default's class, so a value
			// stored with another type returns the default instead of throwing; for example, an
			// Integer 30 read with a Long default gives 0L. The default must be non-null.
			Object value = preferences.getAll().get(key);
			return value != null && defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
		}

		public void set(T value)
		{
			SharedPreferences.Editor editor = preferences.edit();
			// Longs and Booleans are stored with their own types, null removes the key, and any
			// other value is stored as its toString text.
			if (value instanceof Long)
			{
				editor.putLong(key, (Long) value);
			}
			else if (value instanceof Boolean)
			{
				editor.putBoolean(key, (Boolean) value);
			}
			else if (value == null)
			{
				editor.remove(key);
			}
			else
			{
				editor.putString(key, value.toString());
			}
			// apply makes the change visible to readers at once and writes it to disk in the
			// background.
			editor.apply();
		}

		public void clear()
		{
			preferences.edit().remove(key).apply();
		}
	}

	/**
	 * A setting that is either set or not.
	 */
	public static class Flag extends Pref<Boolean>
	{
		Flag(SharedPreferences preferences, String key)
		{
			super(preferences, key, false);
		}

		public void set()
		{
			set(true);
		}
	}

	public static class Prefs
	{
		private final SharedPreferences preferences;

		Prefs(SharedPreferences preferences)
		{
			this.preferences = preferences;
		}

		/**
		 * A new wrapper is built on each call; all state lives in SharedPreferences, so wrappers
		 * for the same key always agree.
		 */
		private Pref<Long> time(String key)
		{
			return new Pref<Long>(preferences, key, 0L);
		}

		private Flag flag(String key)
		{
			return new Flag(preferences, key);
		}

		/** Seconds between interstitials (CurrentMaster). */
		public Pref<Long> adInterstitialPool()
		{
			return time("SHARED_AD_INTERSTITIAL_POLL");
		}

		/** Seconds before the first interstitial (ad configuration "delay"). */
		public Pref<Long> adInterstitialShowDelay()
		{
			return time("SHARED_AD_INTERSTITIAL_SHOW_DELAY");
		}

		public Pref<Long> adInterstitialLastShowTime()
		{
			return time("SHARED_AD_INTERSTITIAL_LAST_SHOW_TIME");
		}

		public Flag adInterstitialOnceDisplayed()
		{
			return flag("SHARED_AD_INTERSTITIAL_ONCE_DISPLAYED");
		}

		public Flag skipInterstitialAfterVideo()
		{
			return flag("SHARED_AD_SKIP_INTERSTITIAL_AFTER_VIDEO");
		}

		public Flag skipInterstitialAfterBackground()
		{
			return flag("SHARED_AD_SKIP_INTERSTITIAL_AFTER_BACKGROUND");
		}

		/** An ad video has been shown. */
		public Flag showAdVideo()
		{
			return flag("SHARED_AD_SHOW_AD_VIDEO");
		}

		public Flag enabledAdAudioVideo()
		{
			return flag("SHARED_AD_ENABLED_AD_AUDIO_VIDEO");
		}

		/** Seconds in background after which the ad video plays again. */
		public Pref<Long> adVideoRestartDelay()
		{
			return time("SHARED_AD_VIDEO_RESTART_DELAY");
		}

		public Pref<Long> episodePreRollVideoLastPlayTime()
		{
			return time("SHARED_AD_EPISODE_PREROLL_VIDEO_LAST_PLAY_TIME");
		}

		public Pref<Long> videoEpisodePreRollVideoLastPlayTime()
		{
			return time("SHARED_AD_VIDEO_EPISODE_PREROLL_VIDEO_LAST_PLAY_TIME");
		}

		public Pref<Long> episodeInstreamaticLastPlayTime()
		{
			return time("SHARED_AD_EPISODE_INSTREAMATIC_LAST_PLAY_TIME");
		}

		public void saveGoBackgroundTime()
		{
			time("SHARED_AD_GO_BACKGROUND_TIME").set(System.currentTimeMillis());
		}

		public long getGoBackgroundTimeAndRemove()
		{
			Pref<Long> pref = time("SHARED_AD_GO_BACKGROUND_TIME");
			long value = pref.get();
			pref.clear();
			return value;
		}

		public void saveAdInterstitialData(AdInterstitialData data)
		{
			save("SHARED_AD_INTERSTITIAL_DATA_", data);
		}

		public AdInterstitialData loadAdInterstitialData()
		{
			return load("SHARED_AD_INTERSTITIAL_DATA_");
		}

		public void savePageMasterAdVideoData(AdInterstitialData data)
		{
			save("SHARED_AD_PAGE_MASTER_VIDEO_DATA_", data);
		}

		public AdInterstitialData loadPageMasterAdVideoData()
		{
			return load("SHARED_AD_PAGE_MASTER_VIDEO_DATA_");
		}

		/**
		 * Null data removes only the "loaded" key, which is enough for load to return null; the
		 * other keys are left in place.
		 */
		private void save(String prefix, AdInterstitialData data)
		{
			if (data == null)
			{
				preferences.edit().remove(prefix + "loaded").apply();
				return;
			}
			preferences.edit().putString(prefix + "lib", data.getAdLibType()).putString(prefix + "site", data.getSiteId())
					.putString(prefix + "partner", data.getPartnerId()).putString(prefix + "params", data.getParameters())
					.putBoolean(prefix + "loaded", data.isLoadComplete()).apply();
		}

		private AdInterstitialData load(String prefix)
		{
			// The presence of the "loaded" key decides, not its value, so data saved with a
			// load-complete value of false still loads.
			if (!preferences.contains(prefix + "loaded"))
			{
				return null;
			}
			AdInterstitialData data = new AdInterstitialData();
			data.setAdLibType(preferences.getString(prefix + "lib", null));
			data.setSiteId(preferences.getString(prefix + "site", null));
			data.setPartnerId(preferences.getString(prefix + "partner", null));
			data.setParameters(preferences.getString(prefix + "params", null));
			data.setLoadComplete(preferences.getBoolean(prefix + "loaded", false));
			return data;
		}
	}
}
