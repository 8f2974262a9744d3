/*
 * Drives app start-up as a state machine on its own worker thread. It loads the station profile
 * and, in multistation mode, a station list and the chosen station's profile; then splash and
 * button images, ad settings, and finally navigation, current-master, page-master and slider data.
 * The worker loop dispatches on the shared state field, and each step sets the next state. Steps
 * that need the UI or an async ad-master callback set WAIT, so the loop sleeps and polls once a
 * second until versionCheckedContinueRun, continueAfterRegistration,
 * userSelectMultistationContinueLoad or a callback sets the next state. Results go to shared
 * preferences, storageDAO and the Listener, and the loop ends in WORK_COMPLETE, WORK_ERROR or
 * WORK_INTERRUPTED with one matching listener call.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.StationLoaderHelper.LoadDataImageRunnable;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.ImageLoader.ImageLoaderResult;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import roboguice.RoboGuice;

public class StartHelper {
    /**
     * Step codes for the worker loop in doWork. WORK_COMPLETE, WORK_ERROR and WORK_INTERRUPTED end
     * the loop. NONE and WAIT make it sleep 1 s per pass and poll. Every other code runs one step
     * in the switch.
     */
    public static class States {
        public static final int WORK_COMPLETE = 100;
        public static final int WORK_ERROR = 101;
        public static final int WAIT = 103;
        public static final int WORK_INTERRUPTED = 104;
        public static final int NONE = -1;
        public static final int START = 0;
        public static final int LOAD_MASTER_STATION_PROFILE = 1;
        public static final int LOAD_MASTER_STATION_IMAGES = 3;
        public static final int MASTER_CONTINUE_LOAD = 4;
        public static final int MASTER_REGISTRATION_COMPLETE = 8;
        public static final int CHECK_AND_LOAD_MULTISTATION_LIST = 20;
        public static final int LOAD_MULTISTATION_PROFILE = 21;
        public static final int LOAD_MULTISTAION_MASTER_STATION_IMAGES = 22;
        public static final int MULTISTATION_REGISTRATION_COMPLETE = 23;
        public static final int MULTISTATION_CONTINUE_LOAD = 24;
    }

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private AdManager adManager;

    @Inject
    private AdSyncController adSyncController;

    @Inject
    private InterstitialController interstitialController;

    @Inject
    private DataManager dataManager;

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private TrafficHelper trafficHelper;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private Config config;

    @Inject
    private OmnitureHelper omnitureHelper;

    @Inject
    private AnalyticsHelper analyticsHelper;

    @Inject
    private AdIdProviderHelper adIdProviderHelper;

    @Inject
    private UiManager uiManager;

    //State
    private int state = States.NONE;

    /**
     * Used for preferences, resources, the app files directory and the injector.
     */
    private Context context;

    /**
     * Handed to every mirabexHttpUtils call, and used in getStationProfile to post the Omniture
     * app-start call.
     */
    private HandlerWrapper handler;

    /**
     * Receives progress and terminal events. Most calls come from the worker thread, onStarted
     * comes from whoever calls start(), and some come from inside the SimpleDataCallback run
     * methods.
     */
    private Listener listener;

    /**
     * Created and started in the constructor; interrupt() targets it.
     */
    private Thread workingThread = null;

    /**
     * Profile loaded with isMasterStation true. In multistation mode it supplies the station list
     * URL.
     */
    private StationProfile masterStationProfile;
    /**
     * Profile of the station picked from the multistation list. Only getStationProfile with
     * isMasterStation false sets it.
     */
    private StationProfile multistationStationProfile;
    /**
     * Station list restored from storageDAO or downloaded in loadMultistationMaster.
     * getStationProfile with isMasterStation false writes the last played station id into it, so
     * it must already be set then.
     */
    private MultistationMaster multistationMaster;

    // extra data for multistation workflow
    private MultistationItem selectedStation;
    /**
     * Set from the multistation config property in prepareAndStartLoad. versionCheckedContinueRun
     * reads it to pick the next branch.
     */
    private boolean isMultistation = false;

    /**
     * Default shared preferences, holding the start-up flags, cached paths and profile keys
     * written below.
     */
    private SharedPreferences preferences;

    /**
     * Injects dependencies, then starts the worker at once. The worker polls in state NONE,
     * sleeping 1 s per pass, until start() moves it to START, so start() may be called any time
     * after construction.
     */
    public StartHelper(Context context, HandlerWrapper handler, Listener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Must run before the thread starts, since doWork uses the injected fields.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);

        workingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doWork();
            }
        }, "StartHelperThread");
        workingThread.start();
    }

    /**
     * Null until the master profile step has loaded a profile.
     */
    public StationProfile getMasterStationProfile() {
        return masterStationProfile;
    }

    /**
     * Null before loadMultistationMaster runs, and reset to null when the list cannot be loaded.
     */
    public MultistationMaster getMultistationMaster() {
        return multistationMaster;
    }

    public StationProfile getMultistationStationProfile() {
        return multistationStationProfile;
    }

    public ImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    /**
     * When the worker is in its 1 s sleep, the interrupt surfaces as InterruptedException. That
     * ends the loop in WORK_INTERRUPTED and calls listener.onInterrupted.
     */
    public void interrupt() {
        workingThread.interrupt();
    }

    /**
     * onStarted runs on the caller's thread before the state changes, so the listener hears of the
     * start before the worker's first step runs.
     */
    public void start() {
        LogFactory.get().i(StartHelper.class, "start");
        listener.onStarted();
        setState(States.START);
    }

    /**
     * Writes under the object's monitor. Steps and outside callers such as
     * versionCheckedContinueRun use it to hand the loop its next step.
     */
    private void setState(int state) {
        synchronized (this) {
            this.state = state;
        }
    }

    /**
     * Runs on StartHelperThread. Each pass executes the step for the current state, that step sets
     * the next one, and the loop exits at a terminal state. A Throwable from any step ends in
     * WORK_ERROR. Exactly one of onComplete, onError or onInterrupted is then called on this
     * thread.
     */
    private void doWork() {
        while (state != States.WORK_COMPLETE
                && state != States.WORK_ERROR
                && state != States.WORK_INTERRUPTED) {
            try {
                switch (state) {
                    // START reads the multistation flag and moves to LOAD_MASTER_STATION_PROFILE.
                    case States.START:
                        LogFactory.get().i(StartHelper.class, "work : start");
                        prepareAndStartLoad();
                        break;
                    // The master profile uses an empty update URL and the cache key
                    // StationProfile_Master. The step ends in WAIT until checkAppVersion is
                    // answered.
                    case States.LOAD_MASTER_STATION_PROFILE:
                        LogFactory.get().i(StartHelper.class, "work : load master station profile");
                        getStationProfile(true, "", "StationProfile_Master");
                        break;
                    // Single-station path after the version check: images first, then the
                    // registration gate chooses between WAIT and MASTER_REGISTRATION_COMPLETE.
                    case States.LOAD_MASTER_STATION_IMAGES:
                        LogFactory.get().i(StartHelper.class, "work : load master station profile images");
                        loadImagesForStationProfile(masterStationProfile);
                        checkNeedToShowUserRegistration(true);
                        break;
                    case States.MASTER_CONTINUE_LOAD:
                        LogFactory.get().i(StartHelper.class, "work : master - continue load");
                        loadStationData(masterStationProfile);
                        break;
                    // Applies the chosen profile; its ad-master callback later sets
                    // MASTER_CONTINUE_LOAD.
                    case States.MASTER_REGISTRATION_COMPLETE:
                        LogFactory.get().i(StartHelper.class, "work : registration complete");
                        useSelectedStationProfile(true);
                        break;
                    // Reached only in multistation mode, after the master profile passed the
                    // version check.
                    case States.CHECK_AND_LOAD_MULTISTATION_LIST:
                        LogFactory.get().i(StartHelper.class, "work : check and load multistation list");
                        loadMultistationMaster(masterStationProfile);
                        break;
                    // Runs after a saved selection is found, or after
                    // userSelectMultistationContinueLoad stores the user's pick.
                    case States.LOAD_MULTISTATION_PROFILE:
                        LogFactory.get().i(StartHelper.class, "work : load multistation profile");
                        getMultistatiomProfile();
                        break;
                    // Multistation counterpart of the image and registration step, applied to the
                    // selected station's profile.
                    case States.LOAD_MULTISTAION_MASTER_STATION_IMAGES:
                        LogFactory.get().i(StartHelper.class, "work : load multistation master station images");
                        loadImagesForStationProfile(multistationStationProfile);
                        checkNeedToShowUserRegistration(false);
                        break;
                    case States.MULTISTATION_REGISTRATION_COMPLETE:
                        LogFactory.get().i(StartHelper.class, "work : multistation registration complete");
                        useSelectedStationProfile(false);
                        break;
                    case States.MULTISTATION_CONTINUE_LOAD:
                        LogFactory.get().i(StartHelper.class, "work : multistation - continue load");
                        loadStationData(multistationStationProfile);
                        break;
                }
                // Only idle states sleep. A step that moves straight to another working state runs
                // on the next pass without delay, e.g. CHECK_AND_LOAD_MULTISTATION_LIST to
                // LOAD_MULTISTATION_PROFILE.
                if (state == States.NONE || state == States.WAIT) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                LogFactory.get().e(StartHelper.class, "Work interrupted. State = " + state, e);
                state = States.WORK_INTERRUPTED;
            } catch (Throwable e) {
                LogFactory.get().e(StartHelper.class, "Work error. State = " + state, e);
                state = States.WORK_ERROR;
            }
        }

        if (state == States.WORK_COMPLETE) {
            LogFactory.get().i(StartHelper.class, "work : complete success");
            listener.onComplete();
        } else if (state == States.WORK_ERROR) {
            LogFactory.get().i(StartHelper.class, "work : work error");
            listener.onError();
        } else if (state == States.WORK_INTERRUPTED) {
            LogFactory.get().i(StartHelper.class, "work : interrupted");
            listener.onInterrupted();
        }
    }

    /**
     * Called from outside after listener.checkAppVersion, and isMaster must echo the flag passed
     * there. In multistation mode, true goes to the list check and false goes to the selected
     * station's images. Single-station mode always goes to the master images. canContinue false
     * ends the run as interrupted.
     */
    public void versionCheckedContinueRun(boolean canContinue, boolean isMaster) {
        if (canContinue) {
            if (isMultistation) {
                if (isMaster) {
                    setState(States.CHECK_AND_LOAD_MULTISTATION_LIST);
                } else {
                    setState(States.LOAD_MULTISTAION_MASTER_STATION_IMAGES);
                }
            } else {
                setState(States.LOAD_MASTER_STATION_IMAGES);
            }
        } else {
            setState(States.WORK_INTERRUPTED);
        }
    }

    /**
     * Registration is shown only while SHARED_REGISTRATION_WAS_SHOWN is false and the
     * supportUserRegistration config value parses as true. Boolean.parseBoolean accepts only true
     * in any case, so TRUE shows it and 1 does not. Otherwise the flow goes straight to the
     * matching REGISTRATION_COMPLETE state. This class only reads the flag.
     */
    private void checkNeedToShowUserRegistration(boolean isMaster) {
        boolean needToShowCustomRegistration = false;
        if (!preferences.getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false)) {
            try {
                String flagString = config.getProperty("supportUserRegistration");
                if (!TextUtils.isEmpty(flagString)) {
                    needToShowCustomRegistration = Boolean.parseBoolean(flagString);
                }
            } catch (Exception ex) {
                needToShowCustomRegistration = false;
                LogFactory
                        .get()
                        .e(SplashActivity.class,
                                "Check user registration: fail to parse string from config",
                                ex);
            }
        }

        if (needToShowCustomRegistration) {
            // в этом случае продолжим необходимые операции после регистрации
            setState(States.WAIT);
            // The worker stays in WAIT until continueAfterRegistration is called with the same
            // isMaster value.
            listener.onNeedToShowRegistration(isMaster);
        } else {
            setState(isMaster ? States.MASTER_REGISTRATION_COMPLETE : States.MULTISTATION_REGISTRATION_COMPLETE);
        }
    }

    /**
     * Resume point after the registration screen. It sets the same state the gate would have set
     * had no registration been needed.
     */
    public void continueAfterRegistration(boolean isMaster) {
        setState(isMaster ? States.MASTER_REGISTRATION_COMPLETE : States.MULTISTATION_REGISTRATION_COMPLETE);
    }

    /**
     * Get remaining station data from server. <br/>
     * <br/>
     * States: <br/>
     * WORK_COMPLETE <br/>
     * WORK_ERROR <br/>
     *
     * @param stationProfile
     */
    public void loadStationData(StationProfile stationProfile) {
        // Once set, every later fetch is skipped, so the first failing request decides the error
        // and no WORK_COMPLETE follows.
        boolean errorFound = false;

        boolean hasNavigationUrl = !TextUtils.isEmpty(stationProfile.getNavigationControlUrl());
        boolean hasCurrentUrl = !TextUtils.isEmpty(stationProfile.getCurrentUrl());
        boolean hasTickerUrl = !TextUtils.isEmpty(stationProfile.getRssUrl());
        boolean hasPageMaster = !TextUtils.isEmpty(stationProfile.getPageMasterUrl());
        // Type code 3 marks stations that need a slider feed, and for them a slider URL is also
        // required.
        boolean isSliderStation = stationProfile.getStationType() == 3;
        boolean hasSliderUrl = !TextUtils.isEmpty(stationProfile.getSliderUrl());

        // All four URLs must be non-empty, plus the slider URL for type 3. For example, a type 3
        // profile with an empty slider URL goes to the else branch and ends in WORK_ERROR without
        // any request.
        if (hasNavigationUrl && hasCurrentUrl && hasTickerUrl && hasPageMaster && (
                isSliderStation && hasSliderUrl || !isSliderStation)) {
            if (isSliderStation) {
                // Each URL gets the common dynamic parameters added before the blocking
                // getDataSync call on this worker thread.
                String sliderURL = mirabexHttpUtils.setCommonDynamicParameters(stationProfile.getSliderUrl());
                SliderMaster sliderMaster = mirabexHttpUtils.getDataSync(sliderURL, SliderMaster.class, handler);
                if (sliderMaster == null) {
                    errorFound = true;
                    LogFactory.get().e(StartHelper.class, "fail to load slider, url: " + sliderURL);
                    setState(States.WORK_ERROR);
                } else {
                    // The value returned by prepareTestData replaces the loaded one before it is
                    // backed up and passed on.
                    sliderMaster = testingHelper.prepareTestData(5600, sliderMaster,
                            context);
                    storageDAO.backupData(SliderMaster.class, sliderMaster);
                    listener.onSliderLoaded(sliderMaster);
                }
            }

            if (!errorFound) {
                String navigationURL = mirabexHttpUtils
                        .setCommonDynamicParameters(stationProfile.getNavigationControlUrl());
                navigationURL = testingHelper.prepareTestData(1132, navigationURL);
                NavigationControl navigationControl = mirabexHttpUtils.getDataSync(navigationURL, NavigationControl.class,
                        handler);
                if (navigationControl != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Parce NavigationControl finished");
                    navigationControl = testingHelper.prepareTestData(5600,
                            navigationControl, context);
                    storageDAO.backupData(NavigationControl.class, navigationControl);
                    // getSizeWithoutAd is only logged. The empty check below uses getSize and only
                    // logs; it does not stop the load.
                    int counter = navigationControl.getSizeWithoutAd();

                    LogFactory.get().i(StationLoaderHelper.class, "NavigationControl counting = " + counter);

                    if(navigationControl.getSize() == 0) {
                        LogFactory.get().e(StationLoaderHelper.class, "Menu elements not found!");
                    }

                    // test hook: lets you test the absence of the menu in the navigationControl request
                    Object testNavigation = testingHelper.prepareTestData(TestingHelper.POINT_NAVIGATION_HOOK, navigationControl,
                            context, stationProfile, handler);
                    // Menu images are fetched only when the hook returns non-null, but
                    // onNavigationLoaded fires either way.
                    if(testNavigation != null) {
                        downloadMenuImagesAndSliderMaster(navigationControl);
                    }
                    listener.onNavigationLoaded(navigationControl);
                } else {
                    errorFound = true;
                    LogFactory.get().e(StartHelper.class, "fail to load navigation, url: " + navigationURL);
                    setState(States.WORK_ERROR);
                }
            }

            if (!errorFound) {
                String currentMasterURL = mirabexHttpUtils.setCommonDynamicParameters(stationProfile.getCurrentUrl());
                currentMasterURL = testingHelper.prepareTestData(1131, currentMasterURL);
                CurrentMaster currentMaster = mirabexHttpUtils.getDataSync(currentMasterURL, CurrentMaster.class, handler);
                if (currentMaster != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Current master parse finished");
                    storageDAO.backupData(CurrentMaster.class, currentMaster);

                    // Interstitial settings come from the current master. They are saved with
                    // loadComplete true, together with the poll value, before the listener is
                    // told.
                    AdInterstitialData adInterstitialData = new AdInterstitialData();
                    adInterstitialData.setLoadComplete(true);
                    adInterstitialData.setParameters(currentMaster.getAdInterstitialImageParameters());
                    adInterstitialData.setPartnerId(currentMaster.getAdInterstitialImagePartnerId());
                    adInterstitialData.setSiteId(currentMaster.getAdInterstitialImageSiteId());
                    adInterstitialData.setAdLibType(currentMaster.getAdInterstitialImageLibType());

                    interstitialController.prefs().adInterstitialPool().set(currentMaster.getAdInterstitialPoll());
                    interstitialController.prefs().saveAdInterstitialData(adInterstitialData);

                    listener.onCurrentMasterLoaded(currentMaster);
                } else {
                    errorFound = true;
                    LogFactory.get().e(StartHelper.class, "fail to load current master, url: " + currentMasterURL);
                    setState(States.WORK_ERROR);
                }
            }

            // Page master is the last fetch. It has no listener call and only fills ad
            // preferences.
            if (!errorFound) {
                String pageMasterUrl = mirabexHttpUtils.setCommonDynamicParameters(stationProfile.getPageMasterUrl());
                PageMaster pageMaster = mirabexHttpUtils.getDataSync(pageMasterUrl, PageMaster.class, handler);
                if (pageMaster != null) {
                    LogFactory.get().i(StationLoaderHelper.class, "Page master parse finished");
                    storageDAO.backupData(PageMaster.class, pageMaster);

                    // Banner request properties are stored as JSON under the
                    // SHARED_PAGE_MASTER_AD_PROPERTIES tag in the default preferences.
                    AdRequestProperties adRequestProperties = new AdRequestProperties();
                    adRequestProperties.setWidthFromString(pageMaster.getAdWidth());
                    adRequestProperties.setHeightFromString(pageMaster.getAdHeight());
                    adRequestProperties.setPollTime(pageMaster.getAdPoll());
                    adRequestProperties.setAdParameters(pageMaster.getAdParamaters());
                    adRequestProperties.setSiteId(pageMaster.getAdSiteId());
                    adRequestProperties.setPartnerId(pageMaster.getAdPartnerId());
                    adRequestProperties.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");
                    JSONSharedPreferencesStorage.save(adRequestProperties,
                            PreferenceManager.getDefaultSharedPreferences(context));

                    // Video ad settings from the page master are stored separately from the
                    // current master's interstitial data.
                    AdInterstitialData adInterstitialData = new AdInterstitialData();
                    adInterstitialData.setSiteId(pageMaster.getAdVideoSiteId());
                    adInterstitialData.setPartnerId(pageMaster.getAdVideoPartnerId());
                    adInterstitialData.setParameters(pageMaster.getAdVideoParameters());
                    adInterstitialData.setAdLibType(pageMaster.getAdVideoLibType());
                    adInterstitialData.setLoadComplete(true);
                    interstitialController.prefs().savePageMasterAdVideoData(adInterstitialData);

                } else {
                    errorFound = true;
                    LogFactory.get().e(StartHelper.class, "fail to load page master, url: " + pageMasterUrl);
                    setState(States.WORK_ERROR);
                }
            }

            // errorFound is still false here only after the slider (when needed), navigation,
            // current master and page master have all loaded.
            if (!errorFound) {
                setState(States.WORK_COMPLETE);
            }
        } else {
            // Collects which of the navigation, current, ticker and slider URLs are missing, then
            // appends the whole profile to the log line.
            String message = "";
            if (!hasNavigationUrl) {
                message += " Navigation url is null.";
            }

            if (!hasCurrentUrl) {
                message += " Current master url is null.";
            }

            if (!hasTickerUrl) {
                message += " Tiker url is null.";
            }

            if (isSliderStation && !hasSliderUrl) {
                message += " Slider url is empty.";
            }

            message += " stationProfile:" + stationProfile;

            LogFactory.get().e(StartHelper.class, "Error : " + message);
            setState(States.WORK_ERROR);
        }
    }

    /**
     * Walks every menu item except those named ad and loads its enabled image synchronously
     * through SimpleTrimDrawable, keyed by name plus _enabled. For example, an item named news
     * uses news_enabled. Both URL and MD5 must be non-empty, and failures are only logged, so the
     * start-up flow never stops here.
     */
    private void downloadMenuImagesAndSliderMaster(NavigationControl navigationControl) {
        for (int i = 0; i < navigationControl.getSize(); i++) {
            MenuItem mi = navigationControl.getMenuItems().get(i);
            if (!mi.getName().equals("ad")) {
                String hashKey = mi.getName() + "_enabled";
                if (!StringUtils.isEmpty(mi.getEnableUrl()) && !StringUtils.isEmpty(mi.getEnableMd5())) {
                    if (SimpleTrimDrawable.loadSimpleTrimDrawable(context, mi.getEnableUrl(), hashKey,
                            mi.getEnableMd5(), imageLoader, imageDecoder) != null) {
                        LogFactory
                                .get()
                                .i(StationLoaderHelper.class,
                                        "Image : " + hashKey + " url : " + mi.getEnableUrl());
                    } else {
                        LogFactory
                                .get()
                                .w(StationLoaderHelper.class,
                                        "Fail to load: " + hashKey + " url : " + mi.getEnableUrl());
                    }
                } else {
                    LogFactory
                            .get()
                            .w(StationLoaderHelper.class,
                                    "fail to load Enabled menu image, url is empty!");
                }
            }
        }
    }

    /**
     * Applies a loaded profile app-wide. It sets WAIT and fetches the ad SDK master
     * asynchronously. The callback writes audio, ad, ad-sync, traffic and station settings, backs
     * the profile up, notifies the listener and sets the matching CONTINUE_LOAD state. A null
     * profile ends in WORK_ERROR.
     */
    public void useSelectedStationProfile(boolean isMaster) {
        final StationProfile profile = isMaster ? masterStationProfile : multistationStationProfile;

        LogFactory.get().i(StationLoaderHelper.class,
                "onUseSelectedStationProfile with " + "isMaster = " + isMaster
                        + " profileData = " + profile.getDisplayStationName());
        if (profile == null) {
            LogFactory.get().i(StationLoaderHelper.class, "useSelectedStationProfile: profile == null");
            setState(States.WORK_ERROR);
        } else {
            // The callback applies and backs up this test-prepared copy, not the stored field.
            final StationProfile finalProfile = testingHelper.prepareTestData(1102, profile, this.context);

            LogFactory.get().i(StationLoaderHelper.class, "Parse stationProfile finished");
            // WAIT must be set before the async call so the loop idles until the callback sets the
            // next state.
            setState(States.WAIT);
            mirabexHttpUtils.getAdSdkMaster(finalProfile.getAdSdkUrl(), handler, new SimpleDataCallback<AdMaster>() {
                @Override
                public void run() {
                    AdMaster adMaster = getParam();
                    StartHelper.this.adManager.setAdMaster(adMaster);

                    // Stream format and logo values come from the profile and are written with a
                    // synchronous commit().
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StartHelper.this.context);
                    Editor editor = preferences.edit();
                    editor.putInt("SampleRateFromService", finalProfile.getSampleRate());
                    editor.putInt("ChannelsCountFromService", finalProfile.getChannelCount());
                    editor.putString("MASTER_STATION_ICON_URL", finalProfile.getLogoUrl());
                    editor.putString("MASTER_STATION_ICON_MD5", finalProfile.getLogoMd5());
                    editor.commit();

                    // A null ad master skips the interstitial and preroll settings, but the rest
                    // of the callback still runs.
                    if (adMaster != null) {
                        AdMaster.AdType adInterstitialType =
                                adMaster.byName("interstitial");
                        if (adInterstitialType != null && adInterstitialType.getData() != null) {
                            // Interstitial options come from the interstitial entry's JSON data.
                            // delay defaults to 0. skip and bg_skip count as true only for 1 or
                            // true in any case, so TRUE gives true and yes gives false.
                            int delay = adInterstitialType.getData().optInt("delay", 0);
                            StartHelper.this.interstitialController.prefs().adInterstitialShowDelay()
                                    .set((long) delay);

                            String skipStr = adInterstitialType.getData().optString("skip", "false");
                            boolean skip =
                                    "1".equalsIgnoreCase(skipStr) || "true"
                                            .equalsIgnoreCase(skipStr);
                            StartHelper.this.interstitialController.prefs().skipInterstitialAfterVideo()
                                    .set(skip);

                            skipStr = adInterstitialType.getData().optString("bg_skip", "false");
                            skip =
                                    "1".equalsIgnoreCase(skipStr) || "true"
                                            .equalsIgnoreCase(skipStr);
                            StartHelper.this.interstitialController.prefs()
                                    .skipInterstitialAfterBackground()
                                    .set(skip);
                        }

                        if (adMaster.getPrerollAudioParameters() != null) {
                            StationLoaderHelper.setPrerollAudioUrl(
                                    StartHelper.this.context,
                                    adMaster.getPrerollAudioParameters().getPreRollAudioUrl());
                        }
                    } else {
                        LogFactory.get().e("AdMaster is null");
                    }

                    // Ad-sync URL, poll and enabled flag are copied from the profile's ad-sync
                    // block whether or not an ad master arrived.
                    StartHelper.this.adSyncController.prefs()
                            .adSyncUrl()
                            .set(finalProfile.getAdSync().adSyncUrl);
                    StartHelper.this.adSyncController.prefs()
                            .adSyncPool()
                            .set(finalProfile.getAdSync().adSyncPoll);
                    StartHelper.this.adSyncController.prefs()
                            .adSyncEnabled()
                            .set(finalProfile.getAdSync().adSync);

                    StartHelper.this.interstitialController.prefs().adVideoRestartDelay()
                            .set(finalProfile
                                    .getAdPrerollVideoRestartInBackground());

                    StartHelper.this.trafficHelper.setTrafficUrl(finalProfile.getTrafficUrl());

                    // The data manager and UI styles switch to this profile before the listener is
                    // told.
                    StartHelper.this.dataManager.setStationProfile(finalProfile);
                    StartHelper.this.uiManager.prepareStyles(finalProfile);

                    StationLoaderHelper.setCallSign(StartHelper.this.context,
                            finalProfile.getCallSign());
                    StationLoaderHelper.setMultistationCallSign(
                            StartHelper.this.context, finalProfile.getMultistationCallSign());
                    StationLoaderHelper.setStationGroupName(
                            StartHelper.this.context, finalProfile.getGroupName());

                    StationLoaderHelper.setStationStreamUrlSrc(
                            StartHelper.this.context,
                            finalProfile.getStreamUrlSrc());

                    StationLoaderHelper.setAlarmIntroUrl(StartHelper.this.context,
                            finalProfile.getAlarmIntro());

                    // Restarts the analytics session for the newly applied station.
                    StartHelper.this.analyticsHelper.resetSession(StartHelper.this.context);

                    // Only a TunekastImageDecoder preloads its not-available image; other decoders
                    // are left alone.
                    if (StartHelper.this.imageDecoder instanceof TunekastImageDecoder) {
                        TunekastImageDecoder decoder =
                                (TunekastImageDecoder) StartHelper.this.imageDecoder;
                        decoder.preloadNotAvalableImage(StartHelper.this.context);
                    }

                    // сохраним в память
                    StartHelper.this.storageDAO.backupData(StationProfile.class, finalProfile);

                    // оповестим всех
                    StartHelper.this.listener.onStationProfileSelected(isMaster);
                    // This state is set last, so the loop leaves WAIT only after all the settings
                    // above are written.
                    setState(isMaster ? States.MASTER_CONTINUE_LOAD : States.MULTISTATION_CONTINUE_LOAD);
                }
            });
        }
    }

    /**
     * Called from outside after askMultistation. It stores the pick and resumes the worker at
     * LOAD_MULTISTATION_PROFILE.
     */
    public void userSelectMultistationContinueLoad(MultistationItem selectedStation) {
        this.selectedStation = selectedStation;
        setState(States.LOAD_MULTISTATION_PROFILE);
    }

    /**
     * Fails with WORK_ERROR when no station is selected or its profile URL is empty. Otherwise the
     * cache key is StationProfile_id plus the station id, so id 42 gives StationProfile_id42. That
     * key and the URL are recorded as the last profile before getStationProfile loads it.
     */
    private void getMultistatiomProfile() {
        if (selectedStation == null || TextUtils.isEmpty(selectedStation.getNxtSrnUrl())) {
            LogFactory.get().e(StartHelper.class,
                    "Selected multistation is nul or station profile url is null");
            setState(States.WORK_ERROR);
        } else {
            final String stationProfileNameKey = "StationProfile_id" + selectedStation.getStationId();

            preferences.edit()
                    .putString("SHARED_LAST_STATION_PROFILE_KEY", stationProfileNameKey)
                    .putString("SHARED_LAST_STATION_PROFILE_URL", selectedStation.getNxtSrnUrl())
                    .commit();

            getStationProfile(false, selectedStation.getNxtSrnUrl(), stationProfileNameKey);
        }
    }

    /**
     * Keeps the station list current with one small request when possible. A cached list is
     * checked against the md5 form of the list URL and reused when the MD5 values match, ignoring
     * case. With no cache, a missing cached MD5 or a mismatch, it downloads the full list. It then
     * resumes the last selected station or waits for the user to pick one.
     */
    private void loadMultistationMaster(StationProfile masterStationProfile) {
        boolean needLoadMultistationList = true;
        boolean hasError = false;

        // если мы тут первый раз сохраняем null
        MultistationMaster savedMultistation = storageDAO.restoreData(MultistationMaster.class);
        multistationMaster = savedMultistation;

        LogFactory.get().i("StartHelper", "savedMultistation = " + savedMultistation);
        if (savedMultistation != null) {
            // A cached list is treated as an error, not reused, when the master profile has no
            // list URL.
            if (TextUtils.isEmpty(masterStationProfile.getStationListUrl())) {
                LogFactory.get().e(StartHelper.class,
                        "loadMultistationMaster: get md5, getStationListUrl() is null. StationProfile: "
                                + masterStationProfile);
                hasError = true;
                multistationMaster = null;
                setState(States.WORK_ERROR);
            } else {
                String url =
                        mirabexHttpUtils
                                .setCommonDynamicParameters(masterStationProfile.getStationListUrl());
                // Replacing the data parameter with md5 requests the checksum form of the same
                // list.
                url = MirabexHttpUtils.replaceParameter(url, "data", "md5");
                MultistationMaster loadedMultistation =
                        mirabexHttpUtils.getDataSync(url, MultistationMaster.class, handler);
                if (loadedMultistation != null) {
                    LogFactory.get().i("StartHelper", "multistationMaster2 = " + multistationMaster);

                    if (multistationMaster != null && multistationMaster.getListMd5() != null) {
                        String newMD5 = loadedMultistation.getListMd5();
                        String existMD5 = multistationMaster.getListMd5();
                        if (existMD5.equalsIgnoreCase(newMD5)) {
                            needLoadMultistationList = false;
                            // Matching checksums keep the cached list and only refresh its update
                            // time.
                            multistationMaster.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
                            // обновим время чекнутого списка
                            storageDAO.backupData(MultistationMaster.class, multistationMaster);
                        }
                    }

                } else {
                    LogFactory.get().e(StartHelper.class, "loadMultistationMaster: get md5, fail to get data");
                    hasError = true;
                    setState(States.WORK_ERROR);
                }

            }
        }

        if (!hasError) {
            if (needLoadMultistationList) {
                String url = masterStationProfile.getStationListUrl();
                url = mirabexHttpUtils.setCommonDynamicParameters(url);
                MultistationMaster loadedMultistation =
                        mirabexHttpUtils.getDataSync(url, MultistationMaster.class, handler);
                if (loadedMultistation != null) {
                    // Carries the last played station id over from the cached list so a fresh
                    // download keeps the user's station. With no cache it starts empty.
                    if (multistationMaster != null) {
                        LogFactory.get().i("StartHelper", "multistationMasterLastPlayedStationId = " +
                                multistationMaster.getLastPlayedStationId());
                        loadedMultistation.setLastPlayedStationId(multistationMaster.getLastPlayedStationId());
                    } else {
                        loadedMultistation.setLastPlayedStationId(null);
                    }

                    // обновим время чекнутого списка
                    loadedMultistation.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());

                    multistationMaster = loadedMultistation;
                    storageDAO.backupData(MultistationMaster.class, multistationMaster);

                    // Preloads icons with the URL-encoded icon URL as cache name and the item's
                    // MD5. Items missing either are only logged.
                    for (MultistationItem item : multistationMaster.getStations()) {
                        if (StringUtils.isEmpty(item.getIcon()) || StringUtils.isEmpty(item.getIconMd5())) {
                            LogFactory
                                    .get()
                                    .w(StationLoaderHelper.class,
                                            "preloadMultistationIcons: empty url or md5 station: "
                                                    + item);
                        } else {
                            String encodedIcon = URLEncoder.encode(item.getIcon());
                            imageLoader.loadImage(item.getIcon(), encodedIcon, item.getIconMd5(), true);
                        }
                    }

                } else {
                    // A failed full download drops the cached list as well.
                    multistationMaster = null;
                    hasError = true;
                    LogFactory.get().e(StartHelper.class, "fail to load multistation");
                    setState(States.WORK_ERROR);
                }
            }

            if (!hasError) {
                // обновим выбранную станцию
                selectedStation = multistationMaster.getLastSelectedMultistationItem();
                LogFactory.get().i("StartHelper", "selectedStation = " + selectedStation);

                if (selectedStation != null) {
                    setState(States.LOAD_MULTISTATION_PROFILE);
                } else {
                    // покажем запрос на выбор станции
                    setState(States.WAIT);
                    listener.askMultistation();
                }
            }
        } else {
            LogFactory.get().i("AndroidAutoUiTest", "setState is StartHelper has error");
            setState(States.WORK_ERROR);
        }
    }

    /**
     * Splash URL and MD5 must both be present; otherwise nothing is loaded and the saved splash
     * MD5 is removed. No-cover and weather/traffic images are loaded only on the splash branch.
     */
    private void loadImagesForStationProfile(StationProfile stationProfile) {
        if (!TextUtils.isEmpty(stationProfile.getSplashScreenUlr())
                && !TextUtils.isEmpty(stationProfile.getSplashScreenMd5())) {
            // get splash image
            ImageLoaderResult splash =
                    imageLoader.loadImage(stationProfile.getSplashScreenUlr(),
                            "splash.png", stationProfile.getSplashScreenMd5(), true);
            // A null splash result clears SHARED_RESUME_ACTIVITY_BACKGROUND_MD5 so no old MD5
            // stays behind. A loaded splash is passed to the listener and its MD5 saved.
            if (splash == null) {
                preferences
                        .edit()
                        .remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5")
                        .commit();
            } else {
                listener.onSplashImageLoaded(splash, stationProfile.getDisplayStationName());
                preferences.edit()
                        .putString("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5",
                                stationProfile.getSplashScreenMd5()).commit();
            }

            loadNoCoverImageForStationProfle(stationProfile);
            loadWeatherAndTrafficMenuImages(stationProfile);
        } else {
            LogFactory.get().e(StationLoaderHelper.class,
                    "Load station profile images: Splash screen url is null");
            preferences
                    .edit()
                    .remove("SHARED_RESUME_ACTIVITY_BACKGROUND_MD5")
                    .commit();
        }
    }

    /**
     * The key is absent on a fresh install, so the default true counts as a first start. This
     * class only reads it.
     */
    private boolean isFirstStart() {
        return preferences.getBoolean("SHARED_IS_FITST_START", true);
    }

    /**
     * On a first start, or when a restore is requested and the stored buffer version is not 1,
     * writes the default buffer preferences and marks buffer version 1. Example: a changed version
     * with stored 0 writes the defaults. A changed version with stored 1, not on a first start,
     * leaves the user's values.
     */
    static void checkBufferSizeVersion(Context context, boolean isFirstStart,
                                        boolean needRestoreDefaultVersion) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();
        int bufferVersion = sharedPreferences.getInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 0);
        if (isFirstStart || (needRestoreDefaultVersion && bufferVersion != 1)) {
            String totalBufferSizeDefault =
                    resources.getString(R.string.total_buffer_size_default);
            String bufferStartPlayDefault =
                    resources.getString(R.string.buffer_start_play_default);
            String bufferResumeDownloadDefault =
                    resources.getString(R.string.buffer_resume_download_default);

            Editor editor = sharedPreferences.edit();
            editor.putInt("SHARED_DROP_AUDIO_BIFFER_SIZE", 1)
                    .putString(context.getString(R.string.pref_total_buffer_size),
                            totalBufferSizeDefault)
                    .putString(context.getString(R.string.pref_buffer_start_play),
                            bufferStartPlayDefault)
                    .putString(context.getString(R.string.pref_buffer_resume_download),
                            bufferResumeDownloadDefault)
                    .putInt(context.getString(R.string.pref_buffer_size_mode), 1)
                    .commit();
        }
    }

    /**
     * Returns true and stores the new code when the installed version code differs from
     * SHARED_APP_VERSION_CODE, which reads -1 when absent; returns false when they are equal.
     * Example: stored -1 and installed 57 gives true and stores 57, and the next call gives false.
     * On a lookup exception it returns true without storing anything.
     */
    private boolean checkVersionCode(Context context) {
        boolean result = true;
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVerionCode = packageInfo.versionCode;
            int savedVersioonCode = preferences.getInt("SHARED_APP_VERSION_CODE", -1);
            if (currentVerionCode != savedVersioonCode) {
                preferences.edit().putInt("SHARED_APP_VERSION_CODE", currentVerionCode)
                        .commit();
            } else {
                result = false;
            }
        } catch (Exception ex) {
            LogFactory.get().e(StationLoaderHelper.class,
                    "Load station profile: can`t get App version information", ex);
        }

        return result;
    }

    /**
     * Loads a station profile from cache or network and stores it under stationProfileNameKey. It
     * then sets WAIT and fetches the ad master, whose callback ends by asking the listener to
     * check the app version. An empty updateURL means the master profile request. For
     * isMasterStation false, multistationMaster and selectedStation must already be set.
     */
    private void getStationProfile(final boolean isMasterStation, final String updateURL,
                                   final String stationProfileNameKey) {
        StationProfile localStationProfile = null;

        // check App version and buffer version
        boolean versionHasChanged = checkVersionCode(context);
        boolean isFirstStart = isFirstStart();
        // Buffer defaults are restored on a first start or after an app update. checkVersionCode
        // stores the new code on its first call, so in multistation mode only the master profile
        // call sees a change, and the later station call may reuse its cache.
        checkBufferSizeVersion(context, isFirstStart, versionHasChanged);

        // get station profile
        if (!versionHasChanged && !storageDAO.hasEmptyRestoreInFiles(stationProfileNameKey)) {
            // The cached profile is used only when the version is unchanged and storageDAO does
            // not report the key as empty.
            LogFactory.get().i(StationLoaderHelper.class,
                    "Load station profile: use cached, for: " + stationProfileNameKey);
            localStationProfile =
                    storageDAO.restoreDataFromFilesWithParam(StationProfile.class,
                            stationProfileNameKey, false);
        }

        // A skipped cache or a null restore falls through to a blocking network load.
        if (localStationProfile == null) {
            LogFactory.get().i(StationLoaderHelper.class,
                    "Load station profile: Load, for: " + stationProfileNameKey);
            // The request URL is recorded before loading; it is empty for the master profile.
            preferences
                    .edit()
                    .putString("SHARED_GET_STATION_PROFILE_URL", updateURL)
                    .commit();

            if (TextUtils.isEmpty(updateURL)) {
                localStationProfile = mirabexHttpUtils.getStationProfileSync(handler);
            } else {
                localStationProfile =
                        mirabexHttpUtils
                                .getStationProfileNoInitMasterSync(updateURL, handler);
            }
        }

        if (localStationProfile != null) {
            if (isMasterStation) {
                masterStationProfile = localStationProfile;
            } else {
                LogFactory.get().i("AndroidAutoUiTest", "isMultistation in getStationProfile");
                multistationStationProfile = localStationProfile;
                // Marks the selected station as last played and persists the list, so the id is
                // stored with it.
                multistationMaster.setLastPlayedStationId(selectedStation.getStationId());
                storageDAO.backupData(MultistationMaster.class, multistationMaster);
            }

            if (localStationProfile.getStreamUrls() == null) {
                LogFactory.get().i(StationLoaderHelper.class,
                        "loadStationProfile: localStationProfile.getStreamUrls() == null");
            } else {
                LogFactory
                        .get()
                        .i(StationLoaderHelper.class,
                                "loadStationProfile: localStationProfile.getStreamUrls().size() = "
                                        + localStationProfile.getStreamUrls().size());
            }

            LogFactory.get().i(StationLoaderHelper.class,
                    "loadStationProfile: saving stationProfile");
            // Saved under the same key the cache check reads, including after a fresh download.
            storageDAO.backupDataToFiles(stationProfileNameKey, localStationProfile);

            LogFactory.get().i(StationLoaderHelper.class,
                    "loadStationProfile: saved stationProfile");

            // Posted through the handler, with the call sign bound as the runnable's parameter.
            handler.post(new RunnableWithParams<String>(localStationProfile.getCallSign()) {
                @Override
                public void run() {
                    omnitureHelper.onAppStart(context, getParam());
                }
            });

            // The test-prepared profile drives the ad callback below, while the unprepared one is
            // what the profile fields and files keep.
            StationProfile finalStationProfile = testingHelper.prepareTestData(1102,
                    localStationProfile, this.context);
            preferences.edit().putString("SHARED_LAST_STATION_PROFILE_KEY",
                    stationProfileNameKey).commit();

            // WAIT is set before the async ad request so the loop idles. The next working state
            // comes only from outside, via versionCheckedContinueRun.
            setState(States.WAIT);

            LogFactory.get().i("AndroidAutoUiTest", "pre on get ad master");
            mirabexHttpUtils.getAdSdkMaster(finalStationProfile.getAdSdkUrl(), handler,
                    new SimpleDataCallback<AdMaster>() {
                        @Override
                        public void run() {
                            // Unlike useSelectedStationProfile, this callback writes only the
                            // interstitial, preroll, traffic and alarm values.
                            StartHelper.this.adManager.setAdMaster(getParam());

                            if (StartHelper.this.adManager.getAdMaster() != null) {
                                AdMaster.AdType adInterstitialType =
                                        getParam().byName("interstitial");
                                if (adInterstitialType != null && adInterstitialType.getData() != null) {
                                    int delay = adInterstitialType.getData().optInt("delay", 0);
                                    interstitialController.prefs().adInterstitialShowDelay()
                                            .set((long) delay);

                                    String skipStr = adInterstitialType.getData().optString("skip", "false");
                                    boolean skip =
                                            "1".equalsIgnoreCase(skipStr) || "true"
                                                    .equalsIgnoreCase(skipStr);
                                    interstitialController.prefs().skipInterstitialAfterVideo()
                                            .set(skip);

                                    skipStr = adInterstitialType.getData().optString("bg_skip", "false");
                                    skip =
                                            "1".equalsIgnoreCase(skipStr) || "true"
                                                    .equalsIgnoreCase(skipStr);
                                    interstitialController.prefs().skipInterstitialAfterBackground()
                                            .set(skip);
                                }

                                if (getParam().getPrerollAudioParameters() != null) {
                                    StationLoaderHelper.setPrerollAudioUrl(
                                            StartHelper.this.context,
                                            getParam().getPrerollAudioParameters()
                                                    .getPreRollAudioUrl());
                                }
                            } else {
                                LogFactory.get().e("AdMaster is null");
                            }

                            trafficHelper.setTrafficUrl(finalStationProfile.getTrafficUrl());

                            StationLoaderHelper.setAlarmIntroUrl(context,
                                    finalStationProfile.getAlarmIntro());

                            setState(States.WAIT);
                            LogFactory.get().i("AndroidAutoUiTest", "pre on check app version");
                            // The worker stays in WAIT until the listener answers through
                            // versionCheckedContinueRun.
                            listener.checkAppVersion(isMasterStation);
                        }
                    });
        } else {
            LogFactory.get().e(StationLoaderHelper.class, "load station profile error");
            setState(States.WORK_ERROR);
        }
    }

    /**
     * If the image loader has a cached file, its path is used. Otherwise the raw bytes are written
     * to noCover.png in the app files directory, replacing any old copy. Path and MD5 are saved
     * together. A write failure, a null result or an empty URL removes both keys, so neither is
     * left from a failed load.
     */
    private void loadNoCoverImageForStationProfle(StationProfile stationProfile) {
        String noCoverUrl = stationProfile.getNoCoverUrl();
        String noCoverMd5 = stationProfile.getNoCoverMd5();

        if (!TextUtils.isEmpty(noCoverUrl)) {
            ImageLoaderResult noCoverImage =
                    imageLoader.loadImage(noCoverUrl, "nocover", noCoverMd5, true);
            if (noCoverImage != null) {
                if (noCoverImage.hasCachedFile() && noCoverImage.getCachedFile() != null) {
                    String fileName = noCoverImage.getCachedFile().getAbsolutePath();
                    preferences.edit()
                            .putString("SHARED_NO_COVER_FILE_NAME", fileName)
                            .putString("SHARED_NO_COVER_FILE_MD5", noCoverMd5)
                            .commit();
                } else {
                    try {
                        File noCoverFile =
                                new File(context.getFilesDir(), "noCover.png");

                        if (noCoverFile.exists()) {
                            noCoverFile.delete();
                        }

                        FileOutputStream fos = new FileOutputStream(noCoverFile);
                        fos.write(noCoverImage.getRawImage());
                        fos.close();

                        String fileName = noCoverFile.getAbsolutePath();
                        preferences.edit()
                                .putString("SHARED_NO_COVER_FILE_NAME", fileName)
                                .putString("SHARED_NO_COVER_FILE_MD5", noCoverMd5)
                                .commit();
                    } catch (Exception ex) {
                        preferences.edit()
                                .remove("SHARED_NO_COVER_FILE_NAME")
                                .remove("SHARED_NO_COVER_FILE_MD5")
                                .commit();
                        LogFactory.get().e(StationLoaderHelper.class,
                                "fail to store noCover.png", ex);
                    }
                }

            } else {
                preferences.edit()
                        .remove("SHARED_NO_COVER_FILE_NAME")
                        .remove("SHARED_NO_COVER_FILE_MD5")
                        .commit();
            }
        } else {
            preferences.edit()
                    .remove("SHARED_NO_COVER_FILE_NAME")
                    .remove("SHARED_NO_COVER_FILE_MD5")
                    .commit();
        }
    }

    /**
     * Builds the enabled image and an optional pressed image for weather, which needs weather
     * audio and enabled image URLs, and for traffic, which needs traffic and enabled image URLs.
     * Each image is loaded synchronously. Each button's serialized data is saved only when it has
     * a file, and its key is removed otherwise. When neither button qualifies, the preferences are
     * left as they were.
     */
    private void loadWeatherAndTrafficMenuImages(StationProfile stationProfile) {
        String weatherButtonData = null;
        String trafficButtonData = null;

        boolean needUpdate = false;

        ButtonDrawableData weatherData = null;
        if (!TextUtils.isEmpty(stationProfile.getWeatherAudioUrl())
                && !TextUtils.isEmpty(stationProfile.getWeatherAlertEnabledImgUrl())) {
            needUpdate = true;
            weatherData = new ButtonDrawableData();
            weatherData.setEnabled(new ButtonDrawableData.Data("WeatherButtonEnabled",
                    stationProfile.getWeatherAlertEnabledImgUrl(),
                    stationProfile.getWeatherAlertEnabledImgMd5(), ""));

            if (!TextUtils.isEmpty(stationProfile.getWeatherAlertPressedImgUrl())) {
                weatherData.setPressed(new ButtonDrawableData.Data("WeatherButtonPressed",
                        stationProfile.getWeatherAlertPressedImgUrl(),
                        stationProfile.getWeatherAlertPressedImgMd5(), ""));
            }
        }

        ButtonDrawableData trafficData = null;
        if (!TextUtils.isEmpty(stationProfile.getTrafficUrl())
                && !TextUtils.isEmpty(stationProfile.getTrafficAlertEnabledImgUrl())) {
            needUpdate = true;
            trafficData = new ButtonDrawableData();
            trafficData.setEnabled(new ButtonDrawableData.Data("TrafficButtonEnabled",
                    stationProfile.getTrafficAlertEnabledImgUrl(),
                    stationProfile.getTrafficAlertEnabledImgMd5(), ""));

            if (!TextUtils.isEmpty(stationProfile.getTrafficAlertPressedImgUrl())) {
                trafficData.setPressed(new ButtonDrawableData.Data(
                        "TrafficButtonEnabledPressed",
                        stationProfile.getTrafficAlertPressedImgUrl(),
                        stationProfile.getTrafficAlertPressedImgMd5(), ""));
            }
        }

        if (needUpdate) {
            if (weatherData != null) {
                LoadDataImageRunnable liWeather =
                        new LoadDataImageRunnable(weatherData.getEnabled(), imageLoader,
                                context);
                // loadImage runs on the worker thread, so each download blocks this start-up step.
                liWeather.loadImage();

                if (weatherData.getPressed() != null) {
                    LoadDataImageRunnable liWeatherPressed =
                            new LoadDataImageRunnable(weatherData.getPressed(), imageLoader,
                                    context);
                    liWeatherPressed.loadImage();
                }
            }

            if (trafficData != null) {
                LoadDataImageRunnable liTraffic =
                        new LoadDataImageRunnable(trafficData.getEnabled(), imageLoader,
                                context);
                liTraffic.loadImage();

                if (trafficData.getPressed() != null) {
                    LoadDataImageRunnable trafficPressedImg =
                            new LoadDataImageRunnable(trafficData.getPressed(), imageLoader,
                                    context);
                    trafficPressedImg.loadImage();
                }
            }

            // save settings

            ButtonDrawableData.Serelizer serelizer = new ButtonDrawableData.Serelizer();

            JSONObject objectWeather = null;
            // Serialization is tried only when hasFile is true. A null or empty result leads to
            // the key being removed below.
            if (weatherData != null && weatherData.hasFile()) {
                objectWeather = serelizer.serialize(weatherData, null);
                if (objectWeather != null) {
                    weatherButtonData = objectWeather.toString();
                }
            }

            JSONObject objectTraffic = null;
            if (trafficData != null && trafficData.hasFile()) {
                objectTraffic = serelizer.serialize(trafficData, null);
                if (objectTraffic != null) {
                    trafficButtonData = objectTraffic.toString();
                }
            }

            Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();

            if (TextUtils.isEmpty(weatherButtonData)) {
                editor.remove("SHARED_WEATHER_BUTTON_DATA");
            } else {
                editor.putString("SHARED_WEATHER_BUTTON_DATA", weatherButtonData);
            }

            if (TextUtils.isEmpty(trafficButtonData)) {
                editor.remove("SHARED_TRAFFIC_BUTTON_DATA");
            } else {
                editor.putString("SHARED_TRAFFIC_BUTTON_DATA", trafficButtonData);
            }

            editor.commit();
        }
    }

    /**
     * Only the exact string 1 turns multistation on. Any other value, including null or true,
     * gives single-station mode.
     */
    private void prepareAndStartLoad() {
        String multiStationString = config.getProperty("multistation");

        if ("1".equals(multiStationString)) {
            LogFactory.get().i("AndroidAutoUiTest", "isMultistation in StartHelper prepare");
            this.isMultistation = true;
            mirabexHttpUtils.setFirstRequestForMultistation(true);
        } else {
            LogFactory.get().i("AndroidAutoUiTest", "is not Multistation in StartHelper prepare");
            this.isMultistation = false;
            mirabexHttpUtils.setFirstRequestForMultistation(false);
        }
        // Flags the next request as the first for the ad id and refreshes the advertising id
        // before any profile is loaded.
        mirabexHttpUtils.setFirstRequestForAdId(true);
        adIdProviderHelper.requestUpdate();

        // In multistation mode these keys are set per station later, in getMultistatiomProfile and
        // getStationProfile.
        if (!isMultistation) {
            // SHARED_LAST_STATION_PROFILE_KEY should have last masterStationprofile.
            preferences.edit().
                    putString("SHARED_LAST_STATION_PROFILE_KEY", "StationProfile_Master").
                    putString("SHARED_LAST_STATION_PROFILE_URL", "").
                    commit();
        }
        setState(States.LOAD_MASTER_STATION_PROFILE);
    }

    /**
     * Removes the StationProfile class entry, then every file and temp key matching the regex
     * StationProfile.*, which covers StationProfile_Master and the StationProfile_id keys alike.
     */
    public void clearStatinProfilesCache() {
        storageDAO.removeData(StationProfile.class);

        ArrayList<String> keysInFiles =
                storageDAO.getKeysInFiles("StationProfile.*", 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from files");
        for (String key : keysInFiles) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from files");
            storageDAO.removeKeyInFiles(key);
        }

        keysInFiles.clear();
        keysInFiles = storageDAO.getKeysInTemp("StationProfile.*", 0);
        LogFactory.get().i(StationLoaderHelper.class, "Remove cached StationProfiles from temp");
        for (String key : keysInFiles) {
            LogFactory.get().i(StationLoaderHelper.class, "Remove cached: " + key + " from temp");
            storageDAO.removeKeyInTemp(key);
        }
    }

    public AdManager getAdManager() {
        return adManager;
    }

    /**
     * Listener that have methods called from different threads
     */
    public interface Listener {
        /**
         * Called on the worker thread after navigation loads, whether or not menu images were
         * fetched.
         */
        public void onNavigationLoaded(NavigationControl navigationControl);

        /**
         * Called from the ad-master callback after the profile's settings are applied and backed
         * up.
         */
        public void onStationProfileSelected(boolean isMaster);

        public void onCurrentMasterLoaded(CurrentMaster currentMaster);

        public void onSliderLoaded(SliderMaster sliderMaster);

        /**
         * Called only when the splash image loaded.
         */
        public void onSplashImageLoaded(ImageLoaderResult splash, String displayStationName);

        /**
         * The implementer must answer with versionCheckedContinueRun, passing the same flag; until
         * then the worker waits.
         */
        public void checkAppVersion(boolean isMasterStation);

        /**
         * Answer with userSelectMultistationContinueLoad to resume the worker.
         */
        public void askMultistation();

        /**
         * Called on the thread that calls start().
         */
        public void onStarted();

        /**
         * Terminal callbacks: when the loop ends, exactly one of these three runs once, on the
         * worker thread.
         */
        public void onComplete();

        public void onError();

        public void onInterrupted();

        /**
         * Answer with continueAfterRegistration, passing the same isMaster, to resume the worker.
         */
        void onNeedToShowRegistration(boolean isMaster);
    }
}
