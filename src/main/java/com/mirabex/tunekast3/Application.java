/*
 * Sets up process-wide services when the app process starts, in order: logging, the tester
 * service, a repeating background timer, broadcast receivers, media notification defaults, eagerly
 * built injected objects, migration of stored data, and a crash handler. It then reads Config
 * properties to decide which optional modules to start through ApplicationModuleFactory, and also
 * starts Google Analytics, Twitter and Amplify. Every step that can fail is logged and skipped, so
 * a bad setting never stops onCreate. State shared between the steps is the static instance, the
 * timer and the two uncaught-exception handlers. The crash handler wraps whatever default handler
 * existed before it and forwards to it, adding recent log lines.
 */
package com.mirabex.tunekast3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.auto.AndroidAutoConnectedReceiver;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.AfterNotificationReceiver;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.ContextGetter;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.CustomToast;
import com.axhive.utils.StringUtils;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Implements ContextGetter so that LogFactory, registered with this object in onCreate, can get
 * the application context through getContext.
 */
public class Application extends MultiDexApplication implements ContextGetter {

    /**
     * Passed to MediaPlayerService from the static block, so it is applied at class load, before
     * any Application instance exists.
     */
    public static final String   packageName                          = "com.mirabex.WKIMFM";
    /**
     * Decides whether onCreate fetches a LogCollector and whether the crash handler saves a log
     * with it. It is also saved to preferences as SHARED_IS_DEBUG.
     */
    public static boolean DEBUG_LOG                                 = true;
    /**
     * Passed to logCollector.saveLog in the crash handler. It only matters while DEBUG_LOG is
     * true.
     */
    public static boolean WRITE_HPROF                               = false;
    /**
     * Repeat period of periodicActions: 2 minutes, or 120000 ms.
     */
    public static final long PERIODIC_ACTION_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
    /**
     * Delay before the first periodicActions run: 10 seconds, or 10000 ms.
     */
    public static final long FIRST_START_PERIODIC_ACTIONS_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    /** Contain instance of application class **/
    public static Application				    instance;
    /**
     * Replaced on each onCreate and cancelled and cleared in onTerminate. Its TimerTask runs on
     * the timer's own thread, not the main thread.
     */
    private Timer                               periodicActionsTimer;
    private LogCollector logCollector;
    /**
     * Built by CreateHandlerForUncaughtedExceptions and installed as the default handler.
     * setOurUncaughtedExceptionsHandlerBeforeCurrent compares against it to avoid wrapping itself.
     */
    private Thread.UncaughtExceptionHandler ourHandler;
    /**
     * The handler that was the default before ourHandler. ourHandler forwards each crash to it, so
     * it must never point at ourHandler.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Created with the object so that onTerminate can unregister the same instance that onCreate
     * registered.
     */
    private AndroidAutoConnectedReceiver androidAutoConnectedReceiver = new AndroidAutoConnectedReceiver();

