/*
 * Runs the app's main screen: it picks a layout from the station profile's menu type, builds the
 * player, menu, login overlay, timer strip and ad banner, then decides how audio starts. The
 * starting choices are an alarm, a pre-roll video interstitial, a resume from recents or a plain
 * autoplay. onLoad and onRestore fill the model fields (station profile, page, slider, navigation,
 * bottom bar, alarm) that onCreate and resume read. resume re-reads the alarm state, updates
 * players from the playing episode and may schedule one delayed background reload of the station
 * profile. onSave persists models unless the activity is being replaced by a station change, and
 * clean releases the wake lock, banners, UI managers and handler. Touches pass through a
 * replaceable MotionEventListener, while key and touch events stamp an idle-time counter.
 */
package com.mirabex.tunekast3.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.BottomBarControl;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.BottomButtosAdapter;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.ui.controls.AudioRecorderControl;
import com.mirabex.tunekast3.ui.controls.NewRecordAudioControl;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.SimpleDataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InstreamaticModule;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.tritondigital.ads.BannerView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

/**
 * Subclass of BaseAdActivity that supplies the ad place, banner container, banner properties and
 * metadata receiver through overridden hooks, and adds lifecycle steps through onLoad, onSave,
 * onRestore and resume.
 */
public class MainActivity extends BaseAdActivity {
    /**
     * Public string keys exposed for use as map or extra keys; anything that reads them depends on
     * these exact values, so changing a value breaks those readers.
     */
    public static final String IMG_MD5 = "img_md5";
    public static final String IMG_URL = "img_url";
    public static final String LINE_NAME = "line1";
    public static final String LINE_DESCRIPTION = "line2";
    public static final String LINE_ADDITONAL_NAME = "LINE_ADDITONAL_NAME";
    public static final String LINE_ADDITONAL_DESCRIPTION = "LINE_ADDITONAL_DESCRIPTION";
    public static final String ATN_TYPE = "action_type";
    public static final String ATN_GUID = "action_guid";
    public static final String ATN_URL = "action_url";
    public static final String PODCAST_URL = "podcast_url";
    public static final String PODCAST_ID = "podcast_id";
    public static final String ITEM_ID = "item_id";
    public static final String NEXT_SCREEN_URL = "next_screen_url";
    /**
     * The stored value ends with a space, so code that reads or writes this preference has to use
     * the constant and not a retyped string; initializeComponents reads it once and then removes
     * it.
     */
    public static final String SHARED_SHOW_PRE_ROLL_AFTER_SPLASH = "SHARED_SHOW_PRE_ROLL_AFTER_SPLASH ";
    public static final String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED = "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";
    @Inject
    private TrafficHelper trafficHelper;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    protected NielsenHelper nielsenHelper;

    /**
     * Action that onCreate registers SliderOrCurrentMasterBroadcastReceiver for.
     */
    public static final String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED = "com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked";

    @Inject
    private FacebookHelper facebookHelper;
    @Inject
    private GigyaHelper gigiyHelper;
    @Inject
    private FileUploader fileUploader;
    @Inject
    private ChangeMultistationHelper changeMultistationHelper;

    @Inject
    public TestingHelper testingHelper;
    @Inject
    protected PodcastDownloader podcastDownloader;
    @InjectView(R.id.mainLayout)
    private RelativeLayout mainLayout;

    @Inject
    private VerticalUiController verticalUiController;

    @InjectView(R.id.admarvel_view_layout_background)
    private RelativeLayout adViewLayoutBackground;
    @InjectView(R.id.admarvel_view_layout)
    private RelativeLayout adLayout;
    @InjectView(R.id.admarvel_hided_layout)
    private ViewGroup adMarvelHidedLayout;
    @InjectView(R.id.mainRoot)
    private ViewGroup rootLayout;

    @InjectView(R.id.main_gigya_overlay_text_title)
    private TextView gigyaOverlayText;

    @InjectView(R.id.main_gigya_station_logo)
    private ImageView gigyaStationLogo;

    @InjectView(R.id.main_gigya_overlay)
    private View gigyaLayout;

    /**
     * getCarModeClosedReceiver reacts to this action only when EXTRA_CAR_MODE_TYPE equals
     * TYPE_CAR_MODE.
     */
    public static final String ACTION_CAR_MODE_CLOSED = "com.mirabex.WKIMFM.actionCarModeClosed";
    public static final String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";
    public static final String TYPE_CAR_MODE = "CarMode";

    /**
     * Alarm start keys; onCreate reads EXTRA_START_MAIN_AND_PLAY_ALARM from the shared preferences
     * rather than from the intent extras, and removes it after reading.
     */
    public static final String EXTRA_START_APP_ONE_MINUTE_BEFORE = "EXTRA_START_APP_ONE_MINUTE_BEFORE";
    public static final String EXTRA_START_APP_AND_PLAY_ALARM = "EXTRA_START_APP_AND_PLAY_ALARM";
    public static final String EXTRA_START_MAIN_AND_PLAY_ALARM = "EXTRA_START_MAIN_AND_PLAY_ALARM";
    public static final String EXTRA_START_MAIN_ONE_MINUTE_BEFORE = "EXTRA_START_MAIN_ONE_MINUTE_BEFORE";

    public static final String EXTRA_PODCAST_PRE_ROLL_STATE = "EXTRA_PODCAST_PRE_ROLL_STATE";
    public static final String EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL = "EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL";
    public static final String EXTRA_PODCAST_PRE_ROLL_AUDIO_URL = "EXTRA_PODCAST_PRE_ROLL_AUDIO_URL";
    public static final String EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS = "EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS";

    /**
     * Static flag shared across instances; clean() resets it to false.
     */
    public static boolean mainActivityRunning = false;

    /**
     * Delay in milliseconds before updateStationProfile starts its background fetch.
     */
    private static final int GET_NEW_STATION_PROFILE = 5000;

    /**
     * Profile the screen was built from; onLoad and onRestore assign it from dataManager, and
     * clean() sets it to null.
     */
    public StationProfile stationProfile;
    /**
     * Profile that onSave writes to files; it starts equal to stationProfile and is replaced on
     * the UI thread when updateStationProfile receives a newer one, while stationProfile itself
     * keeps its value.
     */
    private StationProfile stationProfileForSave;

    /**
     * Alarm and shutdown-timer settings; restored from storageDAO in onLoad, onRestore and every
     * resume, backed up after changes, and set to null in clean().
     */
    private AlarmSetup alarmSetup;

    private BottomBarControl bottomBarControl;
    /**
     * Created only for station type 0; resume, onDestroy and the live-radio refresh path call it
     * only for that type or after a null check.
     */
    private CurrentPlayingManager currentPlayingManager;
    private MenuController menuController;
    private NavigationControl navigationControl;
    private PageMaster pageMaster;
    private SliderMaster sliderMaster;
    private CurrentMaster startCurrentMaster;
    /**
     * Banner place for the player screen; onCreate creates it, getAdPlace lazily recreates it when
     * null, and clean() removes its banner and resets its provider index to -1.
     */
    private AdManager.AdBannerPlace playerAdPlace;

    private int sentSmsParts = 0;
    private boolean sentSmsWithError = false;

    /**
     * Partial wake lock held while an external or pre-alarm start is in progress; released by
     * resume when no alarm is pending, replaced by runAlarm, and released in clean().
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Set by onLoad; updateStationProfile resets it before scheduling, so each load triggers at
     * most one profile refresh.
     */
    private boolean needReloadStationProfile = false;
    /**
     * While true, the startAdBannerTimer override suppresses the banner timer; the car-mode-closed
     * receiver sets it back to false.
     */
    private boolean isCarModeShown = false;

    /**
     * Wall-clock time in milliseconds of the last touch, key event, create, resume or pause;
     * atomic so other threads can read it through getLastActionTime.
     */
    private AtomicLong lastActionTime = new AtomicLong();

    /**
     * True when the activity is being replaced for another station, which makes onDestroy skip its
     * teardown and onSave skip its backups; onSave consumes the flag by resetting it.
     */
    private boolean isFinishingFromChangeStation = false;
    /**
     * Set when a pre-roll video has been received, so that the next
     * checkNeedRestoreLastSavedPlayerState skips restoring the saved player state once.
     */
    private boolean thisOnResumeCallIsAfterPrerollVideo = false;
    /**
     * Set in onCreate and cleared by resume or by the first checkNeedRestoreLastSavedPlayerState
     * call, so the restore is skipped right after creation.
     */
    private boolean thisOnResumeCallIsAfterOnCreate;

    /**
     * Recomputed on every resume from podcastDownloader, true when at least one download item
     * exists.
     */
    public boolean isDownloadsExist = false;

