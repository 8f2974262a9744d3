/*
 * Runs the app's start-up screen: on a fresh launch it resets start flags and ad state, applies
 * the saved language, checks that the native media library loaded, and then hands loading to a
 * StationLoaderHelper whose callbacks drive the rest of the flow back into this activity. Those
 * callbacks swap in the station's splash image and run the app-version check, the privacy-policy
 * (licence) screen, optional user registration and the multistation picker. They end with the
 * phone-state and location prompts, after which MainActivity is started and the splash finishes.
 * When MainActivity is already marked as running, the splash instead forwards to it or just
 * finishes. Flags such as closeActivity, mainActivityCalled and mainStarted, plus values in shared
 * preferences, stop each step from running twice and carry results across activity results and
 * recreation.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.mirabex.media.LibraryLoader;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

/**
 * Leans on members inherited from BaseActivity (preferences, stateController, handlerWrapper,
 * storageDAO, objectManager, analyticsHelper, locationProvider and the permission(...) helper), so
 * the flow here only works as a BaseActivity subclass.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Wait of 3000 ms (3 s) before LicenceActivity opens, used both on first display and after the
     * "policy updated" dialog.
     */
    private static final long DELAY_BEFORE_ASK_LICENCE = 3000;
    public static final String SHARED_LICENCE_ACCEPTED = "SHARED_LICENCE_ACCEPTED";
    /**
     * Preference key holding the checksum of the last accepted privacy policy; it is also the
     * extra name LicenceActivity gets and returns, and checkLicence compares it with the station
     * profile's current value.
     */
    public static final String SHARED_LICENCE_MD5 = "SHARED_LICENCE_MD5";
    /**
     * Extra name under which the privacy policy URL from the station profile is passed to
     * LicenceActivity.
     */
    public static final String SHARED_LICENCE_URL = "SHARED_LICENCE_URL";
    /**
     * Keys for the root layout size that openMainActivity stores just before the main screen is
     * requested.
     */
    public static final String SHARED_SCREEN_WIDTH = "SHARED_SCREEN_WIDTH";
    public static final String SHARED_SCREEN_HEIGHT = "SHARED_SCREEN_HEIGHT";
    /**
     * Request code for LicenceActivity; onActivityResult matches on it and then branches on the
     * four OPEN_LICENCE_RESULT_* codes below.
     */
    public static final int REQUST_OPEN_LICENCE = 205;

    /**
     * Size of the fixed pool built in setupLoadHelper; a fresh pool is created each time
     * setupLoadHelper runs, including the rerun after OPEN_LICENCE_RESULT_NO_TERMS.
     */
    public static final int THREAD_POOL_SIZE = 4;

    /**
     * Result codes LicenceActivity may return; any other code is logged as incorrect and the
     * splash cleans up and finishes.
     */
    public static final int OPEN_LICENCE_RESULT_ACCEPTED = 206;
    public static final int OPEN_LICENCE_RESULT_CANCEL = 207;
    public static final int OPEN_LICENCE_RESULT_NO_TERMS = 208;
    public static final int OPEN_LICENCE_RESULT_ERROR = 209;

    public static final String SPLASH_NAME = "splash.png";

    /**
     * Its ad-sync value is reset to an empty string on every fresh start before being handed to
     * the loader.
     */
    @Inject
    private AdSyncController adSyncController;

    /**
     * Read here for the "useTriton", "supportUserRegistration" and "registrationConfig"
     * properties, and also passed to the loader and the system-information dump.
     */
    @Inject
    private Config config;

    /**
     * Used only to build the system-information text logged at load start and attached to support
     * mail.
     */
    @Inject
    private ApplicationModuleFactory factory;

    @Inject
    private TrafficHelper trafficHelper;

    @InjectView(R.id.status_text_view)
    private TextView statusTextView;

    @InjectView(R.id.version_text_view)
    private TextView versionTextView;

    /**
     * Target for the decoded station splash image; stationProfileImageLoaded fills it and then
     * advances the switcher below.
     */
    @InjectView(R.id.splash_image_view)
    private ImageView splashImageView;

    /**
     * Shows the bundled "default" background until the station image arrives; it is cleared 2 s
     * after the switch.
     */
    @InjectView(R.id.default_image_view)
    private ImageView defaultImageView;
    @InjectView(R.id.splash_viewswitcher)
    private ViewSwitcher splashViewSwitcher;
    /**
     * Its background is a LayerDrawable whose layers are TransitionDrawables, stepped by
     * activityIndicatorRunnable.
     */
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    /**
     * Created only when the native library loads; clean() disposes and nulls it, so the loader
     * callbacks below assume it is still set.
     */
    private StationLoaderHelper loaderHelper;
    /**
     * Set once clean() has run or a second copy was detected; every loader callback checks it and
     * returns early, and clean() uses it to dispose resources only once.
     */
    private boolean closeActivity = false;
    /**
     * Ensures runMainActivity starts MainActivity at most once per instance.
     */
    private boolean mainStarted = false;
    /**
     * True only after this splash started MainActivity itself, so clean() keeps the
     * running-instance flags; onResume resets it.
     */
    private boolean closingByMyself;
    /**
     * Set when loading has finished; if that happens while the activity is paused, onResume sees
     * it and calls callMainActivity.
     */
    private boolean isLoaded;
    /**
     * One-shot guard for callMainActivity; saved in onSave, restored in onRestore and reset in
     * onLoad.
     */
    private boolean mainActivityCalled = false;
    /**
     * True until the first image callback, so only the first (master) profile image replaces the
     * default background and updates the status text.
     */
    private boolean isMasterProfile;

    /**
     * Set when the splash is opened while MainActivity is already running; it makes
     * setAppIsNotInBackgroundAtStart skip the base behaviour.
     */
    private boolean splashWasStartedFormNotificationAndWaitClosing = false;

    /**
     * Cache bound under the "current_master" name; activated in onResume, cancelled in onPause and
     * asked to redraw its loading image when the no-cover checksum changes.
     */
    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private UiCalculations uiCalculations;

    /**
     * Created on the thread that builds the activity, so the indicator loop it drives runs on the
     * UI thread; clean() removes its callbacks.
     */
    private final Handler activityIndicatorHandler = new Handler();
    private LayerDrawable indicatorAnimation;

    @Inject
    private GigyaHelper gigyaHelper;
    @Inject
    private UiManager uiManager;
    @Inject
    private LogCollector logCollector;

    /**
     * Partial wake lock for alarm starts; any held lock is released before a new one is made and
     * again in clean().
     */
    private PowerManager.WakeLock wakeLock;

    @Inject
    public InterstitialController interstitialController;

    /**
     * Splits on MainActivity.mainActivityRunning: when main is running the splash only forwards or
     * finishes; otherwise it performs the full start sequence and ends with continueStart().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The relaunch made when the licence is cancelled carries this extra together with
        // FLAG_ACTIVITY_CLEAR_TOP, so that instance finishes at once.
        if (getIntent().getBooleanExtra("needClose", false)) {
            this.finish();
        }
        splashWasStartedFormNotificationAndWaitClosing = false;
        // поведение сплэша, когда основная активити уже запущена
        if (MainActivity.mainActivityRunning) {
            // With an instance count of zero nothing else is on screen, so MainActivity is brought
            // up explicitly before this splash finishes.
            if (BaseActivity.getInstancesCounter() == 0) {
                splashWasStartedFormNotificationAndWaitClosing = true;
                // super.onCreate is still called in both short branches because Android requires
                // it even for an activity that finishes immediately.
                super.onCreate(savedInstanceState);
                // The explicit class and package set below decide the target; the action string is
                // just the class name text.
                Intent intent = new Intent(MainActivity.class.toString());
                intent.setClass(getApplicationContext(), MainActivity.class);
                intent.setPackage(getPackageName());
                startActivity(intent);
                decrementInstancesCounter();
                LogFactory.get().i(SplashActivity.class, "Open activity when main activity was open byt there is no other activities. Counter : " + BaseActivity.getInstancesCounter());
                this.finish();
            } else {
                // Another activity is alive here, so finishing the splash simply returns the user
                // to it.
                splashWasStartedFormNotificationAndWaitClosing = true;
                super.onCreate(savedInstanceState);
                decrementInstancesCounter();
                LogFactory.get().i(SplashActivity.class, "Open activity when have another activity, close this and resume another, counter : " + BaseActivity.getInstancesCounter());
                this.finish();
            }
        } else {

            // When LogFactory reports it was not just started, the current log is closed before
            // the new start banner is written.
            if (!LogFactory.justNowStarted) {
                LogFactory.get().close();
            }
            LogFactory.get().i(SplashActivity.class, "-----------------------------------");
            LogFactory.get().i(SplashActivity.class, "\t\t\tStart Splash");
            LogFactory.get().i(SplashActivity.class, "-----------------------------------");

            // сбрасываем радио в фоновом режиме
            MirabexAppUtils.resetRadioInBackground(getApplicationContext());

            // super.onCreate must precede setContentView, and the @InjectView fields are only
            // usable after setContentView.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.splash);
            // Handled early so a play-from-search request is passed to the media session before
            // loading begins.
            checkStartFromSearch(getIntent());
            //считываем язык
            setupLocale();

            // очищаем показ рекламы на паузе и в предыдущей сессии старта
            interstitialController.prefs().showAdVideo().clear();
            // Clears the once-displayed interstitial flag and the ad-video setting so a new
            // session starts with no leftover ad state.
            interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
            preferences.edit().putBoolean("SHARED_SHOW_PRE_ROLL_AFTER_SPLASH ", true).commit();
            // The ad-sync value starts empty for each fresh start.
            adSyncController.setAdSync("");

            // The first profile image that arrives is treated as the master one; see
            // stationProfileImageLoaded.
            isMasterProfile = true;

            if (getIntent() != null) {

                // Alarm flags are read from preferences and removed in the same step, so they
                // apply to this start only and reach later code through stateController.
                boolean isCalledForAlarm = preferences.getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false);
                boolean isCalledForPreAlarm = preferences.getBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", false);

                preferences.edit().remove("EXTRA_START_APP_AND_PLAY_ALARM").remove("EXTRA_START_APP_ONE_MINUTE_BEFORE").remove("SHARED_FIRST_GPS_REQUEST_IN_AMAZON").commit();

                // Saved immediately so runMainActivity can later read
                // isCalledForAlarm/isCalledForPreAlarm from stateController.
                stateController.setCalledForAlarm(isCalledForAlarm);
                stateController.setCalledForPreAlarm(isCalledForPreAlarm);
                stateController.loadBreakingNewsLastPlayed();
                stateController.save();

            }

            // An earlier held lock is released before a new partial lock is created for the alarm
            // start.
            if (stateController.isStartedForAlarm()) {
                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash");
            }

            // проверка на запуск второй копии
            if (savedInstanceState == null)
                closeAnotherCopy();

            // closeAnotherCopy may have set closeActivity and called finish(); in that case no UI
            // or loading is set up.
            if (!closeActivity) {
                // Analytics start events are sent only on a fresh start, not when the activity is
                // recreated from saved state.
                if (savedInstanceState == null) {
                    GoogleAnalytics.sendEvent(this, "appStart_android");
                    GoogleAnalytics.sendEvent(this, "appInForeground_android");
                }

                Drawable defaultImage = MirabexAppUtils.getBackground(this, "default");
                if (defaultImage != null) {
                    defaultImageView.setImageDrawable(defaultImage);
                }

                // The background resource must inflate to a LayerDrawable, since the cast below
                // and activityIndicatorRunnable rely on that.
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);

                indicatorAnimation = (LayerDrawable) indicatorImageView.getBackground();

                // After a 1000 ms delay the indicator loop is started through the handler and
                // runOnUiThread; from then on it reschedules itself.
                indicatorImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (indicatorAnimation != null) {
                            activityIndicatorHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(activityIndicatorRunnable);
                                }
                            }, 0);
                        }
                    }
                }, 1000);

                String version = MirabexAppUtils.getVersionForSplash(this);
                versionTextView.setText(version);

                isLoaded = false;

                // Removes the stored last call sign so nothing from a previous session carries
                // over.
                preferences.edit().remove("SHARED_LAST_CALL_SIGN").commit();

                // Starts loading; the same method reruns when LicenceActivity returns
                // OPEN_LICENCE_RESULT_NO_TERMS.
                continueStart();

            }

        }
    }

    /**
     * Clears the restart flag that checkNeedRestartApp reads, initialises localeHelper, and drops
     * language-bound cached data when the language differs from the previous start.
     */
    private void setupLocale() {
        preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();
        localeHelper.initialize(this);
        languageChangedSetNeedToShowDialog(true);
        // When this returns true, the cached page, navigation, master, slider and station-profile
        // data are deleted so the loader fetches them again in the new language.
        if (localeHelper.checkLanguageChangedFromPreviousStartAndUpdateLanguage(localeHelper.getAppStartLang())) {
            removePreloadedDataLinkedWithLanguage();
        }
    }

    /**
     * Removes every stored model whose content depends on language, plus the cached station
     * profiles.
     */
    private void removePreloadedDataLinkedWithLanguage() {
        storageDAO.removeData(PageMaster.class);
        storageDAO.removeData(NavigationControl.class);
        storageDAO.removeData(CurrentMaster.class);
        storageDAO.removeData(SliderMaster.class);
        StationLoaderHelper.clearStatinProfilesCache(storageDAO);
    }

    /**
     * Ad opt-out must be decided before the loader starts, because the loader receives the ad-id
     * helper and the ad controllers.
     */
    private void continueStart() {
        checkOptOut(); // проверка отключения рекламы в приложении
        setupLoadHelper();
    }

    /**
     * Writes opt_out into preferences: 1 when the default preferences hold tk_opt_out == 1, or
     * when the ad id exists but is empty; otherwise 0.
     */
    private void checkOptOut() {
        if(preferences != null) {
            // Example: tk_opt_out 0 with an ad id of "" gives opt_out 1, while a null ad id falls
            // through to opt_out 0.
            if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("tk_opt_out", 0) == 1) {
                preferences.edit().putInt("opt_out", 1).apply();
            }
            else if(adIdProviderHelper != null && adIdProviderHelper.getAdId() != null && adIdProviderHelper.getAdId().isEmpty()){
                preferences.edit().putInt("opt_out", 1).apply();
            }
            else {
                preferences.edit().putInt("opt_out", 0).apply();
            }
        }
    }

    /**
     * Only MEDIA_PLAY_FROM_SEARCH is acted on; a null intent, an empty action or any other action
     * just returns.
     */
    private void checkStartFromSearch(final Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        String action = intent.getAction();
        LogFactory.get().i(SplashActivity.class, "Start app from action = " + action);
        if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equalsIgnoreCase(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // getMediaController exists only from API 21 (Lollipop); on older systems the query is
            // logged and dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogFactory.get().i(SplashActivity.class, "Start for search, query : " + query);
                // With no controller yet, it connects one and reruns this method with the same
                // intent from the callback; the return stops a second attempt in this pass.
                if (getMediaController() == null) {
                    AutoHelper.connectMediaController(this, new Runnable() {
                        @Override
                        public void run() {
                            checkStartFromSearch(intent);
                        }
                    });
                    return;
                }
                // Forwards the query and the intent's extras to the media session's transport
                // controls.
                getMediaController().getTransportControls().playFromSearch(query, intent.getExtras());
            } else {
                LogFactory.get().i(SplashActivity.class, "Start for search, query : <" + query + ">, but android version(" + Build.VERSION.SDK_INT + ") is less then Lollipop (21)");
            }
        }
    }

    /**
     * Logs system information, then either shows the native-library failure dialog or builds and
     * starts the StationLoaderHelper; nothing else continues the start when the library is
     * missing.
     */
    public void setupLoadHelper() {
        String systemInfo = MirabexAppUtils.collectSystemInformation(this, factory, config);
        LogFactory.get().i(SplashActivity.class, systemInfo);
        // first tells whether the native library is loaded; second holds the Throwable from the
        // failed load, if any, used for the mail subject.
        final Pair<Boolean, Throwable> isNativeLibraryLoaded = LibraryLoader.testIsNativeLibraryLoaded();
        if (!isNativeLibraryLoaded.first) {
            // The dialog is posted through handlerWrapper and not shown inline from the start
            // sequence.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setMessage(R.string.cant_load_library_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Both buttons end the analytics session before finishing, so the
                            // failed start is still closed cleanly in analytics.
                            analyticsHelper.endSession(SplashActivity.this);
                            finish();
                        }
                    });
                    builder.setNegativeButton(R.string.cant_load_library_email_support_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The support button logs the system info as an error, saves the log
                            // (with the WRITE_HPROF setting) and records it as sent before
                            // building the mail.
                            LogFactory.get().e(SplashActivity.class, systemInfo);
                            File sendFile = logCollector.saveLog(Application.WRITE_HPROF);
                            logCollector.addToSentLogs(sendFile);
                            String subject = getString(R.string.splash_load_native_fail_subject);
                            // Without a Throwable the subject stays the localized default; with
                            // one it is replaced by the stack trace's first lines.
                            if (isNativeLibraryLoaded.second != null) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                isNativeLibraryLoaded.second.printStackTrace(pw);
                                pw.flush();
                                String stackTrace = sw.getBuffer().toString();
                                String[] strings = stackTrace.split("\n");
                                subject = "";
                                for (int i = 0; i < Math.min(2, strings.length); ++i) {
                                    subject = subject + strings[i];
                                }
                            }
                            // Sends to the addresses in the support string array, with the system
                            // info filled into the body template and the saved log file as the
                            // attachment.
                            logCollectorUI.sendLog(getResources().getStringArray(R.array.cant_load_library_support_email), subject, getString(R.string.cant_load_library_email_body_template, systemInfo), Uri.fromFile(sendFile));
                            dialog.dismiss();
                            analyticsHelper.endSession(SplashActivity.this);
                            finish();
                        }
                    });
                    builder.create().show();
                }
            });
        } else {
            // Every dependency and callback below must be set before start(), because the loader
            // reports back only through these callbacks.
            loaderHelper = new StationLoaderHelper(SplashActivity.this, SplashActivity.this);
            loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
            loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
            loaderHelper.setImageLoader(imageLoader);
            loaderHelper.setCurrentMasterAtlasCache(currentMasterAtlasCache);
            loaderHelper.setImageDecoder(imageDecoder);
            loaderHelper.setConfig(config);
            loaderHelper.setContext(this);
            loaderHelper.setInterstitialController(interstitialController);
            loaderHelper.setAdManager(adManager);
            loaderHelper.setAdSyncController(adSyncController);
            loaderHelper.setStorageDAO(storageDAO);
            loaderHelper.setDataManager(dataManager);
            loaderHelper.setUiManager(uiManager);
            loaderHelper.setAnalyticsHelper(analyticsHelper);
            loaderHelper.setOmnitureHelper(omnitureHelper);
            loaderHelper.setTrafficHelper(trafficHelper);
            loaderHelper.setTestingHelper(testingHelper);
            loaderHelper.setGigyaHelper(gigyaHelper);

            // Loading work runs on this pool, so callbacks may arrive off the UI thread; that is
            // why the UI updates here go through runOnUiThread or handlerWrapper.
            loaderHelper.setExecutor(Executors.newFixedThreadPool(THREAD_POOL_SIZE));
            // The callbacks set here form the rest of the start flow: profile selection,
            // registration check, multistation picker, version check, slider load, main-screen
            // request, error toast and image arrival.
            loaderHelper.setOnStationProfileSelected(onStationProfileSelected);
            loaderHelper.setOnCheckUserRegistration(onCheckUserRegistration);
            loaderHelper.setAfterStationsFirstLoaded(afterStationsFirstLoaded);
            loaderHelper.setContinueStartMultistation(continueStartMultistation);
            loaderHelper.setContinueStartMaster(continueStartMasterStation);
            loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
            loaderHelper.setOpenMainActivity(openMainActivity);
            loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
            loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
            loaderHelper.start();
        }
    }

    /**
     * Replaces the default background with the master profile image on the first call only; later
     * calls just pass the closed check.
     */
    private StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {
        @Override
        public void onComplete(Object param, String profileId) {
            // Returns once the activity is closed so views and the cache are not touched after
            // cleanup.
            if (isClosed()) return;
            if (isMasterProfile && param != null) {

                ImageLoader.ImageLoaderResult result = (ImageLoader.ImageLoaderResult) param;
                // Decodes the raw bytes into an ARGB_8888 bitmap for the splash image view.
                Bitmap image = imageDecoder.decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);

                // The default image is cleared 2000 ms later, after the switcher has moved to the
                // station image.
                handlerWrapper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        defaultImageView.setImageBitmap(null);
                    }
                }, 2000);

                splashImageView.setImageBitmap(image);
                splashViewSwitcher.showNext();

                // Compares the stored no-cover checksum with the current profile's value; if none
                // is stored or they differ, the cache redraws its loading image 2000 ms later.
                String savedNoCoverMd5 = preferences.getString("SHARED_NO_COVER_USED_MD5", "");

                if (TextUtils.isEmpty(savedNoCoverMd5) || !savedNoCoverMd5.equals(loaderHelper.getStationProfile().getNoCoverMd5())) {
                    handlerWrapper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentMasterAtlasCache.reDrawLoadingImage();
                        }
                    }, 2000);
                }
            }

            // The flag is cleared even when param was null, so only the first image callback is
            // ever used for the swap.
            if (isMasterProfile) {
                updateStatus(getString(R.string.splash_load_text));
                isMasterProfile = false;
            }
        }
    };

    /**
     * Stores the master station's logo URL and checksum, then opens MultistationActivity with
     * request code 200 and the extra is_first set to true.
     */
    private StationLoaderHelper.LoadCompleteListener afterStationsFirstLoaded = new StationLoaderHelper.LoadCompleteListener() {
        @Override
        public void onComplete(Object param) {
            Intent intent = new Intent();

            preferences
                    .edit()
                    .putString("MASTER_STATION_ICON_URL", loaderHelper.getStationProfile().getLogoUrl())
                    .putString("MASTER_STATION_ICON_MD5", loaderHelper.getStationProfile().getLogoMd5())
                    .commit();

            intent.setClass(SplashActivity.this, MultistationActivity.class);
            intent.setPackage(getPackageName());
            intent.putExtra("is_first", true);
            // Whatever MultistationActivity returns under code 200, onActivityResult cleans up and
            // finishes the splash.
            startActivityForResult(intent, 200);
        }
    };

    /**
     * Next step for a multistation profile: an alarm start goes straight to loading the station
     * list, any other start passes the app-version check first and then checkLicence.
     */
    Runnable continueStartMultistation = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once the splash is closing, since loaderHelper may already be
            // disposed.
            if (closeActivity || isClosed())
                return;
            if (stateController.isStartedForAlarm()) {
                loaderHelper.loadMultiStations();
            } else {
                // The first runnable continues by posting checkLicence; the second clears the
                // cached station profiles, ends the analytics session and finishes the splash.
                MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {
                    @Override
                    public void run() {
                        handlerWrapper.post(checkLicence);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        StationLoaderHelper.clearStatinProfilesCache(storageDAO);
                        analyticsHelper.endSession(SplashActivity.this);
                        finish();
                    }
                }, handlerWrapper);
            }
        }
    };

    /**
     * Single-station counterpart: after the same version check (skipped on alarm starts) it
     * continues loading the selected profile.
     */
    private Runnable continueStartMasterStation = new Runnable() {
        @Override
        public void run() {
            if (closeActivity || isClosed())
                return;
            if (stateController.isStartedForAlarm()) {
                loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
            } else {
                MirabexAppUtils.checkAppVersion(SplashActivity.this, loaderHelper.getStationProfile(), new Runnable() {
                    @Override
                    public void run() {
                        // Posted through handlerWrapper so the loader resumes from the handler
                        // rather than from inside the version-check callback.
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        StationLoaderHelper.clearStatinProfilesCache(storageDAO);
                        analyticsHelper.endSession(SplashActivity.this);
                        finish();
                    }
                }, handlerWrapper);
            }
        }
    };

    /**
     * Prepares playback for the chosen profile: live stations (type 0) get the audio and
     * notification controllers and may pre-buffer the stream, podcast stations (type 3) are only
     * checked for a slider URL.
     */
    private RunnableWithParams<StationProfile> onStationProfileSelected = new RunnableWithParams<StationProfile>() {

        @Override
        public void run() {
            StationProfile profile = getParam();
            // A null profile only logs and returns; no controller is prepared.
            if (profile == null) {
                LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: getParam() == null");
                return;
            }
            if (profile.getStationType() == 0) { // live
                if (profile.getStreamUrls() == null)
                    LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
                else
                    LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: type = live, stream urls count: " + getParam().getStreamUrls().size());
                // The audio controller is looked up from objectManager right after it is prepared,
                // so a null result there is tested before use.
                objectManager.prepareAudioServiceController(SplashActivity.this, 4, false, storageDAO, adManager.getAdMaster(), getParam(), null);
                objectManager.prepareNotificationManager(SplashActivity.this, 4, false);
                AudioServiceController audioHelper = (AudioServiceController) objectManager.manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);
                // Boolean.parseBoolean returns false for null, so a missing useTriton property
                // also leads to the stream-preparing branch.
                if (!Boolean.parseBoolean(config.getProperty("useTriton"))) {
                    if (audioHelper != null && audioHelper.isInitialized() && profile.isRadioAutoOn()) {
                        // When a saved player state should be restored, the stream is prepared
                        // only if the last player type was radio; with no saved state it is
                        // prepared unconditionally.
                        if (NotificationPlayer.isNeedStartLastPlayerState(SplashActivity.this)) {
                            if (NotificationPlayer.getLastPlayerType(SplashActivity.this) == NotificationPlayer.TYPE_RADIO)
                                audioHelper.prepareStream(handlerWrapper, getParam().getStreamUrls());
                        } else
                            audioHelper.prepareStream(handlerWrapper, getParam().getStreamUrls());
                    }
                }
            }
            else if (profile.getStationType() == 3) { // podcast
                if (TextUtils.isEmpty(profile.getSliderUrl()))
                    LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = podcast, slider url is empty");
            }
            if (profile.getPodcastPreRoll()) {
                preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
            }
        }
    };


    /**
     * Param is an array holding the StationProfile at index 0 and the SliderMaster at index 1.
     */
    private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>() {
        @Override
        public void run() {
            StationProfile profile = (StationProfile) getParam()[0];
            SliderMaster slider = (SliderMaster) getParam()[1];
            // Only a podcast profile (type 3) with a loaded slider gets an audio controller built
            // with that slider.
            if (profile == null || profile.getStationType() != 3 || slider == null) {
                return;
            }
            objectManager.prepareAudioServiceController(SplashActivity.this, 4, false, storageDAO, adManager.getAdMaster(), profile, slider);
            AudioServiceController audioHelper = (AudioServiceController) objectManager.manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);
        }
    };

    // готовим к запуску
    private Runnable openMainActivity = new Runnable() {
        @Override
        public void run() {
            // isLoaded is set before the closed check so that a paused splash can still call the
            // main screen from onResume later.
            isLoaded = true;
            if (closeActivity || isClosed())
                return;

            // The root layout reports 0 before its first layout pass; in that case the display
            // metrics give the size instead, e.g. width 0 falls back to the screen's widthPixels.
            View rootLayout = findViewById(R.id.splash_root_layout);
            int width = rootLayout.getMeasuredWidth();
            int height = rootLayout.getMeasuredHeight();

            if (width <= 0 || height <= 0) {
                width = getResources().getDisplayMetrics().widthPixels;
                height = getResources().getDisplayMetrics().heightPixels;
            }

            // The measured size is stored for later screens under SHARED_SCREEN_WIDTH/HEIGHT.
            preferences.edit().putInt(SHARED_SCREEN_WIDTH, width).putInt(SHARED_SCREEN_HEIGHT, height).commit();

            LogFactory.get().i(SplashActivity.class, "Load complete, run MainActivity");

            // State is saved before callMainActivity, because the licence and permission steps
            // that follow may pause or finish this activity.
            stateController.save();
            callMainActivity();

        }
    };

    /**
     * Decides whether the privacy policy has to be shown: a stored checksum that matches the
     * profile's, ignoring case, goes on to the permission steps, and any other value opens
     * LicenceActivity.
     */
    Runnable checkLicence = new Runnable() {
        @Override
        public void run() {
            String savedMd5 = preferences.getString(SHARED_LICENCE_MD5, "");
            final String md5 = loaderHelper.getStationProfile().getPrivacyPolicyMd5();

            // A null checksum from the profile never equals the stored string, so it also leads to
            // the licence screen.
            if (!savedMd5.equalsIgnoreCase(md5)) {
                final Runnable licenceActivityCallRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent licence = new Intent();
                        licence.setPackage(getPackageName());
                        licence.setClass(SplashActivity.this, LicenceActivity.class);
                        licence.putExtra(SHARED_LICENCE_MD5, md5);
                        licence.putExtra(SHARED_LICENCE_URL, loaderHelper.getStationProfile().getPrivacyPolicyUrl());
                        licence.putExtra("fromSettings", false);
                        SplashActivity.this.startActivityForResult(licence, REQUST_OPEN_LICENCE);
                    }
                };
                // With nothing stored yet, the licence screen opens after the 3 s delay; with an
                // older stored value, an "updated" dialog is shown first and its continue button
                // starts the same delayed launch.
                if (savedMd5.isEmpty()) {
                    handlerWrapper.postDelayed(licenceActivityCallRunnable, DELAY_BEFORE_ASK_LICENCE);
                } else {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            builder.setTitle(R.string.registration_privacy_update_title);
                            builder.setMessage(R.string.registration_privacy_update_message);
                            builder.setPositiveButton(R.string.registration_continue_button_title, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handlerWrapper.postDelayed(licenceActivityCallRunnable, DELAY_BEFORE_ASK_LICENCE);
                                }
                            });
                            builder.create().show();

                        }
                    });
                }
            } else {
                // Matching checksum: the permission chain starts from statePermission.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        LogFactory.get().i(SplashActivity.class, "running main activity");
                        statePermission(); // переход на основную, с проверкой прав и локации
                    }
                });
            }
        }
    };

    /**
     * May be invoked from a loader thread, so the toast and finish() run on the UI thread, and
     * only while the activity is not closed.
     */
    private Runnable onShowErrorMessage = new Runnable() {
        @Override
        public void run() {
            if (!isClosed()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage();
                        finish();
                    }
                });
            }
        }
    };

    /**
     * Reports to the loader through setParam whether the registration screen was opened; loading
     * is resumed later from onActivityResult with request code 228.
     */
    private RunnableWithParams<Boolean> onCheckUserRegistration = new RunnableWithParams<Boolean>() {
        @Override
        public void run() {
            setParam(checkUserRegistration());
        }
    };

    /**
     * Limits showErrorMessage to one toast between resumes; onResume clears it.
     */
    private boolean errorMessageShowed;

    /**
     * Returns true only when registration has never been shown and the config's
     * supportUserRegistration parses as true, and in that case also starts RegistrationActivity.
     */
    private boolean checkUserRegistration() {
        boolean needShowUserRegistrationUI = false;
        if (!preferences.getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false)) {
            // получение поддержки этого функционала
            String supportUserRegistration;
            // A failure while reading or parsing the property is logged and leaves the result
            // false, so loading carries on without registration.
            try {
                supportUserRegistration = config.getProperty("supportUserRegistration");
                if (!TextUtils.isEmpty(supportUserRegistration)) {
                    needShowUserRegistrationUI = Boolean.parseBoolean(supportUserRegistration);
                }
            } catch (Exception ex) {
                LogFactory.get().e(SplashActivity.class, "Check user registration: fail to parse string from config", ex);
            }
            // показ UI регистрации
            if (needShowUserRegistrationUI) {
                // Starts RegistrationActivity with the config's registration path under request
                // code 228.
                Intent intent = new Intent();
                intent.setClass(this, RegistrationActivity.class);
                intent.setPackage(getPackageName());
                intent.putExtra("EXTRA_PATH_TO_REGISTRATION_CONFIG", config.getProperty("registrationConfig"));
                startActivityForResult(intent, 228);
            }
        }

        return needShowUserRegistrationUI;
    }

    /**
     * Wrapped in runOnUiThread so callers on any thread can set the status text.
     */
    private void updateStatus(final String value) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTextView.setText(value);
            }
        });
    }

    /**
     * One-shot entry to the main-screen path; it reaches openMainActivity and onResume, and any
     * repeat only logs an error.
     */
    private void callMainActivity() {
        if (!mainActivityCalled) { // only 1 time
            mainActivityCalled = true;
            // The main screen is not opened here: checkLicence runs first and leads on to
            // statePermission and runMainActivity.
            handlerWrapper.post(checkLicence);
        } else {
            LogFactory.get().e(SplashActivity.class, "Splash: Problem! - Main activity calls twice!!!");
        }
    }

    private void runMainActivity() {
        LogFactory.get().i(SplashActivity.class, "before check isMainStarted: isMainStarted=" + mainStarted + " isClosed()=" + isClosed());
        // A multistation setup with no current master loads the station list instead, which may
        // open another activity rather than MainActivity.
        if (loaderHelper.isMultistation() && loaderHelper.getCurrentMaster() == null) {
            loaderHelper.loadMultiStations(); // может запустить другую активити
        } else {
            // mainStarted and isClosed() stop a second launch when several permission callbacks
            // reach this method.
            if (!mainStarted && !isClosed()) {
                mainStarted = true;
                Intent intent = new Intent(MainActivity.class.toString());
                intent.setClass(getApplicationContext(), MainActivity.class);
                intent.setPackage(getPackageName());

                // Alarm origin is handed to MainActivity through preference flags, and either flag
                // also triggers the wake lock below.
                boolean wakeUp = false;
                if (stateController.isCalledForAlarm()) {
                    preferences.edit().putBoolean("EXTRA_START_MAIN_AND_PLAY_ALARM", true).commit();
                    wakeUp = true;
                }
                if (stateController.isCalledForPreAlarm()) {
                    preferences.edit().putBoolean("EXTRA_START_MAIN_ONE_MINUTE_BEFORE", true).commit();
                    wakeUp = true;
                }
                LogFactory.get().i(SplashActivity.class, "starting main activity");
                startActivity(intent);
                // Marked before finish() so clean(), run from onPause, leaves the running-instance
                // flags set for MainActivity.
                closingByMyself = true;
                if (wakeUp) {
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash 2");
                    // Non-reference-counted, so a single release() frees it; acquire(10000) caps
                    // the hold at 10 s even if nothing releases it.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(10000); // мы должны запуститься в любом случае, потом освобождаем
                }
                System.gc();
                LogFactory.get().i(SplashActivity.class, "finishing splash activity");
                finish();
            }
        }
    }

    /**
     * Releases loading and audio resources once, guarded by closeActivity; the indicator callbacks
     * and the wake lock are released on every call.
     */
    private void clean() {
        if (!closeActivity) {
            isClosed = true;
            if (loaderHelper != null) {
                loaderHelper.dispose();
                loaderHelper = null;
            }
            // The audio controller prepared for the selected profile is disposed together with the
            // loader.
            AudioServiceController audioHelper = (AudioServiceController) objectManager.manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);
            if (audioHelper != null)
                audioHelper.dispose();

            // When the splash closes without starting MainActivity, the running markers are
            // cleared so the next launch starts fresh.
            if (!closingByMyself) {
                MirabexAppUtils.setRunningInstance(this, false);
                MainActivity.mainActivityRunning = false;
            }
            closeActivity = true;
        }
        activityIndicatorHandler.removeCallbacks(activityIndicatorRunnable);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Finishes this splash and marks it closed when MainActivity is already marked as running; it
     * runs only on a fresh create.
     */
    private void closeAnotherCopy() {
        MirabexAppUtils.getRunningInstance(this);
        if (MainActivity.mainActivityRunning) {
            MirabexAppUtils.setRunningInstance(this, false);
            closeActivity = true;
            finish();
        }
    }

    /**
     * Lets a splash that is already running handle a new play-from-search intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        checkStartFromSearch(intent);
        super.onNewIntent(intent);
    }

    /**
     * Marks the app as running unless the splash is closing, retries the main-screen call when
     * loading already finished, and reactivates the image cache.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Allows one error toast again for this resume.
        errorMessageShowed = false;
        uiCalculations.Initialize(this.getApplicationContext());
        // Reset because a resumed splash has not yet started MainActivity in this pass.
        closingByMyself = false;
        if (!closeActivity) {
            MirabexAppUtils.setRunningInstance(this, true);
            MainActivity.mainActivityRunning = true;
            // Covers the case where openMainActivity ran while the splash was not resumed;
            // callMainActivity's guard keeps this from launching twice.
            if (isLoaded) {
                stateController.save();
                callMainActivity();
            }
        }
        currentMasterAtlasCache.activate();
    }

    /**
     * When the flag is set, it is cleared first so the restart is posted only once, and the splash
     * then reopens itself through the handler.
     */
    @Override
    protected void checkNeedRestartApp() {
        if (preferences.getBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false)) {
            preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    stopThisAndReopenSplash();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending cache image loads are cancelled on every pause; onResume activates the cache
        // again.
        currentMasterAtlasCache.cancelAll();

        // Cleanup runs only when the activity is really finishing, not on a plain pause.
        if (isFinishing()) {
            clean();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Image references are dropped only when finishing, so a splash that is just stopped keeps
        // its pictures.
        if (isFinishing()) {
            if (splashImageView != null) {
                splashImageView.setImageDrawable(null);
            }
            if (defaultImageView != null) {
                defaultImageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Shows the full-screen permission overlay with the given background image, wires its OK and
     * "later" buttons and fades it in.
     */
    private void showPermission(final int imageResource, final View.OnClickListener onOkClick, View.OnClickListener onLaterClick,
                                boolean showStatus) {

        int height = uiCalculations.getScreenHeight();
        int loginLinkTopMargin = height / 8;
        final View permissions = this.findViewById(R.id.permissions);

        ImageView imageView = (ImageView) permissions.findViewById(R.id.permission_background);
        Button okButton = (Button) permissions.findViewById(R.id.permission_ok);
        ImageView skipButton = (ImageView) permissions.findViewById(R.id.permission_later);
        // getResources().getDrawable(int) is used without a theme argument.
        imageView.setImageDrawable(getResources().getDrawable(imageResource));

        RelativeLayout.LayoutParams okParams = (RelativeLayout.LayoutParams) okButton.getLayoutParams();
        // The compound assignment truncates to int: a bottom margin of 45 px becomes 36 px.
        okParams.bottomMargin *= 0.8;
        okButton.setLayoutParams(okParams);

        permissions.setVisibility(View.VISIBLE);
        // The overlay fades from alpha 0 to 1 over 500 ms after a 250 ms delay.
        ValueAnimator oneDirection =
                ObjectAnimator.ofFloat(permissions, "alpha", 0.0f, 1.0f);
        oneDirection.setStartDelay(250);
        oneDirection.setDuration(500);
        oneDirection.start();

        okButton.setOnClickListener(onOkClick);
        skipButton.setOnClickListener(onLaterClick);

        RelativeLayout.LayoutParams skipParams = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
    }

    /**
     * Fades the overlay out from its current alpha, then hides it, resets alpha to 0 and runs the
     * given continuation if one is passed.
     */
    private void hidePermission(final Runnable then) {

        final View permissions = findViewById(R.id.permissions);


        float fromAlpha = permissions.getAlpha();
        ValueAnimator oneDirection =
                ObjectAnimator.ofFloat(permissions, "alpha", fromAlpha, 0.0f);
        // Duration scales with the current alpha: 1.0 gives 500 ms, 0.4 gives 200 ms and 0 gives
        // an immediate end.
        oneDirection.setDuration(((long) (500.0f * fromAlpha)));
        oneDirection.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                permissions.setVisibility(View.GONE);
                permissions.setAlpha(0.0f);
                if (then != null)
                    then.run();
            }
        });
        oneDirection.start();
    }

    /**
     * On the very first start it asks for phone-state access before location; on any later start
     * it goes straight to runMainActivity.
     */
    void statePermission() {
        if (StationLoaderHelper.isFirstStart(this)) {
            final View.OnClickListener onCancel = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePermission(new Runnable() {
                        @Override
                        public void run() {
                            locationPermission();
                        }
                    });
                }
            };
            // Read once here; requestReadPhoneState sets it the first time the system prompt is
            // used, so the overlay is not shown again.
            final boolean requested = preferences.getBoolean("PHONE_PERMISSION_REQUESTED", false);
            final View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePermission(new Runnable() {
                        @Override
                        public void run() {
                            checkPermissions();
                        }
                    });
                }
            };

            // Already granted, or asked before: skip the overlay and go to the location step.
            boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                locationPermission();
            } else {
                if (requested) {
                    locationPermission();
                } else {
                    // OK hides the overlay and runs the system request (checkPermissions); "later"
                    // hides it and moves on to the location step.
                    showPermission(R.drawable.tk8_state_access, onClick, onCancel, true);
                }
            }
        } else {
            runMainActivity();
        }
    }

    /**
     * Skips the prompt when a location is already known; otherwise shows the location overlay, and
     * both buttons end in runMainActivity.
     */
    void locationPermission() {
        if (locationProvider.location() != null) {
            runMainActivity();
        } else {
            final View.OnClickListener onCancel = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePermission(new Runnable() {
                        @Override
                        public void run() {
                            runMainActivity();
                        }
                    });

                }
            };
            final View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePermission(new Runnable() {
                        @Override
                        public void run() {

                            // The OK path asks locationProvider for the last location with the GPS
                            // title and message, and the callback opens the main screen whatever
                            // the result.
                            final RunnableWithParams<Integer> request = new RunnableWithParams<Integer>() {

                                @Override
                                public void run() {
                                    locationProvider.getLastLocation(SplashActivity.this, SplashActivity.this.getString(R.string.permission_gps_title),
                                            SplashActivity.this.getString(R.string.permission_gps_message), false, new RunnableWithParams<LocationProvider.RequestResult>() {
                                                @Override
                                                public void run() {
                                                    runMainActivity();
                                                }
                                            });
                                }
                            };
                            handlerWrapper.post(request);
                        }
                    });
                }
            };

            showPermission(R.drawable.tk8_loaction_access, onClick, onCancel, false);
        }
    }

    /**
     * Same overlay pattern for RECORD_AUDIO: already granted or asked before leads to
     * runMainActivity, otherwise the microphone overlay is shown.
     */
    void micPermission() {
        final boolean requested = preferences.getBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", false);
        final View.OnClickListener onCancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePermission(new Runnable() {
                    @Override
                    public void run() {
                        runMainActivity();
                    }
                });

            }
        };
        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePermission(new Runnable() {
                    @Override
                    public void run() {
                        permission(2, Manifest.permission.RECORD_AUDIO, getString(R.string.permission_record_audio_title),
                                getString(R.string.instreamatic_permission_record_audio_message), new RunnableWithParams<Integer>() {

                                    @Override
                                    public void run() {
                                        // The requested flag is stored only the first time, so
                                        // later starts skip the overlay.
                                        if (!requested) {
                                            preferences.edit().putBoolean("RECORD_AUDIO_PERMISSION_REQUESTED", true).commit();
                                        }
                                        boolean isStart = false;
                                        boolean showMessage = false;
                                        int value = getParam();
                                        // Allowed or not allowed both continue to the main screen;
                                        // disabled instead shows a dialog offering to continue or
                                        // open the app settings.
                                        switch (value) {
                                            case PERMISSION_ALLOWED:
                                                isStart = true;
                                                showMessage = false;
                                                break;
                                            case PERMISSION_NOT_ALLOWED:
                                                isStart = true;
                                                showMessage = false;
                                                break;
                                            case PERMISSION_DISABLED:
                                                isStart = false;
                                                showMessage = true;
                                                break;
                                        }
                                        if (showMessage) {
                                            handlerWrapper.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogUtils.showOkCancelMessageBox(SplashActivity.this,
                                                            getString(R.string.permission_record_audio_disabled_title),
                                                            getString(R.string.permission_record_audio_disabled_message),
                                                            getString(R.string.permission_disabled_ok),
                                                            getString(R.string.permission_disabled_settings), false,
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    runMainActivity();
                                                                }
                                                            },
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The settings button opens the system
                                                                    // app-management screen in a new task and finishes
                                                                    // the splash without starting MainActivity.
                                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            }, handlerWrapper).show();
                                                }
                                            });
                                        }
                                        if (isStart) {
                                            runMainActivity();
                                        }
                                    }
                                });
                    }
                });

            }
        };
        boolean granted = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            runMainActivity();
        } else {
            if (requested) {
                runMainActivity();
            } else {
                showPermission(R.drawable.tk8_mic_access, onClick, onCancel, false);
            }
        }
    }

    /**
     * Runs the system phone-state request and then continues to the location step.
     */
    void checkPermissions() {
        requestReadPhoneState(new Runnable() {
            @Override
            public void run() {
                locationPermission();
            }
        });
    }

    /**
     * Asks for READ_PHONE_STATE through the base permission helper and runs onComplete whatever
     * the outcome, which is only logged.
     */
    private void requestReadPhoneState(final Runnable onComplete) {
        final boolean requested = preferences.getBoolean("PHONE_PERMISSION_REQUESTED", false);
        permission(2, Manifest.permission.READ_PHONE_STATE, getString(R.string.permission_phone_title),
                getString(R.string.permission_phone_message), new RunnableWithParams<Integer>() {

                    @Override
                    public void run() {
                        // Marks the permission as asked so statePermission skips the overlay on
                        // later first-start checks.
                        if (!requested) {
                            preferences.edit().putBoolean("PHONE_PERMISSION_REQUESTED", true).commit();
                        }

                        int value = getParam();

                        switch (value) {
                            case PERMISSION_ALLOWED:
                                LogFactory.get().i(SplashActivity.class, "Read phone state : ALLOWED");
                                break;
                            case PERMISSION_NOT_ALLOWED:
                                LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
                                break;
                            case PERMISSION_DISABLED:
                                LogFactory.get().w(SplashActivity.class, "Read phone state : NOT ALLOWED");
                                break;
                        }

                        onComplete.run();
                    }
                });
    }

    /**
     * Dispatches results by request code: REQUST_OPEN_LICENCE for the licence screen, 200 for the
     * multistation picker and 228 for registration.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUST_OPEN_LICENCE) {
            if (resultCode == OPEN_LICENCE_RESULT_ACCEPTED) {
                // The accepted checksum is stored so the next checkLicence matches and goes
                // straight to the permission steps.
                final String acceptedMd5 = data.getStringExtra(SHARED_LICENCE_MD5);
                preferences.edit().putString(SHARED_LICENCE_MD5, acceptedMd5).commit();

                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        LogFactory.get().i(SplashActivity.class, "running main activity");
                        statePermission(); // переход на основную, с проверкой прав и локации
                    }
                });
            } else if (resultCode == OPEN_LICENCE_RESULT_NO_TERMS) {
                // No terms to accept: start-up reruns through continueStart, which builds a new
                // loader.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        comScoreHelper.start(false);
                        continueStart();

                    }
                });
            } else if (resultCode == OPEN_LICENCE_RESULT_CANCEL) {
                System.gc();
                // Cancel cleans up and relaunches the splash with needClose and
                // FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above it and makes the new
                // instance finish.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        clean();
                        MainActivity.mainActivityRunning = false;
                        // restart flush app
                        Intent closeAllActivities = new Intent(getApplicationContext(), SplashActivity.class);
                        closeAllActivities.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        closeAllActivities.putExtra("needClose", true);
                        SplashActivity.this.startActivity(closeAllActivities);
                    }
                });
            } else if (resultCode == OPEN_LICENCE_RESULT_ERROR) {
                // An error shows the connection toast, cleans up and finishes at once without
                // posting.
                System.gc();
                showErrorMessage();
                clean();
                MainActivity.mainActivityRunning = false;
                SplashActivity.this.finish();
            } else {
                // An unknown result code is logged and the splash closes through the handler.
                LogFactory.get().e(SplashActivity.class, "OnResult : Incorrect Reqsult coode = " + resultCode);
                System.gc();
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        clean();
                        MainActivity.mainActivityRunning = false;
                        SplashActivity.this.finish();
                    }
                });
            }
        } else if (requestCode == 200) {
            // Returning from the multistation picker always ends the splash, whatever its result.
            System.gc();
            clean();
            MainActivity.mainActivityRunning = false;
            SplashActivity.this.finish();
        } else if (requestCode == 228) {
            // сохранение факта показа UI
            SharedPreferences.Editor editor = preferences.edit();
            // Records that registration was shown, its result code and any non-empty returned data
            // in a single commit before loading resumes.
            editor.putBoolean("SHARED_REGISTRATION_WAS_SHOWN", true)
                    .putInt("SHARED_REGISTRATION_RESULT", resultCode);

            if (data != null) {
                // получение результата от UI
                String dataResult = data.getStringExtra("SHARED_REGISTRATION_DATA");

                // сохранение полученных данных
                if (!TextUtils.isEmpty(dataResult)) {
                    editor.putString("SHARED_REGISTRATION_DATA", dataResult);
                }
            }

            editor.commit();

            // загрузка станции после регистрации пользователя
            loaderHelper.coninueLoadingAfterBreakForUserRegistration();
        }
    }

    /**
     * Shows the connection-error toast at most once until the next onResume.
     */
    private void showErrorMessage() {
        if (!errorMessageShowed) {
            CustomToast.showToast(this, R.string.connection_error);
            errorMessageShowed = true;
        }
    }

    /**
     * Hook from BaseActivity: updates the first-start value, reloads state from stateController
     * and re-arms callMainActivity.
     */
    @Override
    protected void onLoad() {
        StationLoaderHelper.manageFirstStartValue(this, false);
        stateController.loadBreakingNewsLastPlayed();
        stateController.onStart();
        mainActivityCalled = false;
    }

    /**
     * Stores mainActivityCalled so a recreated splash does not request the main screen a second
     * time.
     */
    @Override
    protected void onSave() {
        preferences.edit()
                .putBoolean("SHARED_SPLASH_IS_MAIN_CALLED", mainActivityCalled)
                .commit();
    }

    /**
     * Restores the one-shot flag saved by onSave; the error-level log records that recreation
     * happened.
     */
    @Override
    protected void onRestore() {
        mainActivityCalled = preferences.getBoolean("SHARED_SPLASH_IS_MAIN_CALLED", false);
        LogFactory.get().e(SplashActivity.class, "Splash was restored!");
    }

    /**
     * Ends the analytics session before the default back handling finishes the splash.
     */
    @Override
    public void onBackPressed() {
        analyticsHelper.endSession(this);
        super.onBackPressed();
    }

    /**
     * The injected gigyaHelper gets the permission results first; only results it does not handle
     * reach the base implementation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!gigyaHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            LogFactory.get().i(SplashActivity.class, "Gigya has handled permission request");
        }
    }

    /**
     * Self-rescheduling indicator loop: each tick cross-fades the next layer over 500 ms, and once
     * every layer has started, all are reversed and the count restarts.
     */
    private Runnable activityIndicatorRunnable = new Runnable() {
        // Held in the anonymous instance, so the step position survives between runs.
        private int transitionDrawableCount = 0;

        @Override
        public void run() {
            // Stops the loop once the activity is closed; clean() also removes pending callbacks.
            if (isClosed()) return;
            if (transitionDrawableCount == indicatorAnimation.getNumberOfLayers()) {
                // The last layer reverses over 750 ms and the others instantly, so only one
                // visible fade-out happens.
                for (int i = 0; i < indicatorAnimation.getNumberOfLayers(); i++) {
                    ((TransitionDrawable) indicatorAnimation.getDrawable(i)).reverseTransition(i == indicatorAnimation.getNumberOfLayers() - 1 ? 750 : 0);
                }
                transitionDrawableCount = 0;
            } else {
                ((TransitionDrawable) indicatorAnimation.getDrawable(transitionDrawableCount)).setCrossFadeEnabled(true);
                ((TransitionDrawable) indicatorAnimation.getDrawable(transitionDrawableCount)).startTransition(500);
                transitionDrawableCount++;
            }
            // 700 ms between steps and 1000 ms after a reset: with 3 layers a full cycle is 3 ×
            // 700 + 1000 = 3100 ms.
            activityIndicatorHandler.postDelayed(activityIndicatorRunnable, transitionDrawableCount == 0 ? 1000 : 700);
        }
    };

    @Override
    public void onGoForaground() {
        super.onGoForaground();

        // Coming back from the background may show an ad video when the base class says it is
        // time.
        if (isItTimeForAdVideoAfterBackground()) {
            showAdVideoAfterBackground();
        }
    }

    /**
     * A splash opened only to forward to the running MainActivity skips this base step.
     */
    @Override
    protected void setAppIsNotInBackgroundAtStart() {
        if (!splashWasStartedFormNotificationAndWaitClosing) super.setAppIsNotInBackgroundAtStart();
    }

    // Отключаем для сплаш
    @Override
    public void checkNeedRestoreLastSavedPlayerState() {}

    /**
     * Left empty like the method above, so the splash registers no start-play broadcast receiver.
     */
    @Override
    protected void registerStartPlayFromNotificationBroadcastReceiver() {}

    /**
     * Matches the empty register method, so there is nothing to unregister.
     */
    @Override
    protected void unregisterStartPlayFromNotificationBroadcastReceiver() {}

}
