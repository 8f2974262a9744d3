/*
 * Base activity that ties banner ads and video interstitials to the activity lifecycle. On resume
 * it marks the activity active, posts any queued ad requests to the handler, and starts the
 * ad-metadata receiver. If a subclass supplies an ad view, it also resumes that view and starts a
 * repeating banner timer. On pause it clears the active flag, stops the receiver and the timer,
 * and pauses the view. Banner requests run on the UI thread, and a failed load retries through the
 * fail runnable. Interstitial status callbacks reach onAdRequestStatusChanged through a listener;
 * it updates lock-guarded flags and sends UI messages. getAdView, getAdBannerContainer and
 * createAdBannerProperties return null here, so without overrides the banner code finds no place
 * and stops early.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAdActivity extends BaseActivity implements WithInterstitialRequest {
    public static final String SHARED_LAST_CALLED_INTERSTITIAL_TIMER_FLAG = "LAST_CALLED_INTERSTITIAL_TIMER_FLAG";
    public static final int SHOW_RESUME_SPLASH_TIME = 3000;
    /**
     * Delay in milliseconds before the first banner poll after onResume; passed straight to
     * startAdBannerTimer.
     */
    public static final int REQUEST_BANNER_ON_RESUME_DELAY = 5000;
    /**
     * Return codes of getPlayingState; IS_STOPPED_PLAY is the default when the service is paused
     * or stopped, or when neither source is playing.
     */
    public static final int IS_RADIO_PLAY = 0;
    public static final int IS_EPISODE_PLAY = 1;
    public static final int IS_STOPPED_PLAY = 2;
    public static final int START_VIDEO_AD_DELAY = 2000;
    /**
     * Set true in onResume and false in onPause, both times under the lock on this; addAdRequest
     * reads it under the same lock to choose between posting at once and queuing.
     */
    protected boolean active;
    protected AdLoggerHelper logger;
    /**
     * Filled lazily by getAdBannerProperties(true). While createAdBannerProperties returns null,
     * it stays null and is rebuilt on every cached call.
     */
    protected AdRequestProperties requestPropertiesCache;
    private AdManager.AdInterstitialPlace adVideoPlace;
    /**
     * These video-ad flags are written in onAdRequestStatusChanged and clearAdAudioWasPlayed,
     * always while holding the lock on this.
     */
    private boolean videoAdPrepared;
    private boolean videoAdCalled;
    private boolean resumeSplashClosed;
    private boolean videoAdPrepareResult;
    /**
     * Created by requestAdInterstitial and reused when a failed interstitial is requested again;
     * null until the first request.
     */
    private AdManager.AdInterstitialPlace interstitialPlace;

    @Inject
    protected AdBannerRequestController adBannerRequestController;

    @Inject
    protected UiCalculations uiCalculations;

    @Inject
    protected AdSyncController adSyncController;

    /**
     * Non-null only while a banner poll is scheduled; startAdBannerTimer cancels the referenced
     * timer before creating a new one.
     */
    protected Timer adBannerTimer = null;


    /**
     * Ad requests that arrive while the activity is inactive. They are added and drained under the
     * lock on this, posted in insertion order on resume, and dropped without running on destroy.
     */
    protected ArrayList<Runnable> adRequests = new ArrayList<>();

    /**
     * On each metadata broadcast, logs the current ad sync value and, if an ad view exists,
     * restarts the banner timer with zero delay, so the first poll fires at once when a poll time
     * is configured.
     */
    protected AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
        @Override
        public void onAdMetadata() {
            String adSync = adSyncController.getAdSync();
            logger.i(getMyName() + ", AdSync: for metadata=" + adSync);
            if (getAdView() != null) {
                startAdBannerTimer(0L);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new AdLoggerHelper(this.getClass());
        // Both metadata receivers are registered on the shared broadcast adapter here, while
        // listening itself is started in onResume and stopped in onPause.
        adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);
        adSyncController.registerCommercialMetadataReceiverForActivity(broadcastGroupAdapter);
        interstitialController.setCurrentActivity(this);
    }

    @Override
    protected void onLoad() {
        stateController.load();
        // The returned time is discarded; only the call's effect on the stored go-background time
        // matters here.
        interstitialController.prefs().getGoBackgroundTimeAndRemove();
        // startSession is posted rather than called, so it runs after onLoad has returned.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                startSession();
            }
        });
    }

    @Override
    protected void onRestore() {
        stateController.load();
        // Unlike onLoad, restoring starts no session; it reloads state and prepares the managed
        // objects with the storage DAO.
        ObjectManagerHelper.Builder.create(this, objectManager, 2).setStorageDAO(storageDAO).prepareAll();
    }

    @Override
    protected void onSave() {
        stateController.save();
    }

    @Override
    public void onGoBackground() {
        super.onGoBackground();
        createStopSessionTimer();
        testingHelper.test(400,this);
    }

    protected AdMetadataReceiver getAdMetadataReceiver() {
        return adMetadataReceiver;
    }

    /**
     * Bridges interstitial status callbacks to onAdRequestStatusChanged; the SHOW or DEFAULT code
     * it returns goes back to the caller.
     */
    private AdStatusListener onAdRequestStatusChangedListener
            = new AdStatusListener() {
        @Override
        public int onStatusChanged(int adStatus, Object... adObject) {
            return BaseAdActivity.this.onAdRequestStatusChanged(adStatus, adObject);
        }
    };

    @Override
    public void requestAdInterstitial(String sectionName, String place) {
        // sectionName and place are ignored; every request uses the same fixed place, which is
        // stored so later failures can retry with it.
        interstitialPlace = interstitialController.createAdInterstitialPlace("interstitial","interstitial",this);
        interstitialController.createInterstitial(interstitialPlace, onAdRequestStatusChangedListener);
    }

    protected void initializeAdBanner() {
        // getAdView is called only for its side effect, and only when a banner container exists.
        if (getAdBannerContainer()!=null)
            getAdView();
    }

    /**
     * A separate hook that here just delegates to the generic receive runnable, so subclasses can
     * override it on its own.
     */
    protected Runnable getOnReceiveTritonAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                getOnReceiveAdRunnable().run();
            }
        };
    }

    protected Runnable getOnReceiveAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The visibility change goes through runOnUiThread, which runs it at once on the
                // UI thread or queues it there otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getAdBannerContainer()!=null) {
                            getAdBannerContainer().setVisibility(View.VISIBLE);
                            logger.i("ADM: Request for ad banner succeeded. Showing.");
                        }
                    }
                });
            }
        };
    }

    protected Runnable getOnFailReceiveAdRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // startFirst false keeps the place's current provider instead of clearing it; the
                // retry chain ends when createBannerForPlace returns false.
                createAndRequestAdBanner("onFail",false);
            }
        };
    }

    protected Object getAdBannerListener() {
        // Both callbacks are wrapped in HandlerPostRunnable, so they are posted to the handler
        // rather than run on the caller's thread. getAdView must be non-null;
        // createAndRequestAdBanner calls this only after getAdPlace found a view.
        return adBannerRequestController.createListener(getAdView().getPlace(),new HandlerPostRunnable(getOnReceiveAdRunnable()),new HandlerPostRunnable(getOnFailReceiveAdRunnable()));
    }

    /**
     * With useCache true, builds the properties once and returns that object afterwards; with
     * false, builds new ones on every call.
     */
    private AdRequestProperties getAdBannerProperties(boolean useCache) {
        if (useCache) {
            if (requestPropertiesCache == null) requestPropertiesCache = createAdBannerProperties();
            return requestPropertiesCache;
        } else {
            return createAdBannerProperties();
        }
    }



    /**
     * Null when the subclass supplies no ad view.
     */
    protected AdManager.AdBannerPlace getAdPlace() {
        AdBannerRequestController.AdBannerWrapper adBannerWrapper = getAdView();
        if (adBannerWrapper == null) {
            return null;
        }
        return adBannerWrapper.getPlace();
    }

    /**
     * Work moves to the UI thread because the banner timer calls this from its own thread.
     * startFirst true clears the current provider so the request starts from the first provider;
     * false logs the failure and continues from the current one. The interstitial block place is
     * never requested and counts as failed.
     */
    protected void createAndRequestAdBanner(final String from, final boolean startFirst) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays true unless a banner was created, so a missing place or the excluded key
                // also ends in the no-more-providers branch.
                boolean failedOnAllProvider = true;
                AdManager.AdBannerPlace adPlace = getAdPlace();
                if (adPlace != null && !adPlace.getKey().equals("doubleclickadinterstitialactivity_block")) {
                    if (startFirst) {
                        adPlace.clearCurrentProvider();
                    } else {
                        logger.i("ADM: Request for ad banner failed. Switching to next ad provider.");
                    }
                    // A new listener is built for each request, and the request is only sent when
                    // createBannerForPlace returned true.
                    failedOnAllProvider = !adBannerRequestController.createBannerForPlace(adPlace);
                    if (!failedOnAllProvider) {
                        getMyName();
                        adPlace.getKey();
                        adBannerRequestController.createAdBannerRequest(adPlace, getAdBannerListener());
                    }
                }
                if (failedOnAllProvider) {
                    logger.i("ADM: Request for ad banner failed. No more ad providers.");
                    getAdBannerContainer();
                }
            }
        });
    }

    /**
     * Always cancels any running timer first, then schedules a new one only if the place's ad type
     * has a positive poll_time in seconds. For example, poll_time 30 with delay 5000 gives a first
     * request after 5 s and then one every 30000 ms.
     */
    protected void startAdBannerTimer(long delay) {
        stopAdBannerTimer();
        AdManager.AdBannerPlace adPlace = getAdPlace();
        if (adPlace == null || adPlace.getAdType() == null) {
            LogFactory.get().w(getClass(), "Fail to start banner timer, no ad place or ad type");
            return;
        }
        // optInt yields -1 when poll_time is absent or not numeric, which leads to the warning
        // branch and leaves no timer.
        int pollTime = adPlace.getAdType().getData().optInt("poll_time", -1);
        if (pollTime > 0) {
            adBannerTimer = new Timer(getClass().getSimpleName() + "_AdBannerTimer");
            // Ticks run on the Timer's own thread; pollTime * 1000L widens to long before
            // multiplying, so the period cannot overflow int.
            adBannerTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    createAndRequestAdBanner("timer", true);
                }
            }, delay, pollTime * 1000L);
        } else {
            LogFactory.get().w(getClass(), "Fail to start banner timer, no or invalid poll_time for type=" + adPlace);
        }
    }

    protected void stopAdBannerTimer() {
        if (adBannerTimer != null) {
            // Setting the field to null after cancel lets this be called again safely from onPause
            // and from startAdBannerTimer.
            adBannerTimer.cancel();
            adBannerTimer = null;
        }
    }





    /**
     * Resets all four video-ad flags under the same lock that onAdRequestStatusChanged uses.
     */
    private synchronized void clearAdAudioWasPlayed() {
        videoAdPrepared = false;
        videoAdPrepareResult = false;
        resumeSplashClosed = false;
        videoAdCalled = false;
    }

    @Override
    public void onGoForaground() {
        // When the app must restart, nothing is done. Otherwise the session stop timer is
        // recreated, and the video-ad check waits until the audio service reports ready; the
        // callback is delivered through the handler.
        if (!isNeedToRestartApp()) {
            testingHelper.test(401,this);
            createStopSessionTimer();
            audioServiceController.isReadyAsync(new Runnable() {
                @Override
                public void run() {
                    checkAdVideoAfterBackground();
                }
            }, handlerWrapper);
        }
    }



    private void showResumeSplash() {
        Intent intent = new Intent();
        intent.setClass(this, ResumeSplashActivity.class);
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 111);
    }


    protected String getMyName() {
        return this.getClass().getSimpleName();
    }

    /**
     * A paused or stopped service gives IS_STOPPED_PLAY; otherwise radio wins over episode. For
     * example, a playing state with radio stopped and episode not stopped gives IS_EPISODE_PLAY,
     * and with both stopped it stays IS_STOPPED_PLAY.
     */
    private int getPlayingState() {
        int playingState = IS_STOPPED_PLAY;
        if (audioServiceController.getRawAudioServiceState() != MediaPlayerService.STATE_PAUSED && audioServiceController.getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED) {
            if (!audioServiceController.isRadioStopped()) {
                playingState = IS_RADIO_PLAY;
            } else if (!audioServiceController.isEpisodeStopped()) {
                playingState = IS_EPISODE_PLAY;
            }
        }
        return playingState;
    }

    private void createAdVideoRequest() {
            logger.i("Go foreground after long time and Request Video Interstitial ("+getMyName()+")");
    }




    protected void resumeNotSound() {
        interstitialController.resume(this);
    }

    protected void resumeSound() {
        // The key carries the activity's simple class name, so each activity has its own
        // manual-stop flag; commit writes synchronously.
        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
    }

    /**
     * Applies both halves; subclasses can override either one separately.
     */
    protected void resume() {
        resumeNotSound();
        resumeSound();
    }

    /**
     * Order matters: this becomes the interstitial activity, queued requests are flushed, and only
     * then are the receiver and banner timer started, the timer with the 5000 ms delay. Message
     * 301 pairs with 300 in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        interstitialController.setCurrentActivity(this);
        checkAndExecuteAdRequests();
        resume();
        adSyncController.startMetadataReceiver(broadcastGroupAdapter, getAdMetadataReceiver(), getMyName()+", resume");
        if (getAdView()!=null) {
            getAdView().resume(this);
            startAdBannerTimer(REQUEST_BANNER_ON_RESUME_DELAY);
        }
        uiManager.receiveAll(0, 301, null);
    }

    /**
     * Setting active and draining the queue under one lock means a concurrent addAdRequest either
     * queues before the drain or posts directly, so no request is lost.
     */
    private void checkAndExecuteAdRequests() {
        synchronized (this) {
            active = true;
            for(Runnable runnable:adRequests)
                handlerWrapper.post(runnable);
            adRequests.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The go-background time is saved on every pause, before the ad components are stopped.
        interstitialController.prefs().saveGoBackgroundTime();
        synchronized (this) {
            active = false;
        }
        adSyncController.stopMetadataReceier(getAdMetadataReceiver());
        adBannerRequestController.onPause();
        stopAdBannerTimer();
        if (getAdView()!=null) {
            getAdView().pause(this);
        }
        uiManager.receiveAll(0, 300, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getAdView()!=null)
            getAdView().start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getAdView()!=null)
            getAdView().stop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adRequests.clear();
        if (getAdView()!=null) {
            getAdView().destroy();
        }
    }


    /**
     * Posts at once while active; otherwise queues until the next onResume. Duplicates are kept
     * and run in the order added.
     */
    @Override
    public void addAdRequest(Runnable runnable) {
        synchronized (this) {
            if (active == true)
                handlerWrapper.post(runnable);
            else
                adRequests.add(runnable);
        }
    }

    public boolean isActive() {
        synchronized (this) {
            return active;
        }
    }

    public AudioServiceController getAudioServiceController() {
        return audioServiceController;
    }

    /**
     * Returns Status.SHOW only for RECEIVED, telling the caller to display the ad; every other
     * status returns Status.DEFAULT. Failures to receive or to show request a new interstitial
     * with the stored place and the same listener.
     */
    public int onAdRequestStatusChanged(int adStatus, Object... adObject) {
        String msg = Status.print(adStatus);
        switch (adStatus) {
            case Status.RECEIVED:
            {
                LogFactory.get().i(InterstitialController.class, msg+": Video Interstitial "+getMyName()+" received, display");
                synchronized (this) {
                    videoAdPrepared = true;
                    videoAdPrepareResult = true;

                    // videoAdCalled is set at most once, and only after the resume splash was
                    // closed.
                    if (videoAdCalled==false && resumeSplashClosed) {
                        videoAdCalled = true;
                    }
                }
                uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 802, null);
                uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 802, null);
                return Status.SHOW;
            }
            case Status.FAIL_TO_RECEIVE:
            {
                LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + getMyName() + ")");
                interstitialController.createInterstitial(interstitialPlace, onAdRequestStatusChangedListener);
                break;
            }
            case Status.DISPLAYED:
            {
                LogFactory.get().i(InterstitialController.class, msg+": Video Interstitial displayed for :  " + getMyName());
                break;
            }
            case Status.FAIL_TO_SHOW:
            {
                LogFactory.get().i(InterstitialController.class, msg+": Fail to show Video Interstitial at " + getMyName());
                interstitialController.createInterstitial(interstitialPlace, onAdRequestStatusChangedListener);
                break;
            }
            case Status.CLOSED_NO_AUDIO:
            {
                interstitialController.prefs().showAdVideo().set();
                LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");
                uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 803, null);
                uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 803, null);
                break;
            }
            case Status.CLOSED:
            {
                interstitialController.prefs().showAdVideo().set();
                LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");
                uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 803, null);
                uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 803, null);
                // Unlike CLOSED_NO_AUDIO, a plain close also restarts radio playback.
                audioServiceController.playRadio();
                break;
            }
            case Status.NO_MORE_PROVIDERS:
            {
                // Marks preparation as finished but unsuccessful and clears the audio-ad flag; the
                // key removal below matches resumeSound.
                stateController.setAudioAdPlayed(false);
                synchronized (this) {
                    videoAdPrepared = true;
                    videoAdPrepareResult = false;
                    if (videoAdCalled == false && resumeSplashClosed) {
                        videoAdCalled = true;
                        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
                    }
                }
                uiManager.receiveMessage(UiManager.CATEGORY_RADIO, 803, null);
                uiManager.receiveMessage(UiManager.CATEGORY_PODCAST_APP, 803, null);
                break;
            }
            default: {
                LogFactory.get().i(InterstitialController.class, msg + ": Video Interstitial " + getMyName() + ", status does not processed" );
                break;
            }
        }
        return Status.DEFAULT;
    }

    /**
     * Returns null here; subclasses with banner targeting override it.
     */
    protected AdRequestProperties createAdBannerProperties() {
        return null;
    }

    public Activity asActivity() {
        return this;
    }



    /**
     * Returns null here, as does getAdView; subclasses with a banner override both, and the
     * lifecycle methods check for null before using them.
     */
    public ViewGroup getAdBannerContainer() {
        return null;
    }

    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return null;
    }


    /**
     * Running an instance hands the wrapped runnable to runOnUiThread instead of running it on the
     * current thread.
     */
    protected class RunInUiThreadRunnable implements Runnable {
        private Runnable runThisInUi;

        public RunInUiThreadRunnable(Runnable runThisInUi) {
            this.runThisInUi = runThisInUi;
        }

        @Override
        public void run() {
            runOnUiThread(runThisInUi);
        }
    }

    /**
     * Running an instance posts the wrapped runnable to the activity's handler instead of running
     * it inline.
     */
    protected class HandlerPostRunnable implements Runnable {
        private Runnable runnable;

        public HandlerPostRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            handlerWrapper.post(runnable);
        }
    }
}