    /**
     * Runs once when the class loads, before onCreate, so media statics are ready for any early
     * service use.
     */
    static
    {
        MediaPlayerService.initializeStaticValues(packageName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences;

        // Set first so getInstance returns this object to anything called later in onCreate,
        // including injected constructors.
        instance = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The context getter is registered before configure and before the first log call, so the
        // logger has a way to reach the context.
        LogFactory.setContextGetter(this);
        LogFactory.configure();

        LogFactory.get().i(Application.class, "----------------------------");
        LogFactory.get().i(Application.class, "\t\t\tStart application");
        LogFactory.get().i(Application.class, "----------------------------");

        // The tester service gets the context before start. Later, periodicActions asks it to
        // check and restart itself.
        TesterServiceAccessor.get().setAppContext(this);
        TesterServiceAccessor.get().start();

        // Cancels any timer left on this object, so two repeating tasks never run side by side.
        if(periodicActionsTimer!=null)
            periodicActionsTimer.cancel();

        periodicActionsTimer = new Timer("AppPeriodicActions");
        // First run at 10 s, then every 2 min for the life of the timer. Work in periodicActions
        // must be safe off the main thread.
        periodicActionsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                periodicActions();
            }
        }, FIRST_START_PERIODIC_ACTIONS_TIMEOUT, PERIODIC_ACTION_TIMEOUT);

        // Listens for this broadcast action with AndroidAutoConnectedReceiver. onTerminate
        // unregisters it.
        registerReceiver(androidAutoConnectedReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));

        // Sets the static notification icon and title before anything can start MediaPlayerService
        // and build its notification.
        MediaPlayerService.ICON_FOR_NOTIFICATION_RES = R.drawable.icon_notifications;
        MediaPlayerService.DEFAULT_NOTIFICATION_TITLE = getString(R.string.notification_message);
        registerReceiver(new AfterNotificationReceiver(), new IntentFilter(MediaPlayerService.AFTER_NOTIFICATION_ACTION));
        // Gives CustomToast the car-mode provider, so toasts can account for car mode.
        CustomToast.carModeInformationProvider = AutoHelper.getCarModeInformationProvider();

        // Runs before upgradeStorageFromPreviousVersion, which itself pulls StorageDAO from the
        // same injector.
        preloadSingletonObjects();
        upgradeStorageFromPreviousVersion();

        // logCollector is only set here. The crash handler calls saveLog only under the same
        // DEBUG_LOG check, so it never uses a null collector. commit writes the flag
        // synchronously.
        if(DEBUG_LOG) {
            logCollector = RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
            preferences.edit().putBoolean("SHARED_IS_DEBUG", true).commit();
        }
        else
            preferences.edit().putBoolean("SHARED_IS_DEBUG", false).commit();

        // The previous default handler is captured during creation, so creation must come before
        // ourHandler replaces it.
        CreateHandlerForUncaughtedExceptions();

        Thread.setDefaultUncaughtExceptionHandler(ourHandler);

        // Config supplies every feature property read below. Each one is a string, and an empty
        // value means the feature is off.
        Config config = RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        ApplicationModuleFactory moduleFactory = RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);

        YoutubeChannelActivity.storeYoutubeDeveloperKey(this, config.getProperty("youtubeDeveloperKey"));
        RoboGuice.getInjector(this).getInstance(UiManager.class).setTvMode(config.isEnabled("tvMode"));
        YoutubeChannelActivity.storeYoutubeTestChannel(this, config.getProperty("youtubeTestChannel"));
        // Each feature follows the same rule: an empty property leaves it off, and Boolean.valueOf
        // gives true only for "true" in any case. For example, "TRUE" enables a feature, while
        // "yes" or "1" gives false.
        boolean comScoreEnabled = false;
        String comScorePublisherSecret = "";
        String comScoreAppName = "";
        String comScoreCustomerC2 = "";
        String supportComScore = config.getProperty("supportComScore");

        // The ComScore values are read whenever the property is present, even when it is "false".
        // They are only used if comScoreEnabled is true.
        if(StringUtils.isNotEmpty(supportComScore))
        {
            comScoreEnabled = Boolean.valueOf(supportComScore);
            comScoreCustomerC2 = config.getProperty("comScoreCustomerC2");
            comScorePublisherSecret = config.getProperty("comScorePublisherSecret");
            comScoreAppName = config.getProperty("comScoreAppName");
        }

        boolean omnitureEnabled = false;
        String omnitureRsid = "";
        String omnitureServer = "";
        String supportOmniture = config.getProperty("supportOmniture");

        if(StringUtils.isNotEmpty(supportOmniture))
        {
            omnitureEnabled = Boolean.valueOf(supportOmniture);
            if(omnitureEnabled)
            {
                omnitureRsid = config.getProperty("omnitureRsid");
                omnitureServer = config.getProperty("omnitureServer");
            }
        }

        boolean nielsenEnabled = false;
        String nielsenAppId = "";
        String nielsenStationType = "";
        // Stays false unless nielsenDebug is set. An unparseable value also gives false through
        // Boolean.valueOf.
        Boolean nielsenDebug = false;
        String supportNielsen = config.getProperty("supportNielsen");

        if(StringUtils.isNotEmpty(supportNielsen))
        {
            nielsenEnabled = Boolean.valueOf(supportNielsen);
            if(nielsenEnabled)
            {
                nielsenAppId = config.getProperty("nielsenAppId");
                nielsenStationType = config.getProperty("nielsenStationType");
                String nielsenDebugValue = config.getProperty("nielsenDebug");
                if(!TextUtils.isEmpty(nielsenDebugValue))
                    nielsenDebug = Boolean.valueOf(nielsenDebugValue);
            }
        }

        boolean adIdProviderEnabled = false;
        String supportAdIdProvider = config.getProperty("supportAdIdProvider");

        if(StringUtils.isNotEmpty(supportAdIdProvider))
        {
            adIdProviderEnabled = Boolean.valueOf(supportAdIdProvider);
        }

        boolean testingEnabled = false;
        String testingProperties = null;
        String testerClassName = null;
        String supportTesting = config.getProperty("supportTesting");
        // Read whatever supportTesting says, but used only inside the testing branch further down,
        // and only when it is not empty.
        testerClassName = config.getProperty("testerClass");
        if(StringUtils.isNotEmpty(supportTesting))
        {
            testingEnabled = Boolean.valueOf(supportTesting);
            if(testingEnabled)
            {
                testingProperties = config.getProperty("testingProperties");
                String fakeLatitude = config.getProperty("fakeLatitude");
                String fakeLongitude = config.getProperty("fakeLongitude");
                // The fake coordinates are handed over as raw strings. Empty or missing values are
                // passed unchanged.
                TestingHelper.setFakeLocation(fakeLatitude, fakeLongitude);
            }
        }

        boolean oneSignalEnabled = false;
        String supportOneSignal = config.getProperty("supportOneSignal");

        if(!TextUtils.isEmpty(supportOneSignal))
        {
            oneSignalEnabled = Boolean.valueOf(supportOneSignal);
        }

        boolean flurryEnabled = false;
        String flurryApiKey = "";
        String flurrySupport = config.getProperty("supportFlurry");

        if(!TextUtils.isEmpty(flurrySupport))
        {
            flurryEnabled = Boolean.valueOf(flurrySupport);
            if(flurryEnabled)
            {
                flurryApiKey = config.getProperty("flurryApiKey");
            }
        }

        boolean amazonS3Enabled = false;
        String amazonS3Support = config.getProperty("supportAmazonS3");
        // Uses "Mirabex" as the fallback when uploader is unset, then lowercases it, giving
        // "mirabex". A value of "S3" becomes "s3". The result goes to FileUploader further down.
        String uploaderType = config.getProperty("uploader", "Mirabex").toLowerCase();

        if(!TextUtils.isEmpty(amazonS3Support)) {
            amazonS3Enabled = Boolean.valueOf(amazonS3Support);
        }

        boolean gigyaEnabled = false;
        String gigyaApiKey = "";
        String gigyaRegSource = "";
        String gigyaScreenSetLogin = "";
        String gigyaScreenSetUpdateProfile = "";
        String gigyaSiteID = "";
        // Stays false when the Gigya module is off. When it is on, an empty property or any
        // exception while reading it sets it to true.
        boolean closeAppWhenBackPressed = false;

        String gigyaSupport = config.getProperty("supportGigya");
        if(!TextUtils.isEmpty(gigyaSupport))
        {
            gigyaEnabled = Boolean.valueOf(gigyaSupport);
            if(gigyaEnabled)
            {
                gigyaApiKey = config.getProperty("gigyaApiKey");
                gigyaScreenSetLogin = config.getProperty("gigyaScreenSetLogin");
                gigyaScreenSetUpdateProfile = config.getProperty("gigyaScreenSetUpdateProfile");
                gigyaRegSource = config.getProperty("gigyaRegSource");
                gigyaSiteID = config.getProperty("gigyaSiteID");
                try {
                    String key_api_gigya_close_app_when_back_pressed = config.getProperty("gigyaCloseAppWhenBackPressed");
                    if (!StringUtils.isEmpty(key_api_gigya_close_app_when_back_pressed)) {
                        closeAppWhenBackPressed = Boolean.parseBoolean(key_api_gigya_close_app_when_back_pressed);
                    } else {
                        LogFactory.get().w(Application.class, "Value is not set: closeAppWhenBackPressed - use default value = true ");
                        closeAppWhenBackPressed = true;
                    }
                } catch (Exception e) {
                    LogFactory.get().e(Application.class, "Fail to parse closeAppWhenBackPressed - use default value = true", e);
                    closeAppWhenBackPressed = true;
                }
            }
        }

        // The unsuffixed id is added as is. The suffixed ids GoogleAnalyticsId0 to
        // GoogleAnalyticsId9 below are trimmed, and blanks are skipped. All of them go into the
        // static list before GoogleAnalytics.initialize runs.
        String gaId = config.getProperty("GoogleAnalyticsId");
        if(!TextUtils.isEmpty(gaId))
            GoogleAnalytics.GA_TRACKING_IDS.add(gaId);

        String gaIdBase = "GoogleAnalyticsId";
        for(int i=0; i<10; i++)
        {
            gaId = config.getProperty(gaIdBase+i);
            if(!TextUtils.isEmpty(gaId))
                GoogleAnalytics.GA_TRACKING_IDS.add(gaId.trim());

        }

        // null means not configured and is passed to initialize unchanged. A bad number such as
        // "abc" throws NumberFormatException, which is swallowed and leaves gaUpdatePeriod null.
        Boolean sendGaHitsImmediately = null;
        Integer gaUpdatePeriod = null;
        String sendGaHitsImmediatelyValue = config.getProperty("sendGAHitsImmediately");
        String gaUpdatePeriodValue = config.getProperty("GAUpdatePeriod");

        if(!TextUtils.isEmpty(sendGaHitsImmediatelyValue))
            try{ sendGaHitsImmediately = Boolean.parseBoolean(sendGaHitsImmediatelyValue); } catch (Exception e){}

        if(!TextUtils.isEmpty(gaUpdatePeriodValue))
            try{ gaUpdatePeriod = Integer.parseInt(gaUpdatePeriodValue); } catch (Exception e){}

        // Catches Throwable, so an analytics failure, including an Error, does not stop the rest
        // of onCreate.
        try{
            log(Application.class, "initialize Google analytics");
            GoogleAnalytics.initialize(this, sendGaHitsImmediately, gaUpdatePeriod);
        }
        catch (Throwable e)
        {
            log(Application.class, "Can`t initialize Google analytics, reson:"+e);
        }

        // Each optional module follows the same steps: add by name, fetch, then initialize with
        // its settings. On any Throwable the module is removed, so the factory does not keep a
        // module whose setup failed.
        if(flurryEnabled) {
            try
            {
                log(Application.class, "initialize module: Flurry");
                moduleFactory.addModule("Flurry");
                moduleFactory.getModule("Flurry").initialize(getApplicationContext(), flurryApiKey);
            }
            catch (Throwable e)
            {
                log(Application.class, "Can`t initialize or get module: Flurry reson:"+e);
                moduleFactory.removeModule("Flurry");
            }
        }
        else
        {
            log(Application.class, "module not used: Flurry");
        }

        if(comScoreEnabled)
        {
            try
            {
                log(Application.class, "initialize module: ComScore");
                moduleFactory.addModule("ComScore");
                moduleFactory.getModule("ComScore").initialize(getApplicationContext(), comScoreCustomerC2, comScorePublisherSecret, comScoreAppName);
            }
            catch (Throwable e)
            {
                log(Application.class, "Can`t initialize or get module: ComScore reson:"+e);
                moduleFactory.removeModule("ComScore");
            }
        }
        else
        {
            log(Application.class, "module not used: ComScore");
        }

        if(omnitureEnabled)
        {
            try
            {
                log(Application.class, "initialize module: Omniture");
                moduleFactory.addModule("Omniture");
                moduleFactory.getModule("Omniture").initialize(getApplicationContext(), omnitureRsid, omnitureServer);
            }
            catch (Throwable e)
            {
                log(Application.class, "Can`t initialize or get module: Omniture reson:"+e);
                moduleFactory.removeModule("Omniture");
            }
        }
        else
        {
            log(Application.class, "module not used: Omniture");
        }

        if(nielsenEnabled)
        {
            try
            {
                log(Application.class, "initialize module: Nielsen");
                moduleFactory.addModule("Nielsen");
                // Unlike the other modules, Nielsen is initialized without a context: only the app
                // id, station type and debug flag are passed.
                moduleFactory.getModule("Nielsen").initialize(nielsenAppId, nielsenStationType, nielsenDebug);
            }
            catch (Throwable e)
            {
                log(Application.class, "Can`t initialize or get module: Nielsen reson:"+e);
                moduleFactory.removeModule("Nielsen");
            }
        }
        else
        {
            log(Application.class, "module not used: Nielsen");
        }

        if(adIdProviderEnabled)
        {
            try
            {
                // The store property is read only when this module is enabled. It can be null if
                // unset.
                String store = config.getProperty("store");
                log(Application.class, "initialize module: AdIdProvider");
                moduleFactory.addModule("AdIdProvider");
                moduleFactory.getModule("AdIdProvider").initialize(store);
            }
            catch (Throwable e)
            {
                log(Application.class, "Can`t initialize or get module: AdIdProvider reson:"+e);
                moduleFactory.removeModule("AdIdProvider");
            }
        }
        else
        {
            log(Application.class, "module not used: AdIdProvider");
        }

        if(oneSignalEnabled)
        {
            try {
                log(Application.class, "initialize module: OneSignal");
                moduleFactory.addModule("OneSignal");
                moduleFactory.getModule("OneSignal").initialize(getApplicationContext());
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: OneSignal reson:" + e);
                moduleFactory.removeModule("OneSignal");
            }
        }
        else
        {
            log(Application.class, "module not used: One Signal");
        }

        if(gigyaEnabled)
        {
            try {
                log(Application.class, "initialize module: Gigya");
                moduleFactory.addModule("Gigya");
                moduleFactory.getModule("Gigya").initialize(getApplicationContext(),
                        gigyaApiKey, gigyaScreenSetLogin, gigyaScreenSetUpdateProfile,
                        gigyaRegSource, gigyaSiteID, closeAppWhenBackPressed);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: Gigya reson:" + e);
                moduleFactory.removeModule("Gigya");
            }
        }
        else
        {
            log(Application.class, "module not used: Gigya");
        }

        // Uses the lowercased uploaderType worked out above.
        RoboGuice.getInjector(this).getInstance(FileUploader.class).setUploaderType(uploaderType);
        initializeTwitter(config);

        // Testing is set up after the other modules. A tester is only created when testerClass is
        // set, and a failure there also removes the Testing module.
        if(testingEnabled)
        {
            try
            {
                log(Application.class, "initialize module: Testing");
                moduleFactory.addModule("Testing");
                moduleFactory.getModule("Testing").initialize(getApplicationContext(), testingProperties);
                if(!TextUtils.isEmpty(testerClassName))
                {
                    TestingHelper testingHelper = TestingHelper.getInstance(this);
                    testingHelper.createAndSetTesterForName(this, testerClassName);
                }
            }
            catch (Throwable e)
            {
                log(Application.class, "Can`t initialize or get module: Testing reson:"+e);
                moduleFactory.removeModule("Testing");
            }
        }
        else
        {
            log(Application.class, "module not used: Testing");
        }

        // Both plugins must be added before configure. AmplifyException is logged and not
        // rethrown, so startup continues without Amplify.
        try {
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSS3StoragePlugin());

            Amplify.configure(getApplicationContext());

            log(Application.class, "Initialized Amplify");
        } catch (AmplifyException e) {
            log(Application.class, "Could not initialize Amplify");
            log(Application.class, "Amplify error: " + e);
        }

    }

    // Copies data kept in temp storage by older versions into file storage
    private void upgradeStorageFromPreviousVersion()
    {
        StorageDAO storage = RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);

        log(Application.class, "upgradeStorageFromPreviousVersion");

        // Migration only copies when the key is missing from files, so existing file data always
        // wins over temp.
        String trafficKey = "TrafficEditorData";

        if(!storage.hasInFiles(trafficKey))
        {
            log(Application.class, trafficKey+" not found in files");

            if(storage.hasInTemp(trafficKey))
            {
                log(Application.class, trafficKey+" found in temp");
                TrafficMaster trafficMaster = storage.restoreDataFromTemp(TrafficMaster.class, trafficKey);
                // A null result from temp is still written to files.
                log(Application.class, trafficKey+" read from temp"+(trafficMaster==null?"<null>":trafficMaster));
                storage.backupDataToFiles(trafficKey, trafficMaster);
                log(Application.class, trafficKey+" saved to files");
            }

        }

        // Keys are matched against this pattern. Each one is copied only if files lack it, and
        // hasInTemp is checked again before restoring.
        for(String key: storage.getKeysInTemp("StationProfile.*", 0))
        {
            log(Application.class, "found stationProfile key in temp: " + key);

            if(!storage.hasInFiles(key))
            {
                log(Application.class, key + " not found in files");

                if(storage.hasInTemp(key))
                {
                    log(Application.class, key+" found in temp");
                    StationProfile stationProfile = storage.restoreDataFromTempWithParam(StationProfile.class, key, false);
                    log(Application.class, ""+key+" read from temp"+(stationProfile==null?"<null>":stationProfile));
                    storage.backupDataToFiles(key, stationProfile);
                    log(Application.class, key+" saved to files");
                }

            }

        }

        // This key is stored as a Serializable rather than through the typed data calls, so it is
        // read back and cast to MediaMenuItem.
        if(!storage.hasInFiles("AUTO_MENU_STORAGE"))
        {
            log(Application.class, "AUTO_MENU_STORAGE not found in files");

            if(storage.hasInTemp("AUTO_MENU_STORAGE"))
            {
                log(Application.class, "AUTO_MENU_STORAGE found in temp");
                MediaMenuItem mediaMenuItem = (MediaMenuItem)storage.restoreSerialazableFromTemp("AUTO_MENU_STORAGE");
                log(Application.class, "AUTO_MENU_STORAGE read from temp"+(mediaMenuItem!=null?mediaMenuItem:"<null>"));
                storage.backupSerializableToFiles("AUTO_MENU_STORAGE", mediaMenuItem);
                log(Application.class, "AUTO_MENU_STORAGE saved to files");
            }

        }
    }

    /**
     * Runs on the timer thread every 2 minutes: first it restarts the tester service if needed,
     * then it checks the logging setup.
     */
    private void periodicActions()
    {
        TesterServiceAccessor.get().checkAndStartService();
        checkLoggerAndTesting();
    }

    /**
     * Acts only while the tester service is connected and reports debug enabled. Once the file
     * logger is on, later runs find it enabled and do nothing.
     */
    private void checkLoggerAndTesting()
    {
        if(TesterServiceAccessor.get().connected() && TesterServiceAccessor.get().isDebugEnabled())
        {

            LogFactory.ConfigurationHelper configurationHelper = new LogFactory.ConfigurationHelper();
            //Enable SaveToFileLogger
            if(!configurationHelper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT))
            {
                LogFactory.get().i(Application.class, "-------- Stop loggers, enable save to file and restart --------");
                // The config is saved, then the loggers are closed and configured again, so the
                // running loggers pick up the newly enabled file logger.
                configurationHelper.enableLogger(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                configurationHelper.saveConfig();
                LogFactory.get().close();
                LogFactory.configure();
            }
        }
    }

    /**
     * Writes the message both through LogFactory and to Logcat. The Logcat tag is the class's
     * simple name, or "(no class)" when clazz is null.
     */
    private void log(Class clazz, String message)
    {
        LogFactory.get().i(clazz, message);

        if (clazz != null)
        {
            Log.d( clazz.getSimpleName(), message);
        }
        else
        {
            Log.d( "(no class)", message);
        }
    }

    /**
     * Puts ourHandler back as the default if other code replaced it, keeping the replacement as
     * previousHandler so it still gets crashes. If ourHandler is already the default, nothing
     * changes, so previousHandler never becomes ourHandler and the handler never calls itself.
     */
    public void setOurUncaughtedExceptionsHandlerBeforeCurrent()
    {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if(currentHandler!=ourHandler)
        {
            previousHandler = currentHandler;
            Thread.setDefaultUncaughtExceptionHandler(ourHandler);
        }
    }

    private void CreateHandlerForUncaughtedExceptions()
    {
        // Captured before ourHandler exists, so the chain forwards to whatever handler was
        // installed at startup.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        ourHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                Log.e( getPackageName(), "Unhandled exception", e);

                // Clears the running-instance flags, so the next launch does not treat the crashed
                // process as still running.
                MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
                MainActivity.mainActivityRunning = false;

                if(DEBUG_LOG) {
                    Log.e(getPackageName(), "Unhandled exception", e);
                    logCollector.saveLog(WRITE_HPROF);
                }
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification whose id is R.layout.main_screen, so it does not stay
                // up after the crash.
                if(notificationManager!=null)
                    notificationManager.cancel(R.layout.main_screen);

                LogFactory.get().e(Application.class, "---------------");
                LogFactory.get().e(Application.class, "    !CRASH!");
                LogFactory.get().e(Application.class, "Uncaught Exception", e);
                // Closes the logger after writing the crash entries, before control passes to
                // previousHandler.
                LogFactory.get().close();

                // With no previous handler, handling ends here after logging.
                if(previousHandler!=null)
                {
                    Throwable throwableToSend = null;
                    try
                    {
                        // Recent log text comes from the SAVE_LAST logger. If that logger is
                        // missing or of another type, the throw jumps to the empty catch, and the
                        // original exception is forwarded unchanged.
                        com.axhive.logging.Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
                        if(log==null || !(log instanceof SaveLastLogger))
                            throw new Exception();
                        String prevLog = ((SaveLastLogger)log).getLastLogs();
                        Class exceptionClass = e.getClass();
                        Constructor ctr = null;

                        // Tries a constructor taking (String, Throwable) first, then (String),
                        // then falls back to a plain Throwable that wraps e. For example, an
                        // IllegalStateException is rebuilt as a new IllegalStateException whose
                        // message is the original message, then "\nlogs:\n", then the recent logs,
                        // with e as its cause.
                        try{ ctr = exceptionClass.getConstructor(String.class, Throwable.class); } catch (Throwable th){}

                        if(ctr==null)
                        {
                            try {ctr = exceptionClass.getConstructor(String.class); } catch (Throwable th) {}
                            if(ctr==null)
                                throwableToSend = new Throwable(e.getMessage() + "\nlogs:\n"+prevLog, e);
                            else
                                throwableToSend = (Throwable) ctr.newInstance(e.getMessage()+"\nlogs:\n"+prevLog);
                        }
                        else
                            throwableToSend = (Throwable) ctr.newInstance(e.getMessage() + "\nlogs:\n" + prevLog, e);

                        // Copies the original stack trace, so the forwarded report points at the
                        // frames where the crash actually happened.
                        throwableToSend.setStackTrace(e.getStackTrace());
                    }
                    catch (Throwable ex)
                    {
                    }

                    // Forwards the rebuilt throwable when one was made, otherwise the original.
                    if(throwableToSend!=null)
                        previousHandler.uncaughtException(t, throwableToSend);
                    else
                        previousHandler.uncaughtException(t, e);
                }
            }
        };
    }

    /**
     * Asks the base injector for each object once, so it is built during startup. The returned
     * references are thrown away, so any reuse depends on how the injector binds each type.
     */
    private void preloadSingletonObjects() {
        RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);

        RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManager.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManagerHelper.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(ParserFactory.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(MediaServiceFacade.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AudioServiceController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(LocationProvider.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(InterstitialController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AdSyncController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(MirabexHttpUtils.class);
        // The four AtlasCache instances are told apart by their Names.named binding, so each name
        // needs its own binding.
        RoboGuice.getBaseApplicationInjector(this).getInstance(
                Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(
                Key.get(AtlasCache.class, Names.named("current_master")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(
                Key.get(AtlasCache.class, Names.named("titles")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(
                Key.get(AtlasCache.class, Names.named("head_titles")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(UiCalculations.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(EpisodeHistoryController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AdBannerRequestController.class);
        // AutoHelper is only requested on API level 21 (Lollipop) or higher.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RoboGuice.getBaseApplicationInjector(this).getInstance(AutoHelper.class);
        }
    }

    @Override
    public Context getContext() {
        // Gives LogFactory the application context rather than this object.
        return getApplicationContext();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so this cleanup cannot
        // be relied on when the process is killed on a device.
        super.onTerminate();
        // Unregisters the same receiver instance that onCreate registered.
        unregisterReceiver(androidAutoConnectedReceiver);
        MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
        MainActivity.mainActivityRunning = false;
        LogFactory.get().close();
        if(periodicActionsTimer!=null)
        {
            periodicActionsTimer.cancel();
            // Nulled after cancel, so the null check in onCreate sees no live timer.
            periodicActionsTimer = null;
        }
        TesterServiceAccessor.get().stop();
    }

    private void initializeTwitter(Config config) {
        try {
            // The Twitter app id and secret come from Config. Any Exception during initialization
            // is logged and does not stop startup.
            Twitter.initialize(
                    new TwitterConfig.Builder(this)
                            .logger(new DefaultLogger(Log.INFO))
                            .twitterAuthConfig(new TwitterAuthConfig(
                                    config.getProperty("twitterAppId"),
                                    config.getProperty("twitterAppSecret")
                            ))
                            .debug(true)
                            .build()
            );
        } catch (Exception e) {
            LogFactory.get().e(Application.class, "Initialize twitter error", e);
        }
    }

    /**
     * Get application instance
     * @return <tt>Application</tt> - instance of application class.
     */
    public static Application getInstance() {
        // Returns null until onCreate has run, then the running Application object.
        return instance;
    }
}
