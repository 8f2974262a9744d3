/*
 * Loads a station's data for the screens that start the app, splitting the work between one
 * background executor and the main-thread handler. The executor runs every blocking network and
 * storage step, one at a time and in order; each screen callback is posted to the handler. start
 * loads the master profile and hands control back to the screen through continueStartMultistation
 * or continueStartMaster. After loadMultiStations or useSelectedMultiStation the same hand-off
 * follows, and continueLoadSelectedStationProfile then loads the remaining documents and ends with
 * openMainActivity. Results are shared through volatile fields and kept in default shared
 * preferences and StorageDAO backups, which the static getters read back; a failed step logs,
 * posts onShowErrorMessage and ends the chain.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.BottomBarControl;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.ImageLoader.ImageLoaderResult;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a station for the screens that start one (splash, station list, station change), in StartHelper's steps:
 * station profile (cached per station until the app version changes) and its images, then, once the screen lets it
 * continue, the ad master, the station settings, slider, menu, now playing and page master; the station list for
 * multistation apps. The screen's callbacks run on the main thread.
 */
public class StationLoaderHelper
{
	/**
	 * File key under which the master profile is cached. A chosen station uses "StationProfile_id"
	 * plus its station id instead, and clearStatinProfilesCache removes keys of both forms.
	 */
	public static final String MASTER_PROFILE_KEY = "StationProfile_Master";
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000. The long literal on the last factor
	 * makes the product a long.
	 */
	public static final long CLOSE_ALARM_DELAY = 60 * 60 * 1000L;

	/**
	 * Preference names for values kept across starts; each static getter reads one back with its
	 * own default. These strings are what installed apps have already stored, so changing one
	 * leaves the saved value unreachable.
	 */
	private static final String SHARED_LAST_STATION_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";
	private static final String SHARED_LAST_STATION_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
	private static final String SHARED_IS_FIRST_START = "SHARED_IS_FITST_START";
	private static final String SHARED_CALL_SIGN = "SHARED_CALL_SIGN";
	private static final String SHARED_MULTISTATION_CALL_SIGN = "SHARED_MULTISTATION_CALL_SIGN";
	private static final String SHARED_STATION_GROUP_NAME = "SHARED_STATION_GROUP_NAME";
	private static final String SHARED_STREAM_URL_SRC = "SHARED_STREAM_URL_SRC";
	private static final String SHARED_ALARM_INTRO_URL = "SHARED_ALARM_INTRO_URL";
	private static final String SHARED_PREROLL_AUDIO_URL = "SHARED_PREROLL_AUDIO_URL";

	/**
	 * Receives the MultistationMaster from loadMultiStations, on the main thread, when the list
	 * has no last selected station.
	 */
	public interface LoadCompleteListener
	{
		void onComplete(Object param);
	}

	/**
	 * Receives the splash ImageLoaderResult with the profile key it belongs to. The image is null
	 * when the profile has no splash url or the loader returned nothing.
	 */
	public interface LoadImageComplete
	{
		void onComplete(Object image, String profileKey);
	}

	private final HandlerWrapper handler;
	private Context context;
	/**
	 * A single thread, so the steps passed to execute run one at a time in the order they were
	 * queued.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Volatile because dispose sets it on the caller's thread while execute and post read it on
	 * the worker thread. Once true, no new work is queued or posted.
	 */
	private volatile boolean disposed = false;

	private MirabexHttpUtils mirabexHttpUtils;
	private ImageLoader imageLoader;
	private ImageDecoder imageDecoder;
	private AtlasCache currentMasterAtlasCache;
	private Config config;
	private InterstitialController interstitialController;
	private AdManager adManager;
	private AdSyncController adSyncController;
	private AdIdProviderHelper adIdProviderHelper;
	private StorageDAO storageDAO;
	private DataManager dataManager;
	private UiManager uiManager;
	private AnalyticsHelper analyticsHelper;
	private TestingHelper testingHelper;
	private TrafficHelper trafficHelper;
	private OmnitureHelper omnitureHelper;
	private GigyaHelper gigyaHelper;

	private Runnable continueStartMultistation;
	private Runnable continueStartMaster;
	private Runnable openMainActivity;
	private Runnable onShowErrorMessage;
	private RunnableWithParams<Object[]> onSliderMasterLoaded;
	private RunnableWithParams<StationProfile> onStationProfileSelected;
	private RunnableWithParams<Boolean> onCheckUserRegistration;
	private LoadCompleteListener afterStationsFirstLoaded;
	private LoadImageComplete stationProfileImageLoaded;

	/**
	 * Shared between the worker and the main thread, hence volatile. stationProfile holds the last
	 * profile after test preparation, and multistationMaster holds the station list. currentMaster
	 * is set only after loadStationDocuments has saved the now-playing data.
	 */
	private volatile StationProfile stationProfile;
	private volatile MultistationMaster multistationMaster;
	private volatile CurrentMaster currentMaster;
	/**
	 * Profile held back while registration is pending; coninueLoadingAfterBreakForUserRegistration
	 * picks it up.
	 */
	private volatile StationProfile profileWaitingForRegistration;
	/**
	 * checkVersionCode stores the new version code, so it reports a change only on its first call
	 * after an update. This flag stays true for the helper's lifetime, which keeps every later
	 * profile load in the same run off the cache too.
	 */
	private volatile boolean versionChangedSinceStart = false;