    /**
     * Interstitial place created when the pre-roll request runs; the status listener reuses it
     * when it retries after a failure.
     */
    private AdManager.AdInterstitialPlace prerollPlace;

    /**
     * Interstitial
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {

        // Callback for the pre-roll video interstitial; the returned value tells the controller
        // what to do, where Status.SHOW asks it to display the received ad and Status.DEFAULT
        // leaves the handling to the controller.
        @Override
        public int onStatusChanged(int status, Object... args) {
            int result = Status.DEFAULT;

            String strStatus = Status.print(status);

            switch (status)
            {
                case Status.RECEIVED:
                    logger.i(strStatus + ": Video Interstitial " + getMyName() + " received, display");
                    result = Status.SHOW;
                    // Marks that the next resume follows the video, so the saved player state is
                    // not restored over audio that the CLOSED branch starts.
                    thisOnResumeCallIsAfterPrerollVideo = true;

                    break;
                case Status.FAIL_TO_RECEIVE:
                    logger.i("Fail to receive Video Interstitial (" + getMyName() + ")");
                    // A failed receive triggers a new request on the same place with the same
                    // listener; the loop ends only when the controller reports another status such
                    // as NO_MORE_PROVIDERS.
                    interstitialController.createInterstitial(prerollPlace, adStatusListener);
                    break;

                case Status.FAIL_TO_SHOW:
                    logger.i(strStatus + ": Fail to show Video Interstitial at " + getMyName());
                    interstitialController.createInterstitial(prerollPlace, adStatusListener);
                    break;

                case Status.DISPLAYED:
                    logger.i(strStatus + ": Ad Video Interstitial started at " + getMyName());

                    // Once the video is on screen, the audio-ad and pre-roll flags are recorded
                    // and any running radio or episode is paused so it does not play under the
                    // video.
                    stateController.setAudioAdPlayed(true);
                    stateController.setPreRollAudioState(0);
                    stateController.setBreakingNewsState(0);

                    if (!audioServiceController.isRadioStopped()) {
                        audioServiceController.pauseRadio();
                    }

                    if (!audioServiceController.isEpisodeStopped()) {
                        audioServiceController.pauseEpisode();
                    }
                    break;

                case Status.CLOSED:
                    logger.i("Video Interstitial closed (" + getMyName() + ")");
                    // After the video closes, its display is recorded, audio starts normally (not
                    // start-only), and interstitial polling begins.
                    stateController.onAdVideoDisplayed();
                    interstitialController.prefs().showAdVideo().set();
                    startAudio(false);
                    interstitialController.startPollTimer(false, false);

                    break;

                case Status.NO_MORE_PROVIDERS:
                    logger.i(strStatus + ": Fail to show Video Interstitial at " + getMyName());

                    // No provider could serve a video, so the ad-played flag is cleared and audio
                    // and polling start as if no pre-roll had been requested.
                    stateController.setAudioAdPlayed(false);
                    stateController.setPreRollAudioState(0);
                    stateController.setBreakingNewsState(0);

                    startAudio(false);
                    interstitialController.startPollTimer(false, false);
                    break;

                default:
                    logger.i(strStatus + ": Video Interstitial " + getMyName() + ", status does not processed");
                    break;
            }

            return result;
        }
    };

    /**
     * One-shot restart: the flag is cleared before the splash is reopened, so the restart cannot
     * repeat on the next check.
     */
    @Override
    protected void checkNeedRestartApp() {
        if (preferences.getBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false)) {
            preferences.edit().putBoolean("NEED_CLOSE_ALL_ACTIVITIES_FLAG", false).commit();
            stopThisAndReopenSplash();
        }
    }

    /**
     * Runnable that refreshes the timer strip; initializeTimerUi and resume post it to
     * handlerWrapper.
     */
    private TimerViewSetup timerViewSetup;
    @InjectView(R.id.verticalRecycler)
    private RecyclerView verticalRecycerView;
    @InjectView(R.id.temp_view_holder)
    private ViewGroup verticalUiViewHolder;
    @InjectView(R.id.timerLayout)
    public RelativeLayout timerLayout;
    @InjectView(R.id.timerTextViewLabel)
    public TextView timerTextLabel;
    @InjectView(R.id.timerTextViewHint)
    public TextView timerTextHit;
    @InjectView(R.id.timerTextViewTimer)
    public TextView timerTextTimer;

    /**
     * Hook that sees every touch before normal dispatch; returning true consumes the event (see
     * dispatchTouchEvent).
     */
    public interface MotionEventListener{
        boolean onTouch(MotionEvent e);
    }

    /**
     * Current touch interceptor; initializeComponents sets it to mainAcivityTouchListener, and
     * other code can swap it through setActiveTouchListener.
     */
    private MotionEventListener activeTouchListener;

    /**
     * Builds the screen and starts audio or the alarm; the layout choice and later steps read
     * stationProfile, pageMaster and alarmSetup, so those fields must already be set by onLoad or
     * onRestore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both resume-skip flags are set before anything else so the first restore check after
        // creation does not restore the saved player state.
        thisOnResumeCallIsAfterOnCreate = true;
        thisOnResumeCallIsAfterPrerollVideo = false;
        super.onCreate(savedInstanceState);

        final View mainView = createMainScreen();
        setContentView(mainView);

        timerViewSetup = new TimerViewSetup(this);

        if(getIntent()!=null) {
            // The external-alarm flag is a one-shot preference: it is read into alarmSetup and
            // removed, so a later create without a new alarm sees false.
            boolean alarm = preferences.getBoolean(EXTRA_START_MAIN_AND_PLAY_ALARM, false);
            alarmSetup.setAlarmSetExternal(alarm);
            preferences.edit().remove(EXTRA_START_MAIN_AND_PLAY_ALARM).commit();

            // Radio should play only when the start was for an external alarm, and the alarm
            // counts as not yet played.
            alarm = alarmSetup.isAlarmSetExternal();
            alarmSetup.setNeedPlayRadion(alarm);
            alarmSetup.setAlarmPlayed(false);
        }

        // For an alarm or pre-alarm start, any earlier lock is released and a new partial lock
        // keeps the CPU awake until resume, runAlarm or clean releases it.
        if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
            if (wakeLock!=null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");

            // Not reference counted, so a single release() frees the lock however many times
            // acquire() was called.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        // Persists the alarm flags set above so AlarmActivity and the next resume, which restore
        // from storage, see the same state.
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        broadcastManager.getAndRegister(broadcastGroupAdapter,
                new MetadataChangedReceiver(),
                new IntentFilter(MediaPlayerService.METADATA_RECEIVED));

        // An empty click listener makes the ad background clickable, so taps on it are consumed
        // and do not reach the views behind it.
        adViewLayoutBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Sizing is posted to rootLayout; the banner and login UI below read views and styles that
        // these calls set up.
        initializeSizesUi();
        showFirstStartOverlay();
        initializeTimerUi();

        initializeAdBanner();
        initializeGigyaUi();
        // A non-null savedInstanceState is treated as a start from recents, which makes
        // initializeComponents use the start-only audio path.
        initializeComponents(savedInstanceState==null?false:true);

        broadcastManager.getAndRegister(broadcastGroupAdapter,
                new SliderOrCurrentMasterBroadcastReceiver(this),
                ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);

        broadcastManager
                .getAndRegister(broadcastGroupAdapter,
                        new MenuBroadcastReceiver(this, omnitureHelper, nielsenHelper, testingHelper),
                        "com.mirabex.WKIMFM.menuItemClicked");

        broadcastManager.getAndRegister(broadcastGroupAdapter,
                getCarModeClosedReceiver(),
                ACTION_CAR_MODE_CLOSED);

        broadcastManager.getAndRegister(broadcastGroupAdapter,
                getTritonNeedBannerReceiver(),
                MediaPlayerService.SHOW_TRITON_BANNER_ACTION);

        // Creates the player banner place in the container returned by getAdBannerContainer and
        // requests its first banner.
        playerAdPlace = adBannerRequestController.createPlace("player", "banner", this, getAdBannerContainer());
        adBannerRequestController.createBannerForPlace(playerAdPlace);

        setLastActionTime();

        // Audio-ad module settings (type, zone id, placement group) come straight from the station
        // profile; resume binds the module's view and registers its receiver.
        String admanType = stationProfile.getInstreamaticType();
        int zoneId = stationProfile.getInstreamaticId();
        String placementGroupId = stationProfile.getInstreamaticGroup();
        InstreamaticModule.getInstance().initAdman(this, admanType, zoneId, placementGroupId);

        initializeBottomBar();

        GoogleAnalytics.sendScreenName(this, pageMaster.getPageName());
    }

    /**
     * Horizontal, non-nested-scrolling list of bottom-bar buttons built from bottomBarControl's
     * menu items.
     */
    private void initializeBottomBar() {
        RecyclerView bottomRecyclerView = findViewById(R.id.bottom_bar_recycler_view);
        bottomRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomRecyclerView.setNestedScrollingEnabled(false);
        bottomRecyclerView.setAdapter(new BottomButtosAdapter(bottomBarControl.getMenuItems(), imageLoader, imageDecoder));
    }

    /**
     * Shows the login overlay unless login is not needed or the user is logged in; it uses the
     * status variant named without the skip flag, while initializeGigyaUi uses getUserStatus.
     */
    public void updateGigyaOverlay() {
        int status = gigiyHelper.getUserStatusWithoutOfSkipFlag();

        if (status == GigyaHelper.STATUS_NO_LOGIN_NEEDED
                || status == GigyaHelper.STATUS_LOGGED_IN) {
            showHideGigyaOverlay(false);
        } else {
            showHideGigyaOverlay(true);
        }
    }

    public void showHideGigyaOverlay(boolean isShow)
    {
        gigyaLayout.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    /**
     * Sets the overlay's first visibility, sizes its logo and title, loads the station logo
     * asynchronously and wires a tap on the overlay to the login flow.
     */
    private void initializeGigyaUi() {
        int status = gigiyHelper.getUserStatus();

        if (status == GigyaHelper.STATUS_NO_LOGIN_NEEDED
                || status == GigyaHelper.STATUS_LOGGED_IN) {
            showHideGigyaOverlay(false);
        } else {
            showHideGigyaOverlay(true);
        }

        uiCalculations.setup(R.id.main_gigya_station_logo, gigyaStationLogo);
        uiCalculations.setup(R.id.main_gigya_overlay_text_title, gigyaOverlayText);

        String logoUrl;
        String logoMd5;

        logoUrl = stationProfile.getLogoUrl();
        logoMd5 = stationProfile.getLogoMd5();

        // The old drawable is cleared first so no stale image shows while the load runs.
        gigyaStationLogo.setImageDrawable(null);
        imageLoader.asyncLoadImage(logoUrl, "logo-icon", logoMd5, true, new ImageLoader.LoadedCallback() {
            @Override
            public void loaded(final ImageLoader.ImageLoaderResult result) {
                // A null result means the load failed; only a non-null decoded bitmap is applied,
                // and it is applied through handlerWrapper.
                if (result != null) {
                    LogFactory.get().i(MainActivity.class, "Gigya: Logo image loaded");
                    final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(result.getRawImage());

                    if (bitmap != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                gigyaStationLogo.setImageBitmap(bitmap);
                            }
                        });
                    }

                } else {
                    LogFactory.get().i(MainActivity.class, "Gigya: Fail to load Logo image");
                }
            }
        }, handlerWrapper);

        // Registers the audio service controller with gigiyHelper.
        gigiyHelper.register(audioServiceController);

        gigyaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login result arrives as an Integer parameter; only STATUS_LOGGED_IN hides
                // the overlay, and every other value shows it again.
                gigiyHelper.showLogin(MainActivity.this, new RunnableWithParams<Integer>() {
                    @Override
                    public void run() {

                        if (getParam().intValue() == GigyaHelper.STATUS_LOGGED_IN) {
                            showHideGigyaOverlay(false);
                        } else {
                            showHideGigyaOverlay(true);
                        }
                    }
                });
            }
        });
    }

    public GigyaHelper getGigiyHelper() {
        return gigiyHelper;
    }

    /**
     * Picks the layout by menu type: 1 and 2 use main_screen_with_menu, 3 and 4 use
     * main_screen_with_drawer_and_old_menu, and 0, 10 and any other value use main_screen; the
     * default font is applied before the view is returned.
     */
    private View createMainScreen() {
        View v;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        int menuType = stationProfile.getMenuType();
        switch (menuType) {
            case 0:
                v = inflater.inflate(R.layout.main_screen, null);
                break;
            case 1:
                v = inflater.inflate(R.layout.main_screen_with_menu, null);
                break;
            case 2:
                v = inflater.inflate(R.layout.main_screen_with_menu, null);
                break;
            case 3:
                v = inflater.inflate(R.layout.main_screen_with_drawer_and_old_menu, null);
                break;
            case 4:
                v = inflater.inflate(R.layout.main_screen_with_drawer_and_old_menu, null);
                break;
            case 10:
                v = inflater.inflate(R.layout.main_screen, null);
                break;
            default:
                v = inflater.inflate(R.layout.main_screen, null);
                break;
        }

        uiManager.setDefaultFontForView(v);
        return v;
    }

    /**
     * Builds the player, menu and object managers for the station type, then decides how audio
     * starts; isAppStartedFromRecents comes from onCreate's savedInstanceState check.
     */
    private void initializeComponents(boolean isAppStartedFromRecents) {
        if (stationProfile.getStationType() == 0) {
            currentPlayingManager = new CurrentPlayingManager(
                    new CurrentPlayingManager.MainActivityAdapter(this));
        }

        changeMultistationHelper.setContext(this);
        changeMultistationHelper.setStationProfile(stationProfile);
        // The station-change helper calls back here: before loading starts it marks this instance
        // as finishing for a station change, and before loading finishes it restarts the activity
        // with no extras.
        changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {
            @Override
            public void run() {
                restartActivityForMultistation(null);
            }
        });

        changeMultistationHelper.setBeforeStartLoading(new Runnable() {
            @Override
            public void run() {
                isFinishingFromChangeStation = true;
            }
        });

        // Passes this activity's views, handler, page model, storage and RSS headlines to the
        // object manager before prepareAll.
        ObjectManagerHelper.Builder
                .create(this, objectManager, 1)
                .setChangeMultistationHelper(changeMultistationHelper)
                .setHandlerWrapper(handlerWrapper)
                    .setRecyclerView(verticalRecycerView)
                    .setTempViewHolder(verticalUiViewHolder)
                    .setAdMarvelHidedLayout(adMarvelHidedLayout)
                .setPageMaster(pageMaster)
                .setStorageDAO(storageDAO)
                    .setRssHeadlines(stationProfile.getRssHeadlines())
                    .prepareAll();


        // Type 0 gets the radio player and type 3 the podcast player; other types get neither, but
        // still get the main menu below.
        if (stationProfile.getStationType() == 0) {
            uiManager.createNewRadioPlayer(this, handlerWrapper, currentPlayingManager);
        } else if (stationProfile.getStationType() == 3) {
            uiManager.createPodcastAppPlayer(this, handlerWrapper, sliderMaster, currentPlayingManager);
        }

        menuController = uiManager.createMainMenu(this, handlerWrapper, navigationControl);
        // Installs the default touch interceptor, so from this point touches go through the
        // gesture detector first.
        activeTouchListener = mainAcivityTouchListener;

        // Message code 50 goes to both the radio and podcast categories.
        uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 50, null);
        uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 50, null);

        if (AutoHelper.isCarMode(this)) {
            uiManager.createCarModePlayer(this, handlerWrapper, stationProfile.getStationType(), (RelativeLayout) findViewById(R.id.car_mode_layout));
        }

        // Any of the stored alarm, the external alarm or a pre-alarm call counts as an alarm
        // start.
        boolean isAlarm = alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm();

        boolean normalStart = true;
        // One-shot pre-roll flag: read, then removed, so only the first create after it is set can
        // show the video.
        boolean showInterstitial = preferences.getBoolean(SHARED_SHOW_PRE_ROLL_AFTER_SPLASH, false);
        preferences.edit().remove(SHARED_SHOW_PRE_ROLL_AFTER_SPLASH).commit();

        // An alarm that has not played yet owns the audio start, so the normal start below is
        // skipped.
        if (isAlarm && !alarmSetup.isAlarmPlayed())
        {
            normalStart = false;
        }

        // Decision table when the start is normal: from recents leads to startAudio(true); a fresh
        // start with the pre-roll flag leads to showInterstitial(); a fresh start without it leads
        // to startAudio(false).
        if (normalStart) {
            if (isAppStartedFromRecents) {
                startAudio(true);
            } else {
                if (showInterstitial) {
                    showInterstitial();
                } else {
                    startAudio(false);
                }
            }
        }
    }

    /**
     * Requests the pre-roll video unless the app was started for an alarm or this is the first
     * start, in which cases audio starts straight away (polling also starts on first start).
     */
    private void showInterstitial() {
        if (!stateController.isStartedForAlarm()) {
            if (StationLoaderHelper.isFirstStart(this)) {
                logger.i("App First start, no preroll video - start audio and interstitial pooling");
                startAudio(false);
                interstitialController.startPollTimer(false, false);
            } else {
                // Message code 802 goes to both player categories before the ad request is queued.
                uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 802, null);
                uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 802, null);

                // The ad request is queued through addAdRequest, and the interstitial place is
                // created only when the queued runnable runs, so prerollPlace stays null until
                // then.
                addAdRequest(new Runnable() {
                    @Override
                    public void run() {
                        logger.i("Main activity : request start ad video");
                        prerollPlace = interstitialController.createAdInterstitialPlace("prerollvideo", "video", MainActivity.this);
                        interstitialController.createInterstitial(prerollPlace, adStatusListener);
                    }
                });
            }
        } else { // Started for alarm - run audio
            logger.i("MainActivityStart: First start or some problems - start audio.");
            startAudio(false);
        }
    }

    /**
     * Starts or only reflects playback; every call first sends message 803 to both player
     * categories, even when autoplay is off.
     */
    private void startAudio(boolean startOnly) {
        uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 803, null);
        uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 803, null);

        // When the profile disables auto-on, nothing more happens; a null profile does not stop
        // the method here.
        if (stationProfile != null && !stationProfile.isRadioAutoOn()) {
            return;
        }

        // With startOnly, message 30 goes to both categories and the audio service is not touched.
        if (startOnly) {
            uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 30, null);
            uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 30, null);
        } else {
            // Otherwise it waits for the audio service to be ready, then runs the decision on the
            // handler thread.
            audioServiceController.isReadyAsync(new Runnable() {
                @Override
                public void run() {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the notification player asked to resume its last state, message
                            // 30 goes to the category matching the station type, the request is
                            // cleared so it is handled once, and the saved state is restored.
                            if (NotificationPlayer.isNeedStartLastPlayerState(MainActivity.this)) {
                                if (stationProfile.getStationType() == 0) {
                                    uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 30, null);
                                } else if (stationProfile.getStationType() == 3) {
                                    uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 30, null);
                                }

                                NotificationPlayer.saveNeedResumeLastPlayerState(MainActivity.this, false);
                                restoreLastSavedPlayerState();
                            } else {
                                // If nothing is playing or buffering, playRadio is called for both
                                // type 0 and type 3; if something already plays, message 10 goes
                                // to the matching category instead.
                                if (!audioServiceController.isPlayingOrBuffering()) {
                                    if (stationProfile.getStationType() == 0) {
                                        audioServiceController.playRadio();
                                    } else if (stationProfile.getStationType() == 3){
                                        audioServiceController.playRadio();
                                    }
                                } else {
                                    if (stationProfile.getStationType() == 0) {
                                        uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 10, null);
                                    } else if (stationProfile.getStationType() == 3) {
                                        uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 10, null);
                                    }
                                }
                            }
                        }
                    });
                }
            }, handlerWrapper);
        }
    }

    /**
     * Starts a fresh MainActivity and finishes this one; extras from the result intent (for
     * example the chosen station) are copied over when present.
     */
    private void restartActivityForMultistation(Intent startIntent) {
        Intent intent = new Intent(MainActivity.class.toString());
        intent.setPackage(getPackageName());
        intent.setClass(getApplicationContext(), MainActivity.class);

        // A null intent, or one without extras, starts the new instance with no extras.
        if(startIntent!=null&&startIntent.getExtras()!=null) {
            intent.putExtras(startIntent.getExtras());
        }

        startActivity(intent);
        finish();
    }

    /**
     * Fills the timer strip with a shutdown countdown or the time left until the alarm, hides it
     * when neither applies, and makes a tap anywhere on it open alarm setup.
     */
    private void initializeTimerUi() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlarmSetup();
            }
        };

        timerLayout.setOnClickListener(onClickListener);
        timerTextHit.setOnClickListener(onClickListener);
        timerTextLabel.setOnClickListener(onClickListener);
        timerTextTimer.setOnClickListener(onClickListener);

        boolean isTimer = false;

        String label = "";
        String hintLabel = "";
        String timerText = "";

        {
            // A shutdown delay of -1 means no shutdown timer; onLoad writes -1.
            int shutdown = alarmSetup.getShutdownDelay();

            if (shutdown != -1) {
                // timer is the time elapsed since the shutdown was set; any positive value turns
                // the strip on.
                long timer = Calendar.getInstance().getTimeInMillis() - alarmSetup.getShutdownSetTime();

                if (timer > 0) {
                    isTimer = true;

                    // When more time has passed than the delay, the set time is moved to now,
                    // saved, and the shown value is capped at the delay.
                    if (timer > alarmSetup.getShutdownDelay()) {
                        alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
                        storageDAO.backupData(AlarmSetup.class, alarmSetup);
                        timer = alarmSetup.getShutdownDelay();
                    }

                    // Milliseconds become minutes and leftover seconds, for example 125000 ms
                    // gives 125 s, then 2 min and 5 s.
                    int seconds = (int) (timer / 1000);
                    int minutes = seconds / 60;
                    seconds -= minutes * 60;

                    label = getString(R.string.main_timer_shutdown_label);
                    timerText = String.format(getString(R.string.main_timer_shutdown_timer), minutes, seconds);
                    hintLabel = getString(R.string.main_timer_shutdown_hint);
                }
            }
        }

        // Only the stored alarm and the external alarm count here; a pre-alarm call alone does not
        // show the strip.
        boolean isAlarm = alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal();

        if (isAlarm) {
            Calendar now = Calendar.getInstance();
            Calendar alarm = Calendar.getInstance();

            // The alarm is built for today at the pre-start hour and minute with zero seconds and
            // milliseconds.
            alarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
            alarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
            alarm.set(Calendar.SECOND, 0);
            alarm.set(Calendar.MILLISECOND, 0);

            // A pre-start time already passed today moves to tomorrow.
            if (now.after(alarm)) {
                alarm.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Subtracting the current time field by field leaves the remaining time in the hour
            // and minute fields; the added minute rounds a partial minute up. For example, at
            // 22:30:15 with a 06:00 pre-start this gives 07:29:45, and after +1 minute the strip
            // shows 7 and 30.
            alarm.add(Calendar.HOUR_OF_DAY, -now.get(Calendar.HOUR_OF_DAY));
            alarm.add(Calendar.MINUTE, -now.get(Calendar.MINUTE));
            alarm.add(Calendar.SECOND, -now.get(Calendar.SECOND));
            alarm.add(Calendar.MILLISECOND, -now.get(Calendar.MILLISECOND));

            alarm.add(Calendar.MINUTE, 1);

            label = getString(R.string.main_timer_alarm_label);
            timerText = String.format(getString(R.string.main_timer_alarm_timer), alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE));
            hintLabel = getString(R.string.main_timer_alarm_hint);
        }

        // The alarm text, when present, overwrites the shutdown text, but the views are written
        // here only when the shutdown timer is active; in both cases timerViewSetup is posted.
        if (!isAlarm && !isTimer) {
            timerLayout.setVisibility(View.GONE);
        } else {
            timerLayout.setVisibility(View.VISIBLE);

            if (isTimer) {
                timerTextLabel.setText(label);
                timerTextTimer.setText(timerText);
                timerTextHit.setText(hintLabel);
            }

            if (handlerWrapper != null) {
                handlerWrapper.post(timerViewSetup);
            }
        }
    }

    /**
     * Opens AlarmActivity through MirabexAppUtils.openActivity with an explicit, package-scoped
     * intent.
     */
    public void openAlarmSetup() {
        Intent intent = new Intent();
        intent.setClass(this, AlarmActivity.class);
        intent.setPackage(getPackageName());
        MirabexAppUtils.openActivity(this, AlarmActivity.class, intent);
    }

    /**
     * Opens the station picker with request code 300; onActivityResult handles its result.
     */
    public void openMultiStations() {
        Intent intent = new Intent();
        intent.setClass(this, MultistationActivity.class);
        intent.setPackage(getPackageName());

        intent.putExtra("is_first", false);
        startActivityForResult(intent, 300);
    }

    /**
     * Routes results: 300 from the station picker, the record request codes and 402 to the player,
     * and every other code to the share controller and facebookHelper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 300)
        {
            // Result code 600 with data means a station was chosen: the flag stops onDestroy and
            // onSave from doing their own teardown, clean releases resources, and the activity
            // restarts with the result's extras.
            if (resultCode == 600 && data != null) {
                isFinishingFromChangeStation = true;
                clean();
                restartActivityForMultistation(data);

            }
        } else if (requestCode == AudioRecorderControl.REQUEST_RECORD ||
                   requestCode == NewRecordAudioControl.REQUEST_NEW_RECORD ||
                   requestCode == 402) {

            // The player is the radio category for type 0 and the podcast category for any other
            // type; only a NewRadioPlayer receives handleMedia on success or cancelHandleMedia
            // otherwise.
            if (resultCode == RESULT_OK) {
                UiController player = null;

                if (stationProfile.getStationType() == 0) {
                    player = uiManager.getPlayer(UiManager.CATEGORY_RADIO);
                } else {
                    player = uiManager.getPlayer(UiManager.CATEGORY_PODCAST_APP);
                }

                if (player != null && player instanceof NewRadioPlayer) {
                    ((NewRadioPlayer) player).handleMedia(requestCode, data);
                }

            } else {
                UiController player = null;

                if (stationProfile.getStationType() == 0) {
                    player = uiManager.getPlayer(UiManager.CATEGORY_RADIO);
                } else {
                    player = uiManager.getPlayer(UiManager.CATEGORY_PODCAST_APP);
                }

                if (player != null && player instanceof NewRadioPlayer) {
                    ((NewRadioPlayer) player).cancelHandleMedia(requestCode);
                }
            }

        } else {
            // The share controller gets the result only when one exists; facebookHelper always
            // gets it.
            ShareController share = (ShareController) uiManager.playerOfClass(UiManager.CATEGORY_SHARE, ShareController.class);
            if (share != null) {
                share.onActivityResult(requestCode, resultCode, data);
            }

            facebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unregisters the audio-ad receiver that resume registered, then tears down only when the
     * activity is not being replaced for a station change.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(InstreamaticModule.getInstance().getInstreamaticReceiver());
        super.onDestroy();

        if (!isFinishingFromChangeStation) {
            LogFactory.get().i("MainActivity", "Finishing app");

            if (stationProfile != null) {
                // currentPlayingManager exists only for type 0, so it is stopped only for that
                // type.
                if (stationProfile.getStationType() == 0) {
                    currentPlayingManager.stop();
                }
            }

            clean();

            LogFactory.get().i(MainActivity.class, "Main activity... destroy end");
        }
    }

    /**
     * Releases everything this activity holds; afterwards the nulled fields make the instance
     * unusable, so it runs only right before a finish or a restart.
     */
    private void clean() {
        // Replaces the start intent's extras with an empty bundle.
        getIntent().putExtras(new Bundle());

        if (audioServiceController.getMediaServiceFacade() != null) {
            audioServiceController.getMediaServiceFacade().doNotShowMoreNotifications();
        }

        mainActivityRunning = false;

        MirabexAppUtils.setRunningInstance(this, false);

        MirabexAppUtils.destroyRadioInBackgroundTimer();

        // The player banner is removed and its place reset to provider index -1 with no wrapper,
        // so a later request starts from the first provider.
        if (playerAdPlace != null && playerAdPlace.getWrapper() != null) {
            adBannerRequestController.removeBanner(playerAdPlace.getWrapper());
            playerAdPlace.setWrapper(null);
            playerAdPlace.setProviderIndex(-1);
        }

        uiManager.finalization();
        objectManager.manager().finalization();

        // Releases the alarm wake lock if it is still held, and disposes handlerWrapper.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (handlerWrapper != null) {
            handlerWrapper.dispoce();
        }

        // Fields are nulled after the finalization calls above, which may still use them.
        mirabexHttpUtils = null;
        wakeLock = null;
        imageLoader = null;
        imageDecoder = null;
        stationProfile = null;
        stationProfileForSave = null;
        navigationControl = null;
        adBannerTimer = null;
        alarmSetup = null;
        timerViewSetup = null;

        LogFactory.get().i(MainActivity.class, "Main activity... Clean");
    }

    /**
     * Replaces any held wake lock with a 3 second timed lock and opens the alarm screen with the
     * station's alarm URL.
     */
    void runAlarm() {
        if (wakeLock!=null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity 2");

        wakeLock.setReferenceCounted(false);
        // The 3000 ms timeout frees the lock even if nothing releases it.
        wakeLock.acquire(3000);

        String url = stationProfile.getAlarmUrl();
        AlarmSetup.openAlarmActivity(this, url, false);
    }

    public void setCarModeShown(boolean isCarModeShown) {
        this.isCarModeShown = isCarModeShown;
    }

    public boolean isCarModeShown() {
        return isCarModeShown;
    }

    /**
     * Runs on every return to the foreground; when an external alarm is pending it opens the alarm
     * screen and skips the base resume.
     */
    @Override
    protected void resume() {

        if (currentPlayingManager != null) {
            currentPlayingManager.start();
        }

        boolean podcastPushExists = false;

        // Cleared here, so a restore check reached through super.resume below no longer sees the
        // create flag.
        thisOnResumeCallIsAfterOnCreate = false;

        setLastActionTime();

        // Reloaded from storage so changes saved by AlarmActivity are picked up.
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);

        audioServiceController.updateViewAfterResume();

        handlerWrapper.post(timerViewSetup);

        // An external alarm that has not played yet goes to runAlarm; otherwise the start-up wake
        // lock is released and the base resume runs.
        if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed()) {
            runAlarm();
        } else {
            if (wakeLock!=null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }

            super.resume();
        }

        if (verticalUiController != null) {
            verticalUiController.onResumeActivity(this);
        }

        InstreamaticModule.getInstance().bindAdmanModule(new DefaultAdmanView(this));
        InstreamaticModule.getInstance().setActivityContext(this);

        // Registered on every resume and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("Instreamatic_service_broadcast_action");
        registerReceiver(InstreamaticModule.getInstance().getInstreamaticReceiver(), intentFilter);

        // Has an effect only after onLoad set needReloadStationProfile.
        updateStationProfile();

        //Check if we have any audio file to play in downloads
        ArrayList<DownloadItem> items = podcastDownloader.getDownloads(true);

        // A null or empty download list both give false.
        if (items != null && !items.isEmpty()) {
            isDownloadsExist = true;
        } else {
            isDownloadsExist = false;
        }

        menuController.getController().reloadMenuItems();

        // A playing episode pushes its title, description and artwork into every NewRadioPlayer; a
        // loaded but stopped episode is dropped and the radio restarts.
        if (audioServiceController.isEpisode()) {
            if (audioServiceController.isEpisodePlaying()) {
                ArrayList<UiController> controllers;
                if (stationProfile.getStationType() == 0) {
                    controllers = uiManager.getPlayers(UiManager.CATEGORY_RADIO);
                } else {
                    controllers = uiManager.getPlayers(UiManager.CATEGORY_PODCAST_APP);
                }

                if (controllers != null && controllers.size() > 0) {
                    String podcastTitle = getAudioServiceController().getCurrentEpisode().getEpisode().getEpisodeTitle();
                    String podcastDescription = getAudioServiceController().getCurrentEpisode().getEpisode().getEpisodeDescription();

                    String episodeImgUrl = "";

                    // The episode image is used when the episode exists and its URL is non-empty,
                    // otherwise the podcast image is used; the MD5 below follows the same rule, so
                    // URL and hash can come from different sources.
                    if (getAudioServiceController().getCurrentEpisode().getEpisode() != null && !getAudioServiceController().getCurrentEpisode().getEpisode().getImageUrl().isEmpty()) {
                        episodeImgUrl = getAudioServiceController().getCurrentEpisode().getEpisode().getImageUrl();
                    } else {
                        episodeImgUrl = getAudioServiceController().getCurrentEpisode().getPodcastImgUrl();
                    }

                    String episodeImgMd5 = "";

                    if (getAudioServiceController().getCurrentEpisode().getEpisode() != null && !getAudioServiceController().getCurrentEpisode().getEpisode().getImageMd5().isEmpty()) {
                        episodeImgMd5 = getAudioServiceController().getCurrentEpisode().getEpisode().getImageMd5();
                    } else {
                        episodeImgMd5 = getAudioServiceController().getCurrentEpisode().getPodcastImgMd5();
                    }

                    for (UiController controller : controllers) {
                        if (controller instanceof NewRadioPlayer) {

                            ((NewRadioPlayer) controller).setViewStateFromPodcast(
                                    podcastTitle,
                                    podcastDescription,
                                    episodeImgUrl,
                                    episodeImgMd5);

                            podcastPushExists = true;
                        }
                    }
                }
            } else {
                audioServiceController.stopEpisode();
                audioServiceController.playRadio();
            }
        }

        // For type 0 without an episode push, the now-playing data is refreshed and each
        // NewRadioPlayer recalls its last master item; type 3 only logs.
        if (stationProfile.getStationType() == 0) {
            LogFactory.get().i("MainActivity", "This is live radio station");

            if (!podcastPushExists) {
                currentPlayingManager.requestRefresh();

                ArrayList<UiController> controllers;
                if (stationProfile.getStationType() == 0) {
                    controllers = uiManager.getPlayers(UiManager.CATEGORY_RADIO);
                } else {
                    controllers = uiManager.getPlayers(UiManager.CATEGORY_PODCAST_APP);
                }

                if (controllers != null && controllers.size() > 0) {
                    for (UiController controller : controllers) {
                        if (controller instanceof NewRadioPlayer) {
                            ((NewRadioPlayer) controller).recallLastMasterItem();
                        }
                    }
                }
            }
        } else if (stationProfile.getStationType() == 3) {
            LogFactory.get().i("MainActivity", "This is podcast station");
        }
    }

    /**
     * Banner polling stays off while car mode covers the screen; the car-mode-closed receiver
     * restarts it.
     */
    @Override
    protected void startAdBannerTimer(long delay) {
        if (!isCarModeShown) {
            super.startAdBannerTimer(delay);
        }
    }

    /**
     * The first-start overlay is always hidden.
     */
    private void showFirstStartOverlay() {
        findViewById(R.id.main_first_start_layout).setVisibility(View.GONE);
    }

    /**
     * Schedules one refresh of the station profile 5 seconds after resume, fetching on a new
     * thread so the network call stays off the UI thread.
     */
    private void updateStationProfile() {
        if (needReloadStationProfile) {
            needReloadStationProfile = false;
            // Keeps storageDAO in a local final for use inside the callbacks.
            final StorageDAO localStorageDAO = storageDAO;

            handlerWrapper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);

                            DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
                                @Override
                                public void onTimeout(SocketTimeoutException exception) {
                                    LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, timeout.", exception);
                                }

                                @Override
                                public void onReady(StationProfile profile) {
                                    // The fetched profile passes through testingHelper first; a
                                    // null result skips the update.
                                    final StationProfile data = testingHelper.prepareTestData(1102, profile, MainActivity.this);

                                    if (data != null) {
                                        audioServiceController.setPassTritonStreamUrlKey(data.getTritonPassStreamUrl());
                                        audioServiceController.setTritonBroadcasterKey(data.getTritonBroadcasterKey());
                                        audioServiceController.setTritonMountKey(data.getTritonMountKey());
                                        audioServiceController.setTritonStrtionNameKey(data.getTritonStationNameKey());

                                        // The profile's stream and broadcaster keys are applied to
                                        // the audio service first, then the ad master is fetched,
                                        // and the profile is saved and applied only after the ad
                                        // master arrives.
                                        mirabexHttpUtils.getAdSdkMaster(data.getAdSdkUrl(), handlerWrapper,
                                                new SimpleDataCallback<AdMaster>() {
                                                    @Override
                                                    public void run() {
                                                        final AdMaster master = getParam();
                                                        adManager.setAdMaster(master);

                                                        String url = StationLoaderHelper.getLastStationProfileKey(MainActivity.this);
                                                        LogFactory.get().i(StationLoaderHelper.class, "Update Station Profile for: " + url);
                                                        localStorageDAO.backupDataToFiles(url, data);
                                                        StationProfile sp = data;

                                                        // Interstitial settings come from the ad master's
                                                        // interstitial data: delay defaults to 0, and each
                                                        // skip value is true only for "1" or "true" in any
                                                        // letter case, so "TRUE" is true and "yes" is false.
                                                        AdMaster.AdType interstitial = master.byName("interstitial");

                                                        if (interstitial != null && interstitial.getData() != null) {
                                                            int delay = interstitial.getData().optInt("delay", 0);
                                                            interstitialController.prefs().adInterstitialShowDelay().set((long) delay);

                                                            String skip = interstitial.getData().optString("skip", "false");
                                                            boolean skipValue = "1".equalsIgnoreCase(skip) || "true".equalsIgnoreCase(skip);
                                                            interstitialController.prefs().skipInterstitialAfterVideo().set(skipValue);

                                                            skip = interstitial.getData().optString("bg_skip", "false");
                                                            skipValue = "1".equalsIgnoreCase(skip) || "true".equalsIgnoreCase(skip);
                                                            interstitialController.prefs().skipInterstitialAfterBackground().set(skipValue);
                                                        }

                                                        // Station fields are copied into the loader
                                                        // preferences; the preroll audio URL is set only
                                                        // when the ad master has preroll audio parameters.
                                                        interstitialController.prefs().adVideoRestartDelay().set(sp.getAdPrerollVideoRestartInBackground());

                                                        StationLoaderHelper.setCallSign(MainActivity.this, sp.getCallSign());
                                                        StationLoaderHelper.setMultistationCallSign(MainActivity.this, sp.getMultistationCallSign());
                                                        StationLoaderHelper.setStationGroupName(MainActivity.this, sp.getGroupName());
                                                        StationLoaderHelper.setStationStreamUrlSrc(MainActivity.this, sp.getStreamUrlSrc());
                                                        StationLoaderHelper.setAlarmIntroUrl(MainActivity.this, sp.getAlarmIntro());
                                                        if (master.getPrerollAudioParameters() != null)
                                                            StationLoaderHelper.setPrerollAudioUrl(MainActivity.this, master.getPrerollAudioParameters().getPreRollAudioUrl());
                                                        trafficHelper.setTrafficUrl(data.getTrafficUrl());

                                                        // dataManager now holds the new profile, while this
                                                        // activity's stationProfile field keeps the profile
                                                        // the screen was built from.
                                                        dataManager.setStationProfile(sp);

                                                        uiManager.prepareStyles(stationProfile);
                                                        analyticsHelper.resetSession(MainActivity.this);

                                                        // stationProfileForSave changes on the handler
                                                        // thread, so the next onSave writes the newer
                                                        // profile.
                                                        handlerWrapper.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                stationProfileForSave = data;

                                                                omnitureHelper.onAppStart(MainActivity.this, data.getCallSign());
                                                                if (master.getPrerollAudioParameters() != null)
                                                                    interstitialController.prefs().enabledAdAudioVideo().set(master.getPrerollAudioParameters().isPrerollVideoPrerollAudioEnabled());
                                                            }
                                                        });
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onError(Exception exc) {
                                    LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, error.", exc);
                                }
                            };
                            // Without a saved profile URL the default profile fetch is used;
                            // otherwise the profile is fetched from that URL with the NoInitMaster
                            // variant.
                            if (TextUtils.isEmpty(url)) {
                                mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
                            } else {
                                mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
                            }
                        }
                    }).start();
                }

            }, GET_NEW_STATION_PROFILE);
        }
    }

    /**
     * Stamps the idle time, tells the vertical UI about the pause, and stops interstitial polling,
     * which the interstitial paths restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setLastActionTime();

        LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");

        if (verticalUiController != null) {
            verticalUiController.onPauseActivity(this);
        }

        interstitialController.stopPollTimer();

        isFinishing();
    }

    /**
     * Back first goes to the UI manager; only when nothing handles it does the
     * continue-in-background dialog appear.
     */
    @Override
    public void onBackPressed() {
        if (!uiManager.handleBackPressed(this)) {
            showContinueInBackgroundDialog();
        }
    }

    /**
     * Hides all banners, stops the banner timer and makes the player banner view invisible;
     * showBanners reverses each step and restarts the timer with no delay.
     */
    public void hideBanners() {
        adBannerRequestController.hideBanners();
        stopAdBannerTimer();

        if (getAdPlace() != null && getAdPlace().getWrapper() != null) {
            ((View)getAdPlace().getWrapper().getAdView()).setVisibility(View.INVISIBLE);
        }

        verticalUiController.hideAds();
    }

    public void showBanners() {
        adBannerRequestController.showBanners();
        startAdBannerTimer(0);

        if (getAdPlace() != null && getAdPlace().getWrapper() != null) {
            ((View)getAdPlace().getWrapper().getAdView()).setVisibility(View.VISIBLE);
        }

        verticalUiController.showAds();
    }

    /**
     * Posted to rootLayout so the sizing runs later on the UI thread; it sets the main layout to
     * the full screen size and sizes the ad, vertical and first-start views.
     */
    private void initializeSizesUi() {
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
                layoutParams.width = uiCalculations.getScreenWidth();
                layoutParams.height = uiCalculations.getScreenHeight();

                uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adViewLayoutBackground, pageMaster);

                uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adLayout, pageMaster);
                adLayout.setBackgroundColor(getStationProfile().getPlayerBgColor());
                adLayout.setBackgroundColor(getResources().getColor(R.color.player_ad_background));

                uiCalculations.setRootLayoutHeight(uiCalculations.getScreenHeight());

                View root = findViewById(R.id.verticalLayout);
                uiCalculations.setup(R.id.verticalLayout, root);

                root = findViewById(R.id.main_first_start_tap_to_continue);
                uiCalculations.setup(R.id.main_first_start_tap_to_continue, root);

                root = findViewById(R.id.main_first_start_mute);
                uiCalculations.setup(R.id.main_first_start_mute, root);

                root = findViewById(R.id.main_first_start_scroll_page);
                uiCalculations.setup(R.id.main_first_start_scroll_page, root);

                root = findViewById(R.id.main_first_start_more_info_image);
                uiCalculations.setup(R.id.main_first_start_more_info_image, root);

                root = findViewById(R.id.admarvel_view_layout_background);
                uiCalculations.setup(R.id.admarvel_view_layout_background, root);
            }
        });
    }

    /**
     * Receiver that leaves car mode: a non-empty type equal to TYPE_CAR_MODE clears the flag and
     * restarts the banner timer on the handler thread.
     */
    private BroadcastReceiver getCarModeClosedReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction())) {
                    String type = intent.getStringExtra(EXTRA_CAR_MODE_TYPE);
                    if (!TextUtils.isEmpty(type) && TYPE_CAR_MODE.equals(type)) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                isCarModeShown = false;
                                startAdBannerTimer(0);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Receiver that shows a banner pushed by the media service; intents without an ad_url extra
     * are ignored.
     */
    private BroadcastReceiver getTritonNeedBannerReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("ad_url");

                if (url != null) {
                    // Poll time comes in seconds from the place's ad data, 25 when missing, so the
                    // timer restarts after 25000 ms by default.
                    int time = getAdPlace().getAdType().getData().optInt("poll_time", 25);
                    startAdBannerTimer(time * 1000);
                    adBannerRequestController.createTritonBannerForPlace(getAdPlace());
                    BannerView.BannerListener bannerListener = adBannerRequestController
                            .createTritonListener(getOnReceiveTritonAdRunnable(), getOnFailReceiveAdRunnable(), "triton", MainActivity.this);
                    adBannerRequestController
                            .createAndAddTritonBannerRequest(MainActivity.this, bannerListener,
                                    (BannerView) getAdPlace().getWrapper().getAdView(), url);

                }
            }
        };
    }

    /**
     * Loads the station profile from dataManager and the other models from storageDAO, clears any
     * shutdown timer and persists that, then flags a profile refresh for the next resume.
     */
    @Override
    protected void onLoad() {
        super.onLoad();

        stationProfileForSave = stationProfile = dataManager.getStationProfile();

        sliderMaster = storageDAO.restoreData(SliderMaster.class);
        navigationControl = storageDAO.restoreData(NavigationControl.class);
        bottomBarControl = storageDAO.restoreData(BottomBarControl.class);
        pageMaster = storageDAO.restoreData(PageMaster.class);
        startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);

        // -1 means no shutdown timer; initializeTimerUi checks for it.
        alarmSetup.setShutdownDelay(-1);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        needReloadStationProfile = true;
    }

    /**
     * A station change consumes the flag and skips saving, so this instance does not write its
     * state over the new station's data.
     */
    @Override
    protected void onSave() {
        if (isFinishingFromChangeStation) {
            isFinishingFromChangeStation = false;
        } else {
            super.onSave();
            // The profile is saved under the last station profile key, together with navigation
            // and page models.
            storageDAO.backupDataToFiles(StationLoaderHelper.getLastStationProfileKey(this), stationProfileForSave);
            storageDAO.backupData(NavigationControl.class, navigationControl);
            storageDAO.backupData(PageMaster.class, pageMaster);
        }
    }

    /**
     * Same model loading as onLoad, without resetting the shutdown delay and without scheduling a
     * profile refresh.
     */
    @Override
    protected void onRestore() {
        super.onRestore();

        stationProfileForSave = stationProfile = dataManager.getStationProfile();

        navigationControl = storageDAO.restoreData(NavigationControl.class);
        bottomBarControl = storageDAO.restoreData(BottomBarControl.class);
        sliderMaster = storageDAO.restoreData(SliderMaster.class);
        pageMaster = storageDAO.restoreData(PageMaster.class);
        startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);
    }

    /**
     * Lazily creates the player place, so callers get a non-null place even after clean() has
     * reset it.
     */
    @Override
    protected AdManager.AdBannerPlace getAdPlace() {
        if (playerAdPlace == null) {
            playerAdPlace = adBannerRequestController.createPlace("player", "banner", this, getAdBannerContainer());
        }
        return playerAdPlace;
    }

    /**
     * Returns null when no place exists yet, without creating one.
     */
    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView()
    {
        return (playerAdPlace != null) ? playerAdPlace.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adLayout;
    }

    /**
     * Builds the banner size, poll time and ids from pageMaster; returns null while pageMaster is
     * null.
     */
    @Override
    protected AdRequestProperties createAdBannerProperties() {
        if (pageMaster != null) {
            AdRequestProperties adRequestProperties = new AdRequestProperties();
            adRequestProperties.setWidthFromString(pageMaster.getAdWidth());
            adRequestProperties.setHeightFromString(pageMaster.getAdHeight());
            adRequestProperties.setPollTime(pageMaster.getAdPoll());
            adRequestProperties.setAdParameters(pageMaster.getAdParamaters());
            adRequestProperties.setSiteId(pageMaster.getAdSiteId());
            adRequestProperties.setPartnerId(pageMaster.getAdPartnerId());

            return adRequestProperties;
        }

        return null;
    }

    public void cancelAdBannerTimer() {
        stopAdBannerTimer();
    }

    @Override
    protected AdMetadataReceiver getAdMetadataReceiver() {
        return mainActivityAdMetadataReceiver;
    }

    /**
     * On new ad metadata, the banner timer restarts with no delay after 2000 ms on the handler.
     */
    private AdMetadataReceiver mainActivityAdMetadataReceiver = new AdMetadataReceiver() {
        @Override
        public void onAdMetadata() {
            handlerWrapper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.i("Main activity: call Interstitial, restart timer");
                    logger.i(getMyName() + ", AdSync: for metadata=" + adSyncController.getAdSync());
                    startAdBannerTimer(0);
                }
            }, 2000);
        }
    };

    public long getLastActionTime() {
        return lastActionTime.get();
    }

    public void setLastActionTime() {
        lastActionTime.set(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Every touch stamps the idle time; a null listener, or one returning false, lets the event
     * dispatch normally, and a listener returning true consumes it so child views never see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        setLastActionTime();
        if(activeTouchListener!=null?!activeTouchListener.onTouch(ev):true){
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        setLastActionTime();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            event.getKeyCode();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Outside debug logging, the hardware menu key toggles the menu; the key still goes to the
     * base handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!Application.DEBUG_LOG && keyCode == KeyEvent.KEYCODE_MENU) {
            menuController.openCloseMenu();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirmation dialog naming the station; OK finishes the activity and Cancel does nothing.
     */
    public void showExitDialog() {
        String stationName = stationProfile.getDisplayStationName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.exit_station_message,stationName);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_button,null);
        builder.show();
    }

    /**
     * OK keeps playing by moving the whole task to the background, Exit ends the analytics session
     * and finishes, and Cancel dismisses the dialog.
     */
    public void showContinueInBackgroundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.continue_radio_in_background);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveTaskToBack(true);
            }
        });
        builder.setNeutralButton(R.string.exit_app_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                analyticsHelper.endSession(MainActivity.this);
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_button,null);
        builder.show();
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    public MenuController getMenuController() {
        return menuController;
    }

    public AlarmSetup getAlarmSetup() {
        return alarmSetup;
    }

    public int getMeasuredWidthOfMainLayout(){
        return mainLayout.getMeasuredWidth();
    }

    @Override
    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    private GestureDetectorCompat gestureDetector = null;

    /**
     * Forwards every gesture to the vertical UI's listener when it has one; only onFling returns
     * that listener's result, and the other callbacks return false.
     */
    private class MainActivityGestureDetectorListener implements GestureDetector.OnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            if (verticalUiController.getGestureDetectorListener() != null) {
                verticalUiController.getGestureDetectorListener().onDown(e);
            }

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (verticalUiController.getGestureDetectorListener() != null) {
                return verticalUiController.getGestureDetectorListener().onFling(e1, e2, velocityX, velocityY);
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (verticalUiController.getGestureDetectorListener() != null) {
                verticalUiController.getGestureDetectorListener().onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (verticalUiController.getGestureDetectorListener() != null) {
                verticalUiController.getGestureDetectorListener().onScroll(e1, e2, distanceX, distanceY);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (verticalUiController.getGestureDetectorListener() != null) {
                verticalUiController.getGestureDetectorListener().onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (verticalUiController.getGestureDetectorListener() != null) {
                verticalUiController.getGestureDetectorListener().onSingleTapUp(e);
            }
            return false;
        }
    }

    /**
     * Created on first use and reused for later events.
     */
    private GestureDetectorCompat getGestureDetector(){
        if(gestureDetector ==null){
            gestureDetector =new GestureDetectorCompat(this,new MainActivityGestureDetectorListener());
        }
        return gestureDetector;
    }

    /**
     * Default interceptor: the gesture detector decides first, so with the listener above a
     * handled fling consumes the event; otherwise checkUpPressedAction decides.
     */
    private MotionEventListener mainAcivityTouchListener=new MotionEventListener() {
        @Override
        public boolean onTouch(MotionEvent e) {
            boolean result = getGestureDetector().onTouchEvent(e);

            if (!result) {
                result = verticalUiController.checkUpPressedAction(e);
            }

            return result;
        }
    };

    public MotionEventListener getActiveTouchListener() {
        return activeTouchListener;
    }

    /**
     * Replacing the listener changes which touches dispatchTouchEvent consumes; setting null
     * restores normal dispatch.
     */
    public void setActiveTouchListener(MotionEventListener listener) {
        this.activeTouchListener = listener;
    }

    public VerticalUiController getVerticalUiController() {
        return verticalUiController;
    }

    public InterstitialController getInterstitialController()
    {
        return interstitialController;
    }

    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return broadcastGroupAdapter;
    }

    public CurrentMaster getStartCurrentMaster() {
        return startCurrentMaster;
    }

    public CurrentPlayingManager getCurrentPlayingManager() {
        return currentPlayingManager;
    }

    /**
     * Shows the permission overlay with the given image, fading it in over 500 ms after a 250 ms
     * delay, and attaches the caller's OK and later handlers.
     */
    public void showPermission(int imageResourceId, View.OnClickListener onOkClickListener, View.OnClickListener onLaterClickListener) {
        int top = uiCalculations.getScreenHeight() / 9;

        View permissionLayout = findViewById(R.id.permissions);

        ImageView permissionBackground = permissionLayout.findViewById(R.id.permission_background);
        ImageView permissionLater = permissionLayout.findViewById(R.id.permission_later);

        permissionBackground.setImageDrawable(getResources().getDrawable(imageResourceId));

        permissionLayout.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(permissionLayout, "alpha", 0f, 1f);
        animator.setStartDelay(250);
        animator.setDuration(500);
        animator.start();

        permissionLayout.findViewById(R.id.permission_ok).setOnClickListener(onOkClickListener);
        permissionLater.setOnClickListener(onLaterClickListener);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) permissionLater.getLayoutParams();

        // The empty listener makes the overlay swallow taps that would otherwise reach the views
        // under it.
        permissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Fades out from the current alpha with a duration in proportion to it, for example alpha 0.6
     * gives 300 ms, and sets the view to GONE when the fade ends.
     */
    public void hidePermission() {
        final View permissionLayout = findViewById(R.id.permissions);

        float alpha = permissionLayout.getAlpha();

        ObjectAnimator animator = ObjectAnimator.ofFloat(permissionLayout, "alpha", alpha, 0);
        animator.setDuration((long) (alpha * 500));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                permissionLayout.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }

    public FileUploader getFileUploader() {
        return fileUploader;
    }

    /**
     * Opens the app share menu with the station name, sharing URL and logo, unless the share
     * controller reports it is already open.
     */
    public void openShareMenu() {
        ShareController share = (ShareController) uiManager.playerOfClass(UiManager.CATEGORY_SHARE, ShareController.class);

        if(share!=null&&share.isOpen()){
            LogFactory.get().w(MainActivity.class,"Share menu is open!");
        }else {
            RelativeLayout layout = findViewById(R.id.main_share_layout);
            String stationName = getStationProfile().getDisplayStationName();
            String appSharingUrl = getStationProfile().getAppSharingUrl();
            String logoUrl = getStationProfile().getLogoUrl();
            uiManager.createShareMenu(this, handlerWrapper, layout, ShareController.TYPE_APP, null, logoUrl, appSharingUrl, null, stationName, null, null);
        }
    }

    public boolean isLocationServiceVisible(){
        return  findViewById(R.id.location_services_root_layout).getVisibility()== View.VISIBLE;
    }

    /**
     * Builds the two-row list each time the panel is shown; a tap on the title closes it.
     */
    private void initLocationService(){
        RelativeLayout title=findViewById(R.id.location_services_title_layout);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLocationServices();
            }
        });

        // Letter spacing is set only on API 21 and above.
        if(Build.VERSION.SDK_INT>=21) {
            TextView titleText=findViewById(R.id.location_service_title_text);
            titleText.setLetterSpacing(0.04f);
        }

        ListView listCategories=findViewById(R.id.location_service_list_view);
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        Map<String,Object> el=new HashMap<>();

        el.put("Text","Traffic Reports");
        el.put("Image",R.drawable.tk8_traffic_icon);
        data.add(el);

        el=new HashMap<>();
        el.put("Text","Weather Forecasts");
        el.put("Image",R.drawable.tk8_weather_icon);
        data.add(el);
        String[] from ={"Text","Image"};
        listCategories.setAdapter(new SimpleAdapter(this,data,R.layout.list_view_item,from,new int[]{R.id.item_name,R.id.item_image}));

        listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
                intent.putExtra("com.mirabex.WKIMFM.USE_NAME",true);
                // Row 0 sends the traffic menu action and row 1 the weather action with the
                // station's weather URL; other positions send the intent without menu extras.
                switch (position){
                    case 0:
                        intent.putExtra("nxt_scrn_title",getString(R.string.traffic_title));
                        intent.putExtra("com.mirabex.WKIMFM.menuItemExtras",MenuActions.TRAFFIC_NAME);
                        intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
                        break;
                    case 1:
                        intent.putExtra("com.mirabex.WKIMFM.menuItemExtras",MenuActions.WEATHER_MENU_NAME);
                        intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
                        intent.putExtra("nxt_scrn_title",getString(R.string.weather_title));
                        intent.putExtra("nxt_scrn_url",stationProfile.getWeatherUrl());
                        break;
                }
                // Sent with the action that onCreate registers MenuBroadcastReceiver for, then the
                // panel closes.
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                hideLocationServices();
            }
        });
    }

    /**
     * Rebuilds the list, raises the panel's elevation and clips it to its outline, then fades it
     * in over 500 ms at full alpha.
     */
    public void showLocationServices(){
        initLocationService();
        final View locationLayout=findViewById(R.id.location_services_root_layout);

        Animation animation=AnimationUtils.loadAnimation(this,R.anim.fade_in);
        animation.setDuration(500);// in ms

        locationLayout.setClipToOutline(true);
        locationLayout.setZ(40f);
        locationLayout.setVisibility(View.VISIBLE);
        locationLayout.startAnimation(animation);
        locationLayout.setAlpha(1);
    }

    public void hideLocationServices(){
        final View locationLayout=findViewById(R.id.location_services_root_layout);
        Animation animation=AnimationUtils.loadAnimation(this,R.anim.fade_out);
        animation.setDuration(500);// in ms
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                locationLayout.setAlpha(0);
                locationLayout.setVisibility(View.GONE);
            }
        });
        locationLayout.startAnimation(animation);
        // The view is set to GONE right away as well as at the end of the animation, with alpha
        // reset to 0 there.
        locationLayout.setVisibility(View.GONE);
    }

    /**
     * Skips the base restore once after creation and once after a pre-roll video; each flag is
     * cleared when it causes a skip.
     */
    @Override
    public void checkNeedRestoreLastSavedPlayerState() {
        boolean show = true;

        if (thisOnResumeCallIsAfterOnCreate) {
            show = false;
            thisOnResumeCallIsAfterOnCreate = false;
        }

        if (thisOnResumeCallIsAfterPrerollVideo) {
            show = false;
            thisOnResumeCallIsAfterPrerollVideo = false;
        }

        if (show)
        {
            super.checkNeedRestoreLastSavedPlayerState();
        }
    }

    /**
     * Sends message 803 to both player categories before the base class restores the saved player
     * state.
     */
    @Override
    public void restoreLastSavedPlayerState() {
        uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 803, null);
        uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 803, null);

        super.restoreLastSavedPlayerState();
    }
}
