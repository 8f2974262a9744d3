/*
 * Plays a preroll video from the intent's uri with no close button and with back disabled, then
 * reports how it went. onCreate broadcasts a local start action and passes startVideo to the base
 * class's addAdRequest; startVideo sets the listeners and the URI, and playback begins only in
 * onPrepared. The flags hasNoErrors and played, set by the error handlers and by onCompletion,
 * fill the success and displayed extras of a system-wide VIDEO_STOP_ACTION broadcast. onDestroy
 * sends that broadcast with both extras false when the video never completed.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class VideoPrerollActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/************************************************************************/
	/*						CONSTANTS										*/
	/************************************************************************/

	public static final String VIDEO_START_ACTION = "com.mirabex.WKIMFM.VideoActivity.StartAction";
	/**
	 * Same action strings as VideoActivity, so one receiver hears both activities.
	 */
	public static final String VIDEO_STOP_ACTION = "com.mirabex.WKIMFM.VideoActivity.StopAction";

	public static final String	URI_PARAMETER = "uri";
	public static final String	FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

	public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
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

	@Inject
	private ParserFactory parserFactory;

	private Uri mUri;

	private boolean finishOnCompletion;

	private boolean isStarted;

	/**
	 * Cleared by either error handler and read when the result is reported.
	 */
	private boolean hasNoErrors = true;

	/**
	 * Set only in onCompletion; onDestroy uses it to send a failure report exactly when no
	 * completion report was sent.
	 */
	private boolean played = false;

	/**
	 * Holds the player handed to onPrepared, which starts it.
	 */
	private MediaPlayer mediaPlayer;

	/************************************************************************/
	/*						METHODS											*/
	/************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final Window window = super.getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_preroll_activity);
		isStarted = false;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));
		// The progress bar stays visible until onPrepared hides it.
		progressBar.setVisibility(View.VISIBLE);

		LogFactory.get().i(VideoPrerollActivity.class, "show ad video");

		// startVideo is passed to the base class's addAdRequest rather than called directly.
		addAdRequest(new Runnable() {
			@Override
			public void run() {
				startVideo();
			}
		});
	}

	private void startVideo(){
		isStarted = true;
		String uri = "";
		if (getIntent().getExtras() != null) {
			uri = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}

		if (TextUtils.isEmpty(uri)) {
			LogFactory.get().i(VideoPrerollActivity.class, "video url is empty - finish");
			finish();
		}else{
			LogFactory.get().i(VideoPrerollActivity.class, "video url=" + uri);

			videoView.setKeepScreenOn(true);
			progressBar.setKeepScreenOn(true);

			mUri = Uri.parse(uri);

			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);

			// Returning false lets VideoView carry on with its own error handling after the flag
			// is cleared.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
					hasNoErrors = false;
					return false;
				}
			});

			// No start() call follows: the player is started in onPrepared once the URI is ready.
			videoView.setVideoURI(mUri);
			videoView.requestFocus();
		}
	}

	/**
	 * Left empty so back never skips the preroll.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected boolean isPlayerStopped() {
		int rawState = audioServiceController.getRawAudioServiceState();
		boolean audioStoppedOrPaused = ((rawState == MediaPlayerService.STATE_STOPPED) || (rawState == MediaPlayerService.STATE_PAUSED));
		boolean videoNotPlaying = !videoView.isPlaying();
		return audioStoppedOrPaused && videoNotPlaying;
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.stopPlayback();

		// This local stop broadcast carries no extras; the result extras go out through
		// onCompletion or onDestroy.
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

	/**
	 * Logs and clears hasNoErrors, like the listener set in startVideo.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogFactory.get().i(VideoPrerollActivity.class, "Error");
		hasNoErrors = false;
		return false;
	}

	/**
	 * played is set just before the intent is built, so success always equals hasNoErrors here.
	 * Example: after an error, success and displayed are both false. The result goes out with
	 * sendBroadcast, not LocalBroadcastManager, and then the activity finishes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		played = true;
		setResult(RESULT_OK);
		Intent intent = new Intent();
		intent.setAction(VIDEO_STOP_ACTION);
		intent.putExtra("success", hasNoErrors && played);
		intent.putExtra("displayed", hasNoErrors);
		sendBroadcast(intent);
		finish();
	}

	/**
	 * A destroy without completion, for example after an empty uri, reports success and displayed
	 * as false; after a completion played is true and nothing more is sent.
	 */
	@Override
	protected void onDestroy() {
		if (!played){
			Intent intent = new Intent();
			intent.setAction(VIDEO_STOP_ACTION);
			intent.putExtra("success", false);
			intent.putExtra("displayed", false);
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		LogFactory.get().i(VideoPrerollActivity.class, "Prepared");
		mediaPlayer = mp;
		progressTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		mediaPlayer.start();
	}

	/**
	 * Reapplies the fullscreen flag when the configuration changes while the activity stays alive.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected String getMyName() {
		return "VideoPrerollActivity";
	}
}