	public StationLoaderHelper(Context context, ClosableEntity owner)
	{
		this.context = context;
		// The handler gets the application context taken here, so a context passed later to
		// setContext does not reach it.
		this.handler = new HandlerWrapper(context.getApplicationContext(), new Handler(Looper.getMainLooper()), owner);
	}

	// ---- the steps

	/**
	 * Loads the master station profile and its images, then runs continueStartMultistation (multistation apps)
	 * or continueStartMaster.
	 */
	public void start()
	{
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean multistation = isMultistation();
				// Marks the next requests of mirabexHttpUtils as the first of this start; the
				// multistation flag is set only when the app is multistation.
				mirabexHttpUtils.setFirstRequestForMultistation(multistation);
				mirabexHttpUtils.setFirstRequestForAdId(true);
				// adIdProviderHelper is optional; without it no ad id refresh is requested.
				if (adIdProviderHelper != null)
				{
					adIdProviderHelper.requestUpdate();
				}
				if (!multistation)
				{
					// A single-station app always resumes from the master profile, so the last key
					// is reset to it and the last url emptied.
					preferences().edit().putString(SHARED_LAST_STATION_PROFILE_KEY, MASTER_PROFILE_KEY)
							.putString(SHARED_LAST_STATION_PROFILE_URL, "").commit();
				}
				// On failure loadStationProfile has already posted the error, so nothing more
				// happens. A null continuation is skipped by post.
				if (loadStationProfile(null, MASTER_PROFILE_KEY))
				{
					post(multistation ? continueStartMultistation : continueStartMaster);
				}
			}
		});
	}

	/**
	 * Loads (or checks) the station list, then the last chosen station, or hands the list to afterStationsFirstLoaded.
	 */
	public void loadMultiStations()
	{
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Reads the profile that start put into stationProfile, so start must have
					// succeeded first. A null profile throws here and is reported like any other
					// list failure.
					multistationMaster = loadMultistations(stationProfile.getStationListUrl(), multistationMaster,
							mirabexHttpUtils, storageDAO, handler);
				}
				catch (Exception ex)
				{
					// The field keeps its previous list, since the assignment above did not
					// complete.
					fail("fail to load the station list", ex);
					return;
				}
				// Icon requests run on this worker thread before the screen receives the list.
				preloadStationIcons(multistationMaster);
				MultistationItem selected = multistationMaster.getLastSelectedMultistationItem();
				if (selected != null)
				{
					// A station chosen on an earlier run is loaded at once, on this same worker
					// thread, and the list is never shown.
					loadSelectedStation(selected);
				}
				else if (afterStationsFirstLoaded != null)
				{
					// Posted so the listener runs on the main thread. It reads the field when it
					// runs, not when it was posted.
					post(new Runnable()
					{
						@Override
						public void run()
						{
							afterStationsFirstLoaded.onComplete(multistationMaster);
						}
					});
				}
			}
		});
	}

	/**
	 * Loads the profile of the chosen station and its images, then runs continueStartMaster.
	 */
	public void useSelectedMultiStation(final MultistationItem station)
	{
		// Queued behind any step still running, so a choice made while the list is loading waits
		// for that load to finish.
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				loadSelectedStation(station);
			}
		});
	}

	/**
	 * Asks for the user registration when needed, then loads the rest of the station and runs openMainActivity.
	 */
	public void continueLoadSelectedStationProfile(final StationProfile profile)
	{
		// Without a registration check, loading starts on the caller's thread. loadStationData
		// gives the ad master request a callback and queues the document loads on the executor.
		if (onCheckUserRegistration != null)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					// The check runs on the main thread and reports through its param. TRUE means
					// registration took over, so the profile is held back. Any other value, null
					// included, continues loading at once.
					onCheckUserRegistration.run();
					if (Boolean.TRUE.equals(onCheckUserRegistration.getParam()))
					{
						profileWaitingForRegistration = profile;
					}
					else
					{
						loadStationData(profile);
					}
				}
			});
		}
		else
		{
			loadStationData(profile);
		}
	}

	public void coninueLoadingAfterBreakForUserRegistration()
	{
		// The held profile is read and cleared first, so a second call, or a call with nothing
		// held, does nothing.
		StationProfile profile = profileWaitingForRegistration;
		profileWaitingForRegistration = null;
		if (profile != null)
		{
			loadStationData(profile);
		}
	}

	public void dispose()
	{
		// After this, execute and post drop all new work. shutdownNow discards queued steps and
		// interrupts the one in progress. The static restoreOrLoadMultistations runs on its own
		// thread and is not affected.
		disposed = true;
		handler.dispoce();
		executor.shutdownNow();
	}

	public boolean isMultistation()
	{
		// True only when config is set and its multistation property is exactly "1". Values such
		// as "true" or "01", or a null config, mean a single-station app.
		return config != null && "1".equals(config.getProperty("multistation"));
	}

	public StationProfile getStationProfile()
	{
		return stationProfile;
	}

	public CurrentMaster getCurrentMaster()
	{
		return currentMaster;
	}

	private void loadSelectedStation(MultistationItem station)
	{
		// A missing station or profile url ends the chain through fail, the same as a failed load.
		if (station == null || TextUtils.isEmpty(station.getNxtSrnUrl()))
		{
			fail("the chosen station has no profile url", null);
			return;
		}
		// The key comes from the station id, so station 42 is cached as "StationProfile_id42". Key
		// and url are saved before the load, so the last choice is remembered even if the load
		// fails.
		String key = "StationProfile_id" + station.getStationId();
		preferences().edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key)
				.putString(SHARED_LAST_STATION_PROFILE_URL, station.getNxtSrnUrl()).commit();
		if (loadStationProfile(station.getNxtSrnUrl(), key))
		{
			if (multistationMaster != null)
			{
				// The stored list also records this station as the last played one, alongside the
				// key in preferences.
				multistationMaster.setLastPlayedStationId(station.getStationId());
				storageDAO.backupData(MultistationMaster.class, multistationMaster);
			}
			post(continueStartMaster);
		}
	}

	/**
	 * @param url null for the master station
	 * @return whether the profile could be had
	 */
	private boolean loadStationProfile(String url, String key)
	{
		StationProfile profile = null;
		// checkVersionCode returns true only on its first call after an update. The buffer-size
		// check receives that same answer together with the first-start flag.
		boolean versionChanged = checkVersionCode();
		StartHelper.checkBufferSizeVersion(context, isFirstStart(context), versionChanged);
		versionChangedSinceStart |= versionChanged;
		// The cache is used only when no version change was seen in this run and a file backup
		// exists under the key. If the restore returns null, the profile is fetched from the
		// network instead.
		if (!versionChangedSinceStart && !storageDAO.hasEmptyRestoreInFiles(key))
		{
			LogFactory.get().i(StationLoaderHelper.class, "station profile: cached " + key);
			profile = storageDAO.restoreDataFromFilesWithParam(StationProfile.class, key, false);
		}
		if (profile == null)
		{
			LogFactory.get().i(StationLoaderHelper.class, "station profile: load " + key);
			// A null url means the master station, which is fetched by the call that takes no url.
			// A chosen station's profile is fetched from its own url.
			profile = url == null ? mirabexHttpUtils.getStationProfileSync(handler)
					: mirabexHttpUtils.getStationProfileNoInitMasterSync(url, handler);
			if (profile == null)
			{
				fail("fail to load the station profile " + key, null);
				return false;
			}
			// Backed up under the station's key, so later starts skip this request until the app
			// version changes.
			storageDAO.backupDataToFiles(key, profile);
		}
		// Test point 1102 may replace the profile. Only the field receives the prepared profile;
		// the call sign and images below come from the loaded one.
		stationProfile = testingHelper.prepareTestData(1102, profile, context);
		// Written again here because start writes the key only for single-station apps, so this
		// also records the master key for multistation apps.
		preferences().edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key).commit();
		if (omnitureHelper != null)
		{
			// omnitureHelper is optional. The call sign is captured now and the start event is
			// posted to the main thread.
			final String callSign = profile.getCallSign();
			post(new Runnable()
			{
				@Override
				public void run()
				{
					omnitureHelper.onAppStart(context, callSign);
				}
			});
		}
		// Images load synchronously on the worker, so the caller's continuation is posted only
		// after they are stored.
		loadImages(profile, key);
		return true;
	}

	private void loadImages(StationProfile profile, final String key)
	{
		SharedPreferences preferences = preferences();
		// The splash is cached as "splash.png" and checked against the profile's md5. With no
		// splash url no request is made and splash stays null.
		final ImageLoaderResult splash = TextUtils.isEmpty(profile.getSplashScreenUlr()) ? null
				: imageLoader.loadImage(profile.getSplashScreenUlr(), "splash.png", profile.getSplashScreenMd5(), true);
		// The resume background md5 is stored when a splash was loaded and removed otherwise, so a
		// station without a splash clears the previous station's value.
		if (splash == null)
		{
			preferences.edit().remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5").commit();
		}
		else
		{
			preferences.edit().putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5", profile.getSplashScreenMd5()).commit();
		}
		if (stationProfileImageLoaded != null)
		{
			// Posted at once, so the screen can use the splash while the no-cover and button
			// images are still loading on this thread.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					stationProfileImageLoaded.onComplete(splash, key);
				}
			});
		}

		String noCoverFile = null;
		ImageLoaderResult noCover = TextUtils.isEmpty(profile.getNoCoverUrl()) ? null
				: imageLoader.loadImage(profile.getNoCoverUrl(), "nocover", profile.getNoCoverMd5(), true);
		// Kept as a file: the loader's cache file if it has one, otherwise the raw bytes written
		// as noCover.png.
		if (noCover != null)
		{
			noCoverFile = keepImage(noCover, "noCover.png");
		}
		// The file name and the md5 are stored together or removed together, so a reader never
		// finds one without the other.
		if (noCoverFile == null)
		{
			preferences.edit().remove("SHARED_NO_COVER_FILE_NAME").remove("SHARED_NO_COVER_FILE_MD5").commit();
		}
		else
		{
			preferences.edit().putString("SHARED_NO_COVER_FILE_NAME", noCoverFile)
					.putString("SHARED_NO_COVER_FILE_MD5", profile.getNoCoverMd5()).commit();
		}

		// Both buttons write through one editor and a single commit, so their two keys change
		// together.
		SharedPreferences.Editor editor = preferences.edit();
		keepButton(editor, "SHARED_WEATHER_BUTTON_DATA", profile.getWeatherAudioUrl(), "WeatherButton",
				profile.getWeatherAlertEnabledImgUrl(), profile.getWeatherAlertEnabledImgMd5(),
				profile.getWeatherAlertPressedImgUrl(), profile.getWeatherAlertPressedImgMd5());
		keepButton(editor, "SHARED_TRAFFIC_BUTTON_DATA", profile.getTrafficUrl(), "TrafficButton",
				profile.getTrafficAlertEnabledImgUrl(), profile.getTrafficAlertEnabledImgMd5(),
				profile.getTrafficAlertPressedImgUrl(), profile.getTrafficAlertPressedImgMd5());
		editor.commit();
	}

	private void keepButton(SharedPreferences.Editor editor, String preferenceKey, String featureUrl, String name,
			String enabledUrl, String enabledMd5, String pressedUrl, String pressedMd5)
	{
		ButtonDrawableData button = new ButtonDrawableData();
		// Needs both the feature url and the enabled image url. The pressed image is tried only
		// when the enabled one was. Loads run synchronously through loadImage, not on another
		// thread.
		if (!TextUtils.isEmpty(featureUrl) && !TextUtils.isEmpty(enabledUrl))
		{
			button.setEnabled(new ButtonDrawableData.Data(name + "Enabled", enabledUrl, enabledMd5, ""));
			new LoadDataImageRunnable(button.getEnabled(), imageLoader, context).loadImage();
			if (!TextUtils.isEmpty(pressedUrl))
			{
				button.setPressed(new ButtonDrawableData.Data(name + "Pressed", pressedUrl, pressedMd5, ""));
				new LoadDataImageRunnable(button.getPressed(), imageLoader, context).loadImage();
			}
		}
		// Stored as JSON only when hasFile reports a file; otherwise the key is removed, which
		// clears a button kept for an earlier station.
		JSONObject json = button.hasFile() ? new ButtonDrawableData.Serelizer().serialize(button, null) : null;
		if (json == null)
		{
			editor.remove(preferenceKey);
		}
		else
		{
			editor.putString(preferenceKey, json.toString());
		}
	}

	private String keepImage(ImageLoaderResult image, String fileName)
	{
		// Prefers the loader's own cache file. Otherwise the raw bytes are written into the app's
		// files directory, replacing any file of the same name. Any failure is logged and returns
		// null, which the caller treats as no image.
		if (image.hasCachedFile() && image.getCachedFile() != null)
		{
			return image.getCachedFile().getAbsolutePath();
		}
		try
		{
			File file = new File(context.getFilesDir(), fileName);
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(image.getRawImage());
			}
			finally
			{
				out.close();
			}
			return file.getAbsolutePath();
		}
		catch (Exception ex)
		{
			LogFactory.get().e(StationLoaderHelper.class, "fail to keep " + fileName, ex);
			return null;
		}
	}

	private void preloadStationIcons(MultistationMaster master)
	{
		for (MultistationItem item : master.getStations())
		{
			if (!TextUtils.isEmpty(item.getIcon()) && !TextUtils.isEmpty(item.getIconMd5()))
			{
				imageLoader.loadImage(item.getIcon(), URLEncoder.encode(item.getIcon()), item.getIconMd5(), true);
			}
		}
	}

	private void loadStationData(StationProfile selected)
	{
		// The selected profile passes through test point 1102 before use, the same point
		// loadStationProfile applies.
		final StationProfile profile = testingHelper.prepareTestData(1102, selected, context);
		// SimpleDataCallback also runs on error or timeout, then with a null AdMaster. The station
		// still loads in that case, and useStationProfile only logs the missing master.
		mirabexHttpUtils.getAdSdkMaster(profile.getAdSdkUrl(), handler, new SimpleDataCallback<AdMaster>()
		{
			@Override
			public void run()
			{
				useStationProfile(profile, getParam());
				// The documents need network calls, so they return to the worker. openMainActivity
				// is posted only when every document has loaded.
				execute(new Runnable()
				{
					@Override
					public void run()
					{
						if (loadStationDocuments(profile))
						{
							post(openMainActivity);
						}
					}
				});
			}
		});
	}

	/** The station's settings, as StartHelper.useSelectedStationProfile keeps them. */
	private void useStationProfile(StationProfile profile, AdMaster adMaster)
	{
		// Set first, because loadStationDocuments later passes adManager.getAdMaster() to
		// onSliderMasterLoaded.
		adManager.setAdMaster(adMaster);
		preferences().edit().putInt("SampleRateFromService", profile.getSampleRate())
				.putInt("ChannelsCountFromService", profile.getChannelCount())
				.putString("MASTER_STATION_ICON_URL", profile.getLogoUrl())
				.putString("MASTER_STATION_ICON_MD5", profile.getLogoMd5()).commit();
		if (adMaster != null)
		{
			AdMaster.AdType interstitial = adMaster.byName("interstitial");
			if (interstitial != null && interstitial.getData() != null)
			{
				// The interstitial delay defaults to 0 when absent. The skip flags go through
				// isSet, so "1" or "true" in any letter case turns them on. A missing key reads as
				// "" and turns them off.
				interstitialController.prefs().adInterstitialShowDelay().set((long) interstitial.getData().optInt("delay", 0));
				interstitialController.prefs().skipInterstitialAfterVideo().set(isSet(interstitial.getData().optString("skip")));
				interstitialController.prefs().skipInterstitialAfterBackground()
						.set(isSet(interstitial.getData().optString("bg_skip")));
			}
			// The preroll url is written only when the ad master has preroll parameters; otherwise
			// the stored value stays as it was.
			if (adMaster.getPrerollAudioParameters() != null)
			{
				setPrerollAudioUrl(context, adMaster.getPrerollAudioParameters().getPreRollAudioUrl());
			}
		}
		else
		{
			LogFactory.get().e(StationLoaderHelper.class, "AdMaster is null");
		}
		// Ad sync settings are written only when the profile carries them; otherwise the stored
		// ones stay unchanged.
		if (profile.getAdSync() != null)
		{
			adSyncController.prefs().adSyncUrl().set(profile.getAdSync().adSyncUrl);
			adSyncController.prefs().adSyncPool().set(profile.getAdSync().adSyncPoll);
			adSyncController.prefs().adSyncEnabled().set(profile.getAdSync().adSync);
		}
		interstitialController.prefs().adVideoRestartDelay().set(profile.getAdPrerollVideoRestartInBackground());
		trafficHelper.setTrafficUrl(profile.getTrafficUrl());
		dataManager.setStationProfile(profile);
		uiManager.prepareStyles(profile);
		// Kept through the static setters, so the getters can read them without this helper.
		setCallSign(context, profile.getCallSign());
		setMultistationCallSign(context, profile.getMultistationCallSign());
		setStationGroupName(context, profile.getGroupName());
		setStationStreamUrlSrc(context, profile.getStreamUrlSrc());
		setAlarmIntroUrl(context, profile.getAlarmIntro());
		analyticsHelper.resetSession(context);
		// Only this decoder type has the not-available image preload; other decoders skip it.
		if (imageDecoder instanceof TunekastImageDecoder)
		{
			((TunekastImageDecoder) imageDecoder).preloadNotAvalableImage(context);
		}
		storageDAO.backupData(StationProfile.class, profile);
		// Runs directly on the current thread, not posted, with the test-prepared profile.
		if (onStationProfileSelected != null)
		{
			onStationProfileSelected.setParam(profile);
			onStationProfileSelected.run();
		}
	}

	/** Slider (podcast stations), menu, now playing and page master, as StartHelper.loadStationData loads them. */
	private boolean loadStationDocuments(StationProfile profile)
	{
		// Type 3 stations also need a slider, and a failed slider load stops the chain before the
		// menu is requested. Every later failure returns false the same way, after load has posted
		// the error. Documents already backed up by earlier steps stay stored.
		if (profile.getStationType() == 3)
		{
			SliderMaster slider = load(profile.getSliderUrl(), SliderMaster.class);
			if (slider == null)
			{
				return false;
			}
			slider = testingHelper.prepareTestData(5600, slider, context);
			storageDAO.backupData(SliderMaster.class, slider);
			if (onSliderMasterLoaded != null)
			{
				// The array holds profile, slider and ad master, in that order, so the receiver
				// must read them by position.
				onSliderMasterLoaded.setParam(new Object[] {profile, slider, adManager.getAdMaster()});
				post(onSliderMasterLoaded);
			}
		}

		// Test point 1132 may rewrite the menu url before the request.
		NavigationControl navigation = load(profile.getNavigationControlUrl(), NavigationControl.class, 1132);
		if (navigation == null)
		{
			return false;
		}
		navigation = testingHelper.prepareTestData(5600, navigation, context);
		// A second hook receives the menu together with the profile and handler; its return value
		// is not used.
		testingHelper.prepareTestData(TestingHelper.POINT_NAVIGATION_HOOK, navigation, context, profile, handler);
		storageDAO.backupData(NavigationControl.class, navigation);

		// An empty bottom bar url is not an error: an empty BottomBarControl is stored instead,
		// unlike every other document here.
		BottomBarControl bottomBar = TextUtils.isEmpty(profile.getBottomBarUrl()) ? new BottomBarControl()
				: load(profile.getBottomBarUrl(), BottomBarControl.class);
		if (bottomBar == null)
		{
			return false;
		}
		storageDAO.backupData(BottomBarControl.class, bottomBar);

		CurrentMaster current = load(profile.getCurrentUrl(), CurrentMaster.class, 1131);
		if (current == null)
		{
			return false;
		}
		storageDAO.backupData(CurrentMaster.class, current);
		// The interstitial image ad settings come from the now-playing data and are stored marked
		// as complete.
		AdInterstitialData imageAd = new AdInterstitialData();
		imageAd.setLoadComplete(true);
		imageAd.setParameters(current.getAdInterstitialImageParameters());
		imageAd.setPartnerId(current.getAdInterstitialImagePartnerId());
		imageAd.setSiteId(current.getAdInterstitialImageSiteId());
		imageAd.setAdLibType(current.getAdInterstitialImageLibType());
		interstitialController.prefs().adInterstitialPool().set(current.getAdInterstitialPoll());
		interstitialController.prefs().saveAdInterstitialData(imageAd);
		// Set only after its ad data is saved, so the field keeps its earlier value if any step
		// above failed.
		currentMaster = current;

		PageMaster pageMaster = load(profile.getPageMasterUrl(), PageMaster.class);
		if (pageMaster == null)
		{
			return false;
		}
		storageDAO.backupData(PageMaster.class, pageMaster);
		// Banner size, poll time and ids from the page master are saved as JSON in preferences
		// under the tag name.
		AdRequestProperties banner = new AdRequestProperties();
		banner.setWidthFromString(pageMaster.getAdWidth());
		banner.setHeightFromString(pageMaster.getAdHeight());
		banner.setPollTime(pageMaster.getAdPoll());
		banner.setAdParameters(pageMaster.getAdParamaters());
		banner.setSiteId(pageMaster.getAdSiteId());
		banner.setPartnerId(pageMaster.getAdPartnerId());
		banner.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");
		JSONSharedPreferencesStorage.save(banner, preferences());
		// The video ad settings also come from the page master; reaching the end means every
		// document loaded.
		AdInterstitialData videoAd = new AdInterstitialData();
		videoAd.setSiteId(pageMaster.getAdVideoSiteId());
		videoAd.setPartnerId(pageMaster.getAdVideoPartnerId());
		videoAd.setParameters(pageMaster.getAdVideoParameters());
		videoAd.setAdLibType(pageMaster.getAdVideoLibType());
		videoAd.setLoadComplete(true);
		interstitialController.prefs().savePageMasterAdVideoData(videoAd);
		return true;
	}

	/**
	 * @param urlPoints the test points the url passes, as StartHelper passes it
	 */
	private <T> T load(String url, Class<T> modelClass, int... urlPoints)
	{
		// An empty url counts as a failure of its own, and the error names the missing document.
		if (TextUtils.isEmpty(url))
		{
			fail("the station profile has no " + modelClass.getSimpleName() + " url", null);
			return null;
		}
		// The common dynamic parameters are added first, then each test point in the order given.
		// With no points, as for the slider, the url is only extended; the menu passes point 1132
		// once.
		String fullUrl = mirabexHttpUtils.setCommonDynamicParameters(url);
		for (int point : urlPoints)
		{
			fullUrl = testingHelper.prepareTestData(point, fullUrl);
		}
		T model = mirabexHttpUtils.getDataSync(fullUrl, modelClass, handler);
		// A null result posts the error here, so callers only need to return false.
		if (model == null)
		{
			fail("fail to load " + modelClass.getSimpleName() + " from " + url, null);
		}
		return model;
	}

	private static boolean isSet(String flag)
	{
		// Accepts "1" or "true" in any letter case; null, "", "0" or "yes" give false.
		return "1".equals(flag) || "true".equalsIgnoreCase(flag);
	}

	/**
	 * @return whether the app's version changed since the last start (cached station profiles are then reloaded)
	 */
	private boolean checkVersionCode()
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The stored default of -1 makes a first install count as changed. The new code is
			// written at once, so the next call in the same run returns false.
			if (preferences().getInt("SHARED_APP_VERSION_CODE", -1) != info.versionCode)
			{
				preferences().edit().putInt("SHARED_APP_VERSION_CODE", info.versionCode).commit();
				return true;
			}
		}
		catch (Exception ex)
		{
			// If the package information cannot be read, the method reports no change and cached
			// profiles stay in use.
			LogFactory.get().e(StationLoaderHelper.class, "no app version information", ex);
		}
		return false;
	}

	private void fail(String message, Exception ex)
	{
		// Every failed step ends here: the error is logged, the screen's error callback is posted,
		// and nothing further is queued.
		LogFactory.get().e(StationLoaderHelper.class, message, ex);
		post(onShowErrorMessage);
	}

	private void execute(Runnable work)
	{
		// After dispose, new steps are dropped silently instead of reaching the shut-down
		// executor.
		if (!disposed)
		{
			executor.execute(work);
		}
	}

	private void post(Runnable runnable)
	{
		// A null callback is skipped, as is anything after dispose, so each callback setter is
		// optional as far as post is concerned.
		if (runnable != null && !disposed)
		{
			handler.post(runnable);
		}
	}

	private SharedPreferences preferences()
	{
		// Fetched on each call, so a context set later with setContext is used.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// ---- the station list

	/**
	 * Hands back the kept station list (as it is on the first call after the start loaded it, else after checking its
	 * md5 with the server) or the list loaded anew.
	 */
	public static void restoreOrLoadMultistations(Context context, final String url, final boolean isFirst,
			final MirabexHttpUtils mirabexHttpUtils, final StorageDAO storageDAO, final HandlerWrapper handler,
			final DataCallback<MultistationMaster> callback)
	{
		// Each call starts its own thread, independent of the executor and of dispose. The result
		// or the exception reaches the callback through the given handler.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MultistationMaster kept = storageDAO.hasEmptyRestore(MultistationMaster.class) ? null
						: storageDAO.restoreData(MultistationMaster.class);
				try
				{
					// On the first call with a stored list, no request is made. Otherwise
					// loadMultistations checks or reloads the list, starting from the one already
					// restored.
					final MultistationMaster master = isFirst && kept != null ? kept
							: loadMultistations(url, kept, mirabexHttpUtils, storageDAO, handler);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onReady(master);
						}
					});
				}
				catch (final Exception ex)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onError(ex);
						}
					});
				}
			}
		}, "StationListLoader").start();
	}

	private static MultistationMaster loadMultistations(String url, MultistationMaster kept,
			MirabexHttpUtils mirabexHttpUtils, StorageDAO storageDAO, HandlerWrapper handler) throws Exception
	{
		// Failures throw instead of calling fail. The static caller reports them through its
		// callback, and loadMultiStations reports them through fail.
		if (TextUtils.isEmpty(url))
		{
			throw new IllegalStateException("the station profile has no station list url");
		}
		// With no list passed in, the stored one is the base for the checksum check and for the
		// last played station.
		if (kept == null && !storageDAO.hasEmptyRestore(MultistationMaster.class))
		{
			kept = storageDAO.restoreData(MultistationMaster.class);
		}
		String listUrl = mirabexHttpUtils.setCommonDynamicParameters(url);
		if (kept != null && kept.getListMd5() != null)
		{
			// The checksum is requested with the data parameter set to md5. The reply's list md5
			// is compared ignoring case, so "AB12" matches "ab12".
			MultistationMaster checksum = mirabexHttpUtils.getDataSync(MirabexHttpUtils.replaceParameter(listUrl, "data", "md5"),
					MultistationMaster.class, handler);
			if (checksum == null)
			{
				throw new java.io.IOException("no station list md5 from " + url);
			}
			if (kept.getListMd5().equalsIgnoreCase(checksum.getListMd5()))
			{
				// An unchanged list is kept; only its update time is refreshed and backed up.
				kept.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
				storageDAO.backupData(MultistationMaster.class, kept);
				return kept;
			}
		}
		MultistationMaster loaded = mirabexHttpUtils.getDataSync(listUrl, MultistationMaster.class, handler);
		if (loaded == null)
		{
			throw new java.io.IOException("no station list from " + url);
		}
		// A new list takes over the last played station id from the kept one, or null when no list
		// was kept.
		loaded.setLastPlayedStationId(kept == null ? null : kept.getLastPlayedStationId());
		loaded.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
		storageDAO.backupData(MultistationMaster.class, loaded);
		return loaded;
	}

	public static void clearStatinProfilesCache(StorageDAO storageDAO)
	{
		// Removes the current profile's backup plus every file and temp key matching
		// "StationProfile.*". This includes "StationProfile_Master" and the "StationProfile_id"
		// keys written by loadSelectedStation.
		storageDAO.removeData(StationProfile.class);
		ArrayList<String> keys = storageDAO.getKeysInFiles("StationProfile.*", 0);
		for (String key : keys)
		{
			storageDAO.removeKeyInFiles(key);
		}
		for (String key : storageDAO.getKeysInTemp("StationProfile.*", 0))
		{
			storageDAO.removeKeyInTemp(key);
		}
	}

	// ---- kept values

	private static SharedPreferences preferences(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void keep(Context context, String key, String value)
	{
		// commit writes synchronously, so the value is in place before this method returns.
		preferences(context).edit().putString(key, value).commit();
	}

	public static String getLastStationProfileKey(Context context)
	{
		// Defaults to the master key, so an install that never chose a station loads the master
		// profile.
		return preferences(context).getString(SHARED_LAST_STATION_PROFILE_KEY, MASTER_PROFILE_KEY);
	}

	public static String getLastStationProfileUrl(Context context)
	{
		return preferences(context).getString(SHARED_LAST_STATION_PROFILE_URL, "");
	}

	public static boolean isFirstStart(Context context)
	{
		// True until manageFirstStartValue stores false.
		return preferences(context).getBoolean(SHARED_IS_FIRST_START, true);
	}

	public static void manageFirstStartValue(Context context, boolean isFirstStart)
	{
		preferences(context).edit().putBoolean(SHARED_IS_FIRST_START, isFirstStart).commit();
	}

	public static long getCloseAlarmDelay(Context context)
	{
		// The context is not read; the result is always CLOSE_ALARM_DELAY.
		return CLOSE_ALARM_DELAY;
	}

	public static void setCallSign(Context context, String value)
	{
		keep(context, SHARED_CALL_SIGN, value);
	}

	public static String getCallSign(Context context)
	{
		return preferences(context).getString(SHARED_CALL_SIGN, "");
	}

	public static void setMultistationCallSign(Context context, String value)
	{
		keep(context, SHARED_MULTISTATION_CALL_SIGN, value);
	}

	public static String getMultistationCallSign(Context context)
	{
		return preferences(context).getString(SHARED_MULTISTATION_CALL_SIGN, "");
	}

	public static void setStationGroupName(Context context, String value)
	{
		keep(context, SHARED_STATION_GROUP_NAME, value);
	}

	public static String getStationGroupName(Context context)
	{
		return preferences(context).getString(SHARED_STATION_GROUP_NAME, "");
	}

	public static void setStationStreamUrlSrc(Context context, String value)
	{
		keep(context, SHARED_STREAM_URL_SRC, value);
	}

	public static String getStationStreamUrlSrc(Context context)
	{
		return preferences(context).getString(SHARED_STREAM_URL_SRC, "");
	}

	public static void setAlarmIntroUrl(Context context, String value)
	{
		keep(context, SHARED_ALARM_INTRO_URL, value);
	}

	public static String getAlarmIntroUrl(Context context)
	{
		return preferences(context).getString(SHARED_ALARM_INTRO_URL, "");
	}

	public static void setPrerollAudioUrl(Context context, String value)
	{
		keep(context, SHARED_PREROLL_AUDIO_URL, value);
	}

	public static String getPrerollAudioUrl(Context context)
	{
		return preferences(context).getString(SHARED_PREROLL_AUDIO_URL, "");
	}

	// ---- setters

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setExecutor(ExecutorService executor)
	{
		// Replaces the executor for later steps; dispose shuts down only the one set at that
		// moment.
		this.executor = executor;
	}

	public void setStationProfile(StationProfile stationProfile)
	{
		this.stationProfile = stationProfile;
	}

	public void setMultistationMaster(MultistationMaster multistationMaster)
	{
		this.multistationMaster = multistationMaster;
	}

	public void setMirabexHttpUtils(MirabexHttpUtils mirabexHttpUtils)
	{
		this.mirabexHttpUtils = mirabexHttpUtils;
	}

	public void setImageLoader(ImageLoader imageLoader)
	{
		this.imageLoader = imageLoader;
	}

	public void setImageDecoder(ImageDecoder imageDecoder)
	{
		this.imageDecoder = imageDecoder;
	}

	public void setCurrentMasterAtlasCache(AtlasCache currentMasterAtlasCache)
	{
		this.currentMasterAtlasCache = currentMasterAtlasCache;
	}

	public void setConfig(Config config)
	{
		this.config = config;
	}

	public void setInterstitialController(InterstitialController interstitialController)
	{
		this.interstitialController = interstitialController;
	}

	public void setAdManager(AdManager adManager)
	{
		this.adManager = adManager;
	}

	public void setAdSyncController(AdSyncController adSyncController)
	{
		this.adSyncController = adSyncController;
	}

	public void setAdIdProviderHelper(AdIdProviderHelper adIdProviderHelper)
	{
		this.adIdProviderHelper = adIdProviderHelper;
	}

	public void setStorageDAO(StorageDAO storageDAO)
	{
		this.storageDAO = storageDAO;
	}

	public void setDataManager(DataManager dataManager)
	{
		this.dataManager = dataManager;
	}

	public void setUiManager(UiManager uiManager)
	{
		this.uiManager = uiManager;
	}

	public void setAnalyticsHelper(AnalyticsHelper analyticsHelper)
	{
		this.analyticsHelper = analyticsHelper;
	}

	public void setTestingHelper(TestingHelper testingHelper)
	{
		this.testingHelper = testingHelper;
	}

	public void setTrafficHelper(TrafficHelper trafficHelper)
	{
		this.trafficHelper = trafficHelper;
	}

	public void setOmnitureHelper(OmnitureHelper omnitureHelper)
	{
		this.omnitureHelper = omnitureHelper;
	}

	public void setGigyaHelper(GigyaHelper gigyaHelper)
	{
		this.gigyaHelper = gigyaHelper;
	}

	/**
	 * Like the other callbacks, it may stay unset: post skips null, and the chain stops at that
	 * point.
	 */
	public void setContinueStartMultistation(Runnable continueStartMultistation)
	{
		this.continueStartMultistation = continueStartMultistation;
	}

	public void setContinueStartMaster(Runnable continueStartMaster)
	{
		this.continueStartMaster = continueStartMaster;
	}

	public void setOpenMainActivity(Runnable openMainActivity)
	{
		this.openMainActivity = openMainActivity;
	}

	public void setOnShowErrorMessage(Runnable onShowErrorMessage)
	{
		this.onShowErrorMessage = onShowErrorMessage;
	}

	public void setOnSliderMasterLoaded(RunnableWithParams<Object[]> onSliderMasterLoaded)
	{
		this.onSliderMasterLoaded = onSliderMasterLoaded;
	}

	public void setOnStationProfileSelected(RunnableWithParams<StationProfile> onStationProfileSelected)
	{
		this.onStationProfileSelected = onStationProfileSelected;
	}

	public void setOnCheckUserRegistration(RunnableWithParams<Boolean> onCheckUserRegistration)
	{
		this.onCheckUserRegistration = onCheckUserRegistration;
	}

	public void setAfterStationsFirstLoaded(LoadCompleteListener afterStationsFirstLoaded)
	{
		this.afterStationsFirstLoaded = afterStationsFirstLoaded;
	}

	public void setStationProfileImageLoaded(LoadImageComplete stationProfileImageLoaded)
	{
		this.stationProfileImageLoaded = stationProfileImageLoaded;
	}

	/**
	 * Downloads a weather/traffic button image and records its file in the button's data.
	 */
	public static class LoadDataImageRunnable implements Runnable
	{
		private final ButtonDrawableData.Data data;
		private final ImageLoader imageLoader;
		private final Context context;

		public LoadDataImageRunnable(ButtonDrawableData.Data data, ImageLoader imageLoader, Context context)
		{
			this.data = data;
			this.imageLoader = imageLoader;
			this.context = context;
		}

		@Override
		public void run()
		{
			// Lets the same load be handed to a thread or executor; keepButton calls loadImage
			// directly instead.
			loadImage();
		}

		public void loadImage()
		{
			// Synchronous. With no image, the file path stays unset and only a warning is logged.
			// A cache file is used when present; otherwise the bytes are written as the data name
			// plus ".png", for example "WeatherButtonEnabled.png".
			ImageLoaderResult image = imageLoader.loadImage(data.getUrl(), data.getName(), data.getMd5(), true);
			if (image == null)
			{
				LogFactory.get().w(StationLoaderHelper.class, "fail to load " + data.getName() + " from " + data.getUrl());
				return;
			}
			if (image.hasCachedFile() && image.getCachedFile() != null)
			{
				data.setFilePath(image.getCachedFile().getAbsolutePath());
				return;
			}
			try
			{
				File file = new File(context.getFilesDir(), data.getName() + ".png");
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					out.write(image.getRawImage());
				}
				finally
				{
					out.close();
				}
				data.setFilePath(file.getAbsolutePath());
			}
			catch (Exception ex)
			{
				LogFactory.get().e(StationLoaderHelper.class, "fail to keep " + data.getName(), ex);
			}
		}
	}
}
