/*
 * Plays one video, whose ID comes from the launching intent, in an embedded YouTube player,
 * optionally after a pre-roll video interstitial ad. On its first onResume the activity either
 * asks the interstitial controller for an ad, whose status listener starts the player once the ad
 * closes or no provider has one, or starts the player at once. Player initialization results are
 * posted through the handler wrapper. If initialization fails, the video opens in a full-screen
 * web activity, and this activity finishes when that one returns. The shared paused flag defers
 * both the first loadVideo and incoming ad requests until the next onResume, and beforeClose
 * releases the player and broadcasts a stop action when the activity finishes.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Implements ClosableEntity so that helpers given this activity can ask isClosed and get the
 * Activity back, and WithInterstitialRequest so that ad work is either posted or queued depending
 * on the paused state.
 */
public class YoutubeEpisodeActivity extends YouTubeBaseActivity implements ClosableEntity, WithInterstitialRequest {


    private YouTubePlayerView playerView;
    /**
     * Null until the initialization callback runs on the handler, and reset to null in
     * beforeClose, so every use in onResume and onPause checks for null first.
     */
    private YouTubePlayer youtubePlayer;
    private View playerOverlay;
    private String developerKey = null;
    private String videoId = null;
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private static final int OPEN_WEB_ACTIVITY_REQUEST_CODE = 100505;
    /**
     * Set on the first onResume so that the choice between showing an ad and playing the video
     * happens only once per activity instance.
     */
    private boolean wasVideo;
    /**
     * Created in onResume when an ad is needed and reused by the listener to request again after a
     * failure.
     */
    private AdManager.AdInterstitialPlace prerollVideoPlace;
    @Inject
    private InterstitialController interstitialController;

    public static final String YOUTUBE_PRE_ROLL_VIDEO_TAG = "YoutubePreRollVideo";
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private StorageDAO storageDAO;

    public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO";
    /**
     * Read from EXTRA_NEED_TO_SHOW_AD_VIDEO and false when the extra is absent.
     */
    private boolean showAdBeforeVideo = false;

    //true once the activity is closing
    private boolean isClosed = false;
    @Inject
    private ObjectManagerHelper objectManager;
    /**
     * False from onResume to onPause; read by the player callback and addAdRequest to decide
     * whether to act now or defer.
     */
    private boolean paused;
    /**
     * Set when the player becomes ready while the activity is paused, so that onResume issues the
     * deferred loadVideo.
     */
    private boolean needLoadVideo;
    private HandlerWrapper handlerWrapper;
    private AdInterstitialData pageMasterAdVideo;
    @Inject
    public  UiCalculations uiCalculations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matched by the decrement in onPause, which only runs when the activity is finishing.
        BaseActivity.getAppActivityInstancesCounter().incrementAndGet();
        isClosed = false;
        // The handler is bound to the main looper, so every runnable posted through the wrapper
        // runs on the UI thread.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);

        // Injection has to happen before testingHelper, uiCalculations and objectManager are used
        // below, because they are null until then.
        RoboGuice.injectMembers(getApplicationContext(), this);

        setContentView(R.layout.youtube_episode_activity);

        testingHelper.test(100, this, savedInstanceState);

