/*
 * Shows a full-screen video whose URI comes from the launching intent, optionally after an
 * interstitial ad. onCreate broadcasts a local start action and hands a runnable to the base
 * class's addAdRequest. That runnable uses the preroll type and timeout extras to decide whether
 * to request an ad or go straight to startVideo. The ad listener starts the video once the ad
 * closes or no provider remains, and requests again when an ad fails. The isStarted flag, set in
 * startVideo and read in onBackPressed, keeps back from leaving during the ad phase, and onPause
 * broadcasts a local stop action when the activity finishes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/************************************************************************/
	/*						CONSTANTS										*/
	/************************************************************************/

	public static final String VIDEO_START_ACTION = "com.mirabex.WKIMFM.VideoActivity.StartAction";
	/**
	 * Both action strings are sent through LocalBroadcastManager: the start action on create, the
	 * stop action when a pause happens while finishing.
	 */
	public static final String	VIDEO_STOP_ACTION = "com.mirabex.WKIMFM.VideoActivity.StopAction";

	public static final String	URI_PARAMETER = "uri";
	/**
	 * Intent extra keys read in startVideo; a missing or empty uri finishes the activity, and
	 * finish_on_completion defaults to false.
	 */
	public static final String	FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

	public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
	/**
	 * Type and timeout are read with getIntExtra in onCreate, so both must be put as ints; the
	 * timeout is in seconds, since checkAndShowPreRollVideo multiplies it by 1000 before comparing
	 * it with milliseconds.
	 */
	public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
	public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";

	public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";

	/************************************************************************/
	/*						FIELDS											*/
	/************************************************************************/
	
	
	@InjectView(R.id.video_view)
	private VideoView videoView;
	
	@InjectView(R.id.video_progressbar)
	private View progressBar;
	
	@InjectView(R.id.video_textview)
	private TextView progressTextView;
	
	@InjectView(R.id.video_close)
	private View closeButton;
	
	@Inject
	private ParserFactory parserFactory;

	/**
	 * -1, which is also the extra's default, requests an ad on every launch; 0 and 1 apply the
	 * timeout; any other value skips the ad.
	 */
	private int prerollVideoType = -1;

	private Uri mUri;

	private boolean finishOnCompletion;
	
	/**
	 * False until startVideo runs; while it is false, onBackPressed does nothing.
	 */
	private boolean isStarted;

	/**
	 * Seconds that must pass since the last closed preroll ad before another one is requested.
	 */
	private long prerollVideoRestartDelay = 0;

	/**
	 * Kept so the failure cases in adStatusListener can retry on the same place.
	 */
	private AdManager.AdInterstitialPlace prerollVideoPlace;


	/************************************************************************/
	/*						METHODS											*/
	/************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	final Window window = super.getWindow();
    	// requestWindowFeature has to come before setContentView, which is why the features are
    	// requested here and not after the layout is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	requestWindowFeature(Window.FEATURE_PROGRESS);
    	window.setFormat(PixelFormat.TRANSLUCENT);
    	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.video_activity);
    	isStarted = false;
    	LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));
    	// The close button stays hidden and the progress bar shown until startVideo and onPrepared
    	// change them.
    	closeButton.setVisibility(View.GONE);
    	progressBar.setVisibility(View.VISIBLE);

		LogFactory.get().i(VideoActivity.class, "show ad video");
		prerollVideoType = getIntent().getIntExtra(PREROLL_VIDEO_TYPE, -1);
		prerollVideoRestartDelay = getIntent().getIntExtra(PREROLL_VIDEO_RESET_TIMEOUT, 0);

		// The preroll check is not run directly; it is passed to the base class's addAdRequest,
		// which decides when it runs.
		addAdRequest(new Runnable() {
			@Override
			public void run() {
				checkAndShowPreRollVideo();
			}
		});
	}

	/**
	 * Chooses between an ad and the video. Example: with type 0, a timeout of 300 and a last play
	 * 200000 ms ago, 200000 is not greater than 300000, so the video starts without an ad; 400000
	 * ms ago would request one. The comparison is strict, so an elapsed time equal to the timeout
	 * still skips the ad.
	 */
	private void checkAndShowPreRollVideo(){
		if (prerollVideoType == -1) { // Do not check this (always show video)
			requestPreRollVideo();
		}else if (prerollVideoType == 1 || prerollVideoType == 0){
			long startPlayTimeL = interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
			long currentTimeL = Calendar.getInstance().getTimeInMillis();
			long difference = currentTimeL - startPlayTimeL;

			if (difference > (prerollVideoRestartDelay * 1000)) {
				requestPreRollVideo();
			}else{
				startVideo();
			}
		}else{
			startVideo();
		}
	}


	/**
	 * Called only after an ad has closed, so the saved time marks the last ad actually shown, and
	 * only for the types that use the timeout.
	 */
	private void saveStartPreRollTimeIfNeeded() {
		if (prerollVideoType == 1 || prerollVideoType == 0){
			long currentTimeL = Calendar.getInstance().getTimeInMillis();
			interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().set(currentTimeL);
		}
	}

	/**
	 * Creates a new place on each call and registers adStatusListener for it; the video is started
	 * from the listener, not here.
	 */
	private void requestPreRollVideo(){
		prerollVideoPlace = interstitialController.createAdInterstitialPlace("ad_before_video", "video", this);
		interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
	}

	/**
	 * Reached after an ad closes or runs out of providers, or directly when no ad is needed.
	 */
	private void startVideo(){
		// Set before the URI check, so back also works on the path that finishes for an empty URI.
		isStarted = true;
		closeButton.setVisibility(View.VISIBLE);

		String uri = "";
		// With no extras at all, uri stays empty and the activity finishes below.
		if (getIntent().getExtras() != null) {
			uri = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}

		if (TextUtils.isEmpty(uri)) {
			LogFactory.get().i(VideoActivity.class, "video url is empty - finish");
			finish();
		}else{
			LogFactory.get().i(VideoActivity.class, "video url=" + uri);

			// Keeps the screen on while any of these views is shown during playback.
			videoView.setKeepScreenOn(true);
			progressBar.setKeepScreenOn(true);
			closeButton.setKeepScreenOn(true);

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			mUri = Uri.parse(uri);

			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);
			videoView.setVideoURI(mUri);
			// Attaches playback controls; start() is called right away, and the progress views are
			// hidden later in onPrepared.
			videoView.setMediaController(new MediaController(this));
			videoView.requestFocus();
			videoView.start();
		}
	}


	/**
	 * Maps ad statuses to actions: a received ad returns SHOW to the controller, a closed ad saves
	 * the time and starts the video, running out of providers starts the video, and failing to
	 * receive or show requests again on the same place. Every other status returns DEFAULT.
	 */
	private AdStatusListener adStatusListener = new AdStatusListener() {
		@Override
		public int onStatusChanged(int status, Object... params) {
			String statusString = Status.print(status);
			int newStatus = Status.DEFAULT;
			switch (status) {
				case Status.RECEIVED:
					newStatus = Status.SHOW;
					LogFactory.get().i(InterstitialController.class, statusString + ": Video Interstitial " + getMyName() + " received, display");
					break;
				case Status.CLOSED:
					LogFactory.get().i(InterstitialController.class, statusString + ": Ad Video Interstitial closed at " + getMyName());
					// The time is saved before startVideo so the next launch measures the timeout
					// from this close.
					saveStartPreRollTimeIfNeeded();
					startVideo();
					break;
				case Status.FAIL_TO_RECEIVE:
					LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + getMyName() + ")");
					interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
					break;
				case Status.NO_MORE_PROVIDERS:
					LogFactory.get().i(InterstitialController.class, statusString + ": No more ad providers - show video at " + getMyName());
					startVideo();
					break;
				case Status.FAIL_TO_SHOW:
					LogFactory.get().i(InterstitialController.class, statusString + ": Fail to show Video Interstitial at " + getMyName());
					interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
					break;
				case Status.DISPLAYED:
					LogFactory.get().i(InterstitialController.class, statusString + ": Ad Video Interstitial started at " + getMyName());
					break;
				default:
					LogFactory.get().i(InterstitialController.class, statusString + ": Video Interstitial " + getMyName() + ", status does not processed");
			}
			return newStatus;
		}
	};

	@Override
	public void onBackPressed() {
		// Back is swallowed until the video phase begins.
		if (isStarted){
			super.onBackPressed();
		}
	}

	@Override
	protected boolean isPlayerStopped() {
		// Reports stopped only when the audio service is stopped or paused and the video view is
		// not playing.
		int rawState = audioServiceController.getRawAudioServiceState();
		boolean audioStoppedOrPaused = ((rawState == MediaPlayerService.STATE_STOPPED) || (rawState == MediaPlayerService.STATE_PAUSED));
		boolean videoNotPlaying = !videoView.isPlaying();
		return audioStoppedOrPaused && videoNotPlaying;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback is stopped on every pause; onResume asks the view to resume.
		videoView.stopPlayback();

		// Only a pause that finishes the activity tells listeners the video is over.
		if (isFinishing()) {
			videoView.stopPlayback();
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.resume();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogFactory.get().i(VideoActivity.class, "Error");
		return false;
	}

    /**
     * Sets RESULT_OK when the video ends; without finish_on_completion the activity stays open.
     */
    @Override
	public void onCompletion(MediaPlayer mp) {
		setResult(RESULT_OK);
		if (finishOnCompletion) {
			finish();
		}
	}

	/**
	 * Hides both progress views once the media is ready to play.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		LogFactory.get().i(VideoActivity.class, "Prepared");
		progressBar.setVisibility(View.GONE);
		progressTextView.setVisibility(View.GONE);
	}


	@Override
	protected String getMyName() {
		return "VideoActivity";
	} 
}
