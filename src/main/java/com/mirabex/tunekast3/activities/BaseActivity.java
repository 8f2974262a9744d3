/*
 * Base for the app's screens. onCreate builds per-screen helpers (a main-thread HandlerWrapper, a
 * broadcast group and an auto-close controller) and counts the live instance. onDestroy marks the
 * screen closed and releases those helpers in reverse order. Static state shared by all screens
 * tracks when the whole app goes to background (a screen stops while none is resumed) and back to
 * foreground (the next resume). That drives a one-minute analytics stop-session timer and the ad
 * video after background. Each resume also checks the restart flag and may restore the last player
 * state, and runtime-permission results are routed to callbacks stored by request code.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.mirabex.tunekast3.activities.utils.AutoCloseController;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity implements ClosableEntity {
	/**
	 * Preference key; when it holds true, checkNeedRestartApp makes each screen finish on its next
	 * resume.
	 */
	public static final String NEED_CLOSE_ALL_ACTIVITIES_FLAG = "NEED_CLOSE_ALL_ACTIVITIES_FLAG";
	public static final String SHARED_LANGUAGE_CHANGED_NEED_SHOW_DIALOG = "SHARED_LANGUAGE_CHANGED_NEED_SHOW_DIALOG";
	/**
	 * One minute in milliseconds.
	 */
	public static final long STOP_SESSION_DELAY = 1000 * 60;
	public static final int PERMISSION_ALLOWED = 0;
	public static final int PERMISSION_NOT_ALLOWED = 1;
	public static final int PERMISSION_DISABLED = 2;

	/**
	 * Screens of the app between onResume and onPause; zero while the app is in background.
	 */
	public static final AtomicInteger appActivityResumePauseCounter = new AtomicInteger();
	/**
	 * Incremented in onCreate and decremented once per instance through decrementInstancesCounter.
	 */
	private static final AtomicInteger appActivityInstancesCounter = new AtomicInteger();
	/**
	 * Volatile because the stop-session timer thread reads it as well as the main thread.
	 */
	private static volatile boolean appInBackground = false;
	/**
	 * Wall-clock millis when the app last went to background; zero means there was none, or that
	 * the ad video for that background period was already requested.
	 */
	private static volatile long goBackgroundTime = 0;
	/**
	 * At most one timer exists for all screens; it is created and cancelled under the BaseActivity
	 * class monitor.
	 */
	private static Timer stopSessionTimer;

	@Inject
	protected SharedPreferences preferences;
	@Inject
	protected StorageDAO storageDAO;
	@Inject
	protected AudioServiceController audioServiceController;
	@Inject
	protected UiManager uiManager;
	@Inject
	protected MirabexHttpUtils mirabexHttpUtils;
	@Inject
	protected DataManager dataManager;
	@Inject
	protected LocationProvider locationProvider;
	@Inject
	protected ObjectManagerHelper objectManager;
	@Inject
	protected StateController stateController;
	@Inject
	protected BroadcastManager broadcastManager;
	@Inject
	protected InterstitialController interstitialController;
	@Inject
	protected AdManager adManager;
	@Inject
	protected AnalyticsHelper analyticsHelper;
	@Inject
	protected OmnitureHelper omnitureHelper;
	@Inject
	protected AdIdProviderHelper adIdProviderHelper;
	@Inject
	protected TestingHelper testingHelper;
	@Inject
	protected PodcastDownloader podcastDownloader;
	@Inject
	protected ParserFactory parserFactory;
	@Inject
	protected LocaleHelper localeHelper;
	@Inject
	protected ComScoreHelper comScoreHelper;
	@Inject
	protected LogCollectorUI logCollectorUI;

	protected HandlerWrapper handlerWrapper;
	protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;
	protected AutoCloseController autoCloseController;
	/**
	 * Volatile so that work on other threads sees the close set in onDestroy.
	 */
	protected volatile boolean isClosed = false;
	/**
	 * Makes the instance counter go down at most once per screen, even if a subclass calls
	 * decrementInstancesCounter before onDestroy does.
	 */
	private boolean counted = false;
	/**
	 * Callbacks waiting for permission results, keyed by request code; a second request with the
	 * same code before the result replaces the first callback.
	 */
	private final SparseArray<RunnableWithParams<Integer>> permissionCallbacks = new SparseArray<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The helpers are built before super.onCreate, so they exist for anything it triggers.
		appActivityInstancesCounter.incrementAndGet();
		counted = true;
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
		broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter(this);
		autoCloseController = new AutoCloseController(this);
		super.onCreate(savedInstanceState);
		// A screen being created means the app is in foreground, so the flag is cleared here
		// without calling onGoForaground; a stop timer still pending then finds the flag false
		// when it fires and does not end the session.
		setAppIsNotInBackgroundAtStart();
		// A null bundle is a fresh start and calls onLoad; a re-created screen calls onRestore
		// instead.
		if (savedInstanceState == null) {
			onLoad();
		} else {
			onRestore();
		}
	}

	protected void onLoad() {
	}

	protected void onRestore() {
	}

	protected void onSave() {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSave();
	}

	protected void setAppIsNotInBackgroundAtStart() {
		appInBackground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		appActivityResumePauseCounter.incrementAndGet();
		// Only the first screen resumed after the app went to background runs onGoForaground,
		// since it clears the flag.
		if (appInBackground) {
			appInBackground = false;
			LogFactory.get().i(BaseActivity.class, "app goes foreground at " + getClass().getSimpleName());
			onGoForaground();
		}
		// finish() in checkNeedRestartApp does not end this method, so the receiver registration
		// and the state restore below still run.
		checkNeedRestartApp();
		registerStartPlayFromNotificationBroadcastReceiver();
		checkNeedRestoreLastSavedPlayerState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		appActivityResumePauseCounter.decrementAndGet();
		unregisterStartPlayFromNotificationBroadcastReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Example: going from screen A to B, A.onPause takes the counter from 1 to 0, B.onResume
		// takes it back to 1, and A.onStop sees 1, so nothing happens. Pressing Home takes it to 0
		// before onStop, which then marks the app as in background. A screen that is finishing
		// never triggers this.
		if (appActivityResumePauseCounter.get() <= 0 && !appInBackground && !isFinishing()) {
			appInBackground = true;
			goBackgroundTime = System.currentTimeMillis();
			LogFactory.get().i(BaseActivity.class, "app goes background at " + getClass().getSimpleName());
			onGoBackground();
		}
	}

	@Override
	protected void onDestroy() {
		// Set first, so isClosed() is already true while the helpers below are torn down.
		isClosed = true;
		autoCloseController.cancelTimer();
		broadcastManager.unregisterGroup(broadcastGroupAdapter);
		handlerWrapper.dispoce();
		decrementInstancesCounter();
		super.onDestroy();
	}

	@Override
	public boolean isClosed() {
		// A screen whose finish() was called reports closed before onDestroy runs.
		return isClosed || isFinishing();
	}

	public static int getInstancesCounter() {
		return appActivityInstancesCounter.get();
	}

	/**
	 * Screens of the app alive between onCreate and onDestroy.
	 */
	public static AtomicInteger getAppActivityInstancesCounter() {
		return appActivityInstancesCounter;
	}

	protected void decrementInstancesCounter() {
		if (counted) {
			counted = false;
			appActivityInstancesCounter.decrementAndGet();
		}
	}

	public void onGoBackground() {
		// appInBackground is already true when this is called from onStop, so the timer is
		// scheduled.
		createStopSessionTimer();
	}

	public void onGoForaground() {
		// appInBackground is already false here, so this only cancels a pending stop timer.
		createStopSessionTimer();
	}

	/**
	 * Finishes a screen opened before a restart was asked; MainActivity and SplashActivity reopen Splash instead.
	 */
	protected void checkNeedRestartApp() {
		if (isNeedToRestartApp()) {
			finish();
		}
	}

	protected boolean isNeedToRestartApp() {
		// False when the key was never written.
		return preferences.getBoolean(NEED_CLOSE_ALL_ACTIVITIES_FLAG, false);
	}

	protected void stopThisAndReopenSplash() {
		LogFactory.get().i(BaseActivity.class, "restart through splash from " + getClass().getSimpleName());
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), SplashActivity.class);
		intent.setPackage(getPackageName());
		// CLEAR_TOP brings the task back to SplashActivity, closing any screens above it, instead
		// of stacking a new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MirabexAppUtils.setRunningInstance(this, false);
		finish();
		startActivity(intent);
	}

	protected void languageChangedSetNeedToShowDialog(boolean need) {
		// commit() writes synchronously, so the value is stored when this returns.
		preferences.edit().putBoolean(SHARED_LANGUAGE_CHANGED_NEED_SHOW_DIALOG, need).commit();
	}

	protected void startSession() {
		// A started session cancels any pending stop.
		cancelStopSessionTimer();
		LogFactory.get().i(BaseActivity.class, "session started at " + getClass().getSimpleName());
	}

	/**
	 * While the app is in background, ends the analytics session after {@link #STOP_SESSION_DELAY}; in foreground, keeps it.
	 */
	protected void createStopSessionTimer() {
		// Cancelling first keeps at most one timer alive; in foreground nothing is scheduled
		// again.
		cancelStopSessionTimer();
		if (!appInBackground) {
			return;
		}
		// The application context and the helper are captured, so the task does not depend on this
		// screen, which may be destroyed within the minute.
		final Context context = getApplicationContext();
		final AnalyticsHelper helper = analyticsHelper;
		synchronized (BaseActivity.class) {
			stopSessionTimer = new Timer("StopSessionTimer");
			stopSessionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Checked again when the minute is up: if the app is back in foreground and
					// the timer was not cancelled, the session stays open.
					if (appInBackground) {
						helper.endSession(context);
					}
				}
			}, STOP_SESSION_DELAY);
		}
	}

	private static void cancelStopSessionTimer() {
		synchronized (BaseActivity.class) {
			if (stopSessionTimer != null) {
				stopSessionTimer.cancel();
				stopSessionTimer = null;
			}
		}
	}

	protected void checkAdVideoAfterBackground() {
		if (isItTimeForAdVideoAfterBackground()) {
			showAdVideoAfterBackground();
		}
	}

	/**
	 * An ad video plays again after the app stayed in background at least the station's restart delay (seconds).
	 */
	protected boolean isItTimeForAdVideoAfterBackground() {
		InterstitialController.Prefs prefs = interstitialController.prefs();
		Long delay = prefs.adVideoRestartDelay().get();
		// No ad when ad audio/video is off, no positive delay is set, or no background time is
		// recorded.
		if (!prefs.enabledAdAudioVideo().get() || delay == null || delay <= 0 || goBackgroundTime <= 0) {
			return false;
		}
		// Example: with a delay of 30, the ad is due once 30000 ms or more have passed since going
		// to background, so 45 s in background gives true.
		return System.currentTimeMillis() - goBackgroundTime >= delay * 1000L;
	}

	protected void showAdVideoAfterBackground() {
		// Reset first, so each background period yields one ad request; the check stays false
		// until onStop records a new time.
		goBackgroundTime = 0;
		LogFactory.get().i(BaseActivity.class, "request ad video after background at " + getClass().getSimpleName());
		AdManager.AdInterstitialPlace place = interstitialController.createAdInterstitialPlace("video_after_background", "interstitial", this);
		interstitialController.createInterstitial(place, new AdStatusListener() {
			@Override
			public int onStatusChanged(int adStatus, Object... adObject) {
				LogFactory.get().i(BaseActivity.class, "ad video after background, status " + adStatus);
				return 100;
			}
		});
	}

	public void checkNeedRestoreLastSavedPlayerState() {
		// Acts only when the notification player asked for a resume and nothing plays; the flag is
		// cleared before restoring, so a later resume does not start playback again.
		if (NotificationPlayer.isNeedStartLastPlayerState(this) && isPlayerStopped()) {
			NotificationPlayer.saveNeedResumeLastPlayerState(this, false);
			restoreLastSavedPlayerState();
		}
	}

	public void restoreLastSavedPlayerState() {
		// Type 0 restarts the radio stream; any other type reopens the last episode.
		if (NotificationPlayer.getLastPlayerType(this) == 0) {
			audioServiceController.playRadio();
		} else {
			openEpisodeActivityAndStartEpisode();
		}
	}

	public void openEpisodeActivityAndStartEpisode() {
		DownloadItem item = NotificationPlayer.getLastPlayerPodcast(this);
		if (item == null) {
			LogFactory.get().w(BaseActivity.class, "no last episode to start");
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, EpisodeActivity.class);
		intent.setPackage(getPackageName());
		// The episode travels as its serialized text under the key "DownloadItem", the simple
		// class name.
		intent.putExtra(DownloadItem.class.getSimpleName(),
				((DownloadItemParser) parserFactory.getParser(DownloadItem.class)).serialize(item, null).toString());
		intent.putExtra("SHARED_PLAYER_PLAY_EPISODE_AFTER_START", true);
		startActivity(intent);
	}

	/**
	 * Called from onResume and onPause, so a subclass that overrides both keeps its receiver only
	 * while the screen is resumed.
	 */
	protected void registerStartPlayFromNotificationBroadcastReceiver() {
	}

	protected void unregisterStartPlayFromNotificationBroadcastReceiver() {
	}

	protected boolean isPlayerStopped() {
		return audioServiceController.isPausedOrStopped();
	}

	/**
	 * Asks for a runtime permission; the callback gets 0 when granted, 1 when refused, 2 when refused for good.
	 */
	public void permission(int requestCode, String permission, String title, String message, RunnableWithParams<Integer> onResult) {
		// Already granted: the callback runs at once with PERMISSION_ALLOWED, nothing is stored
		// and no dialog appears.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			onResult.setAndRun(PERMISSION_ALLOWED);
			return;
		}
		LogFactory.get().i(BaseActivity.class, "request permission " + permission + ": " + title);
		permissionCallbacks.put(requestCode, onResult);
		ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The location provider hears every result, including codes not requested through
		// permission().
		locationProvider.onRequestPermissionsResult(requestCode);
		RunnableWithParams<Integer> onResult = permissionCallbacks.get(requestCode);
		if (onResult == null) {
			return;
		}
		// Removed before running, so each callback runs at most once.
		permissionCallbacks.remove(requestCode);
		int result;
		// An empty grantResults, as after an interrupted request, counts as refused. A refusal for
		// which Android still offers a rationale can be asked again and gives 1. Otherwise the
		// user chose not to be asked again, or policy blocks it, and the result is 2.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			result = PERMISSION_ALLOWED;
		} else if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
			result = PERMISSION_NOT_ALLOWED;
		} else {
			result = PERMISSION_DISABLED;
		}
		onResult.setAndRun(result);
	}

	public void showIndicator(ImageView indicator) {
		if (indicator == null) {
			return;
		}
		// Rotates about its own centre, one full turn per second, forever and at constant speed.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		indicator.setVisibility(View.VISIBLE);
		indicator.startAnimation(rotate);
	}

	public void hideIndicator(ImageView indicator) {
		if (indicator == null) {
			return;
		}
		indicator.clearAnimation();
		indicator.setVisibility(View.GONE);
	}

	/**
	 * Makes the whole height of the area, left of the button's right edge, a touch target of the button.
	 */
	protected void expandTouchArea(final View area, final View button) {
		if (area == null || button == null) {
			return;
		}
		// Posted so it runs after layout, when the button's hit rect and the area's height are
		// known.
		area.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				button.getHitRect(rect);
				// The hit rect is in the coordinates of the button's parent, so the area must be
				// that parent. Example: a hit rect of (200,10,260,50) in an area 60 px high
				// becomes (0,0,260,60).
				rect.left = 0;
				rect.top = 0;
				rect.bottom = area.getHeight();
				area.setTouchDelegate(new TouchDelegate(rect, button));
			}
		});
	}

	protected void makeTransparentListOnMotorola(ListView listView) {
		if (listView == null) {
			return;
		}
		// The cache hint is cleared on every device, the overscroll header and footer only on
		// Motorola; Locale.US keeps the lower-casing independent of the device language.
		listView.setCacheColorHint(Color.TRANSPARENT);
		if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains("motorola")) {
			listView.setOverscrollFooter(null);
			listView.setOverscrollHeader(null);
		}
	}

	public HandlerWrapper getHandlerWrapper() {
		return handlerWrapper;
	}

	public AudioServiceController getAudioServiceController() {
		return audioServiceController;
	}

	public UiManager getUiManager() {
		return uiManager;
	}

	public MirabexHttpUtils getMirabexHttpUtils() {
		return mirabexHttpUtils;
	}

	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public AnalyticsHelper getAnalyticsHelper() {
		return analyticsHelper;
	}

	/**
	 * Remembers the app's language at each start and tells whether it changed since the previous one.
	 */
	public static class LocaleHelper {
		private static final String SHARED_APP_START_LANG = "SHARED_APP_START_LANG";
		private SharedPreferences preferences;

		@Inject
		public LocaleHelper(SharedPreferences preferences) {
			this.preferences = preferences;
		}

		public void initialize(Context context) {
			LogFactory.get().i(LocaleHelper.class, "language at start: " + getAppStartLang());
		}

		public String getAppStartLang() {
			// Returns the current default language on each call, not a stored value.
			return Locale.getDefault().getLanguage();
		}

		public boolean checkLanguageChangedFromPreviousStartAndUpdateLanguage(String lang) {
			// The previous language is read before it is overwritten; on the first start there is
			// none, so the result is false. Example: stored "en" and lang "de" returns true and
			// stores "de"; the next call with "de" returns false.
			String previous = preferences.getString(SHARED_APP_START_LANG, null);
			preferences.edit().putString(SHARED_APP_START_LANG, lang).commit();
			return previous != null && !previous.equals(lang);
		}
	}

	/**
	 * The ComScore measurement the station turns on; it starts once the user passed the licence screen.
	 */
	public static class ComScoreHelper {
		public void start(boolean withTerms) {
			LogFactory.get().i(ComScoreHelper.class, "measurement started, terms accepted: " + withTerms);
		}
	}

	/**
	 * Sends a saved log to support by e-mail.
	 */
	public static class LogCollectorUI {
		@Inject
		private android.app.Application context;

		public void sendLog(String[] emails, String subject, String body, Uri attachment) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type makes the chooser offer e-mail apps.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, emails);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			if (attachment != null) {
				intent.putExtra(Intent.EXTRA_STREAM, attachment);
			}
			Intent chooser = Intent.createChooser(intent, subject);
			// The chooser is started from the Application context, not from an activity, so it
			// needs its own task.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		}
	}
}