        // May be null, and so may the developer key; onResume checks both, shows a toast and
        // finishes if either is missing.
        videoId = getIntent().getStringExtra("EXTRA_VIDEO_ID");
        developerKey = YoutubeChannelActivity.loadYoutubeDeveloperKey(this);
        showAdBeforeVideo = getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false);

        RelativeLayout group = (RelativeLayout) findViewById(R.id.header_layout);
        // The header may be absent from this layout, so it is sized only when it is found.
        if(group != null){
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height,
                    CalculationTypes.Height, group);
        }

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);

        playerOverlay = findViewById(R.id.youtube_player_overlay);
        playerOverlay.setVisibility(View.GONE);

        // A null bundle means a fresh start rather than a re-creation, and the helper is prepared
        // with a different argument in each case.
        if (savedInstanceState == null) {
            ObjectManagerHelper.Builder.create(this, objectManager, 3)
                    .setStorageDAO(storageDAO).prepareAll();
        }else{
            ObjectManagerHelper.Builder.create(this, objectManager, 2)
                    .setStorageDAO(storageDAO).prepareAll();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.WKIMFM.VideoActivity.StartAction"));

        if(showAdBeforeVideo){
            pageMasterAdVideo = interstitialController.prefs().loadPageMasterAdVideoData();
        }

        //signal that video activity is shown
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.WKIMFM.VideoActivity.StartAction"));
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public Activity asActivity() {
        return this;
    }

    private void startYoutubeVideo() {
        LogFactory.get().i(YoutubeEpisodeActivity.class, "Show youtube video.");

        // Initialization is asynchronous; one of the two callbacks below reports the result.
        playerView.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        youtubePlayer = player;
                        // A restored player carries its own state, so only a fresh player loads
                        // the video, and only while the activity is in the foreground.
                        if (!wasRestored) {
                            youtubePlayer = player;
                            if(!paused){
                                youtubePlayer.loadVideo(videoId);
                                needLoadVideo = false;
                            }else{
                                needLoadVideo = true;
                            }
                        }
                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, final YouTubeInitializationResult errorReason) {
                // The overlay is shown at once, before the posted switch to the web view runs.
                playerOverlay.setVisibility(View.VISIBLE);
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        String videoUrl = "http://www.youtube.com/watch?v="+videoId;
                        openWebViewWithVideo(videoUrl);
                    }
                });
            }
        });
    }

    private void openWebViewWithVideo(String videoUrl) {
        Intent intent = new Intent();
        intent.putExtra("content_url", videoUrl);
        intent.putExtra("content_title", "");
        intent.setClass(this, FullScreenWebActivity.class);
        intent.setPackage(getPackageName());

        // The result comes back to onActivityResult under this request code.
        startActivityForResult(intent, OPEN_WEB_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the web view, whatever its resultCode, releases the player and closes
        // this activity.
        if (requestCode == OPEN_WEB_ACTIVITY_REQUEST_CODE) {
            beforeClose();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        testingHelper.test(101, this);
        BaseActivity.appActivityResumePauseCounter.incrementAndGet();

        // The controller gets the current activity before the queued requests are flushed, so
        // those requests run against this activity.
        interstitialController.setCurrentActivity(this);
        checkAndExecuteAdRequests();

        interstitialController.resume(getApplicationContext());

        paused = false;

        // On later resumes only the deferred load below applies.
        if (!wasVideo) {
            wasVideo = true;
            if (videoId != null && developerKey != null) {
                if(showAdBeforeVideo){
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "need to show ad video");
                    // The player is started only from the listener, once the ad closes or no
                    // provider has one.
                    paused = false;
                    needLoadVideo = false;
                    prerollVideoPlace = interstitialController.createAdInterstitialPlace(YOUTUBE_PRE_ROLL_VIDEO_TAG,
                            "video", this);
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                }else{
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "No need to show ad video - show youtube video.");
                    startYoutubeVideo();
                }
            } else {
                CustomToast.showToast(this, "Fail to get video id or developer key id");
                finish();
            }
        }


        // Cleared even when no player exists yet; in that case the initialization callback itself
        // loads the video when it later sees paused as false.
        if(needLoadVideo){
            needLoadVideo = false;
            if(youtubePlayer != null)
                youtubePlayer.loadVideo(videoId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isFinishing())
            BaseActivity.getAppActivityInstancesCounter().decrementAndGet();
        BaseActivity.appActivityResumePauseCounter.decrementAndGet();
        paused = true;
        // Playback is paused whenever the activity leaves the foreground, whether or not it is
        // finishing.
        if (youtubePlayer != null && youtubePlayer.isPlaying())
            youtubePlayer.pause();
        // The player is released only when finishing; a plain pause keeps it for the next
        // onResume.
        if(isFinishing()){
             beforeClose();
        }else {
            testingHelper.test(103, this);
        }
    }

    /**
     * Safe to call more than once: the player is released and nulled only if it is still present,
     * although the stop broadcast is sent on each call.
     */
    private void beforeClose(){
        testingHelper.test(104, this);
        isClosed = true;
        if(youtubePlayer != null) {
            youtubePlayer.release();
            youtubePlayer = null;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.WKIMFM.VideoActivity.StopAction"));
    }

    @Override
    protected void onDestroy() {
        testingHelper.test(105, this);
        // Requests still queued when the activity is destroyed are dropped without running.
        adRequests.clear();
        super.onDestroy();
    }


    @Override
    public void requestAdInterstitial(String tag, String type) {
        // Ad requests reach this activity only through addAdRequest; this entry point just logs an
        // error.
        LogFactory.get().e(YoutubeEpisodeActivity.class, "This method should not be called for Youtube!");
    }

    @Override
    public void addAdRequest(Runnable adRequest) {
        // Shares the lock with checkAndExecuteAdRequests, so each request is either posted now or
        // queued and then posted by the next flush.
        synchronized (this){
            if(!paused){
                handlerWrapper.post(adRequest);
            }else {
                adRequests.add(adRequest);
            }
        }
    }

    private void checkAndExecuteAdRequests(){
        synchronized (this){
            for(Runnable r : adRequests){
                handlerWrapper.post(r);
            }
            adRequests.clear();
        }
    }

    // adRequests are added when an Ad Interstitial request arrives while the activity is paused.
    // These requests are executed in onResume
    protected ArrayList<Runnable> adRequests = new ArrayList<>();

    /**
     * Returns SHOW for RECEIVED and DEFAULT for every other status; both failure statuses request
     * a new interstitial for the same place.
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {
        @Override
        public int onStatusChanged(int statusCode, Object... args) {
            int commandResult = Status.DEFAULT;
            String statusString = Status.print(statusCode);
            switch (statusCode){
                //ad has been selected for display
                case Status.RECEIVED:
                    LogFactory.get().i(InterstitialController.class, statusString+": Video Interstitial "+YOUTUBE_PRE_ROLL_VIDEO_TAG+" received, display");
                    commandResult = Status.SHOW;
                    break;

                case Status.FAIL_TO_RECEIVE:
                    LogFactory.get().i(InterstitialController.class,
                            "Fail to receive Video Interstitial (" + YOUTUBE_PRE_ROLL_VIDEO_TAG+")");
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    break;
                case Status.FAIL_TO_SHOW:
                    LogFactory.get().i(InterstitialController.class, statusString+": Fail to show Video Interstitial at "+YOUTUBE_PRE_ROLL_VIDEO_TAG);
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    break;
                //ad started
                case Status.DISPLAYED:
                    LogFactory.get().i(InterstitialController.class, statusString+": Ad Video Interstitial started at "+YOUTUBE_PRE_ROLL_VIDEO_TAG);
                    break;
                //ad finished, continue with the video
                case Status.CLOSED:
                    startYoutubeVideo();
                    break;
                //All other ad providers did not return ad
                case Status.NO_MORE_PROVIDERS:
                    LogFactory.get().i(InterstitialController.class, statusString+": No more ad providers "+YOUTUBE_PRE_ROLL_VIDEO_TAG);
                    // Because CLOSED and NO_MORE_PROVIDERS both start the player, the video plays
                    // whether or not an ad was shown.
                    startYoutubeVideo();
                    break;
                default:
                    LogFactory.get().i(InterstitialController.class, statusString+": Video Interstitial "+YOUTUBE_PRE_ROLL_VIDEO_TAG+", status does not processed");

            }
            return commandResult;
        }
    };

}
