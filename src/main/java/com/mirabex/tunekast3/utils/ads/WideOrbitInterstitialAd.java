/*
 * Fetches a video preroll description over HTTP, plays it in VideoPrerollActivity, and reports
 * progress to a Google Mobile Ads AdListener. Call order matters: setListener and initialize come
 * first, then getPrerollData. Only after onAdLoaded may show be called, because it reads the
 * stored preroll. show registers a one-shot receiver for the stop action. On success that receiver
 * requests every tracking URL in the background and calls onAdClosed; on failure it reports a load
 * failure.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.activities.VideoPrerollActivity;
import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

import roboguice.RoboGuice;

class WideOrbitInterstitialAd {

	public static final String WIDE_ORBIT_AD_BROADCAST = "com.mirabex.tunekast3.utils.ads.WIDE_ORBIT_AD_RESULT";

	private final String BASE_URL = "http://console.wostreaming.com/gateway/getmediavast.php";
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	private AdListener listener;
	private AdLoggerHelper logger;
	private ClosableEntity entity;
	private HandlerWrapper handlerWrapper;
	private Context context;

	public WideOrbitInterstitialAd(Context context) {
		this.context = context;
		logger = new AdLoggerHelper(getClass());
	}


	public void initialize(Context context, ClosableEntity entity) {
		this.context = context;
		this.entity = entity;
		// Fills in mirabexHttpUtils, which getPrerollData and the tracking requests need, so this
		// call must come first.
		RoboGuice.injectMembers(context, this);
		// HTTP callbacks are delivered through a main-looper Handler together with the given
		// entity.
		handlerWrapper = new HandlerWrapper(context.getApplicationContext(), new Handler(Looper.getMainLooper()), this.entity);
	}

	private WideOrbitPreroll preroll = null;

	private boolean adLoaded = false;


	public void getPrerollData(Context context, String callsign, String genre) {

		// The request sends the callsign and genre to the fixed gateway URL; the result arrives in
		// one of the three callbacks.
		mirabexHttpUtils.getWideOrbitPreroll(BASE_URL, callsign, genre, handlerWrapper,
				new DataCallback<WideOrbitPreroll>() {
					@Override
					public void onReady(WideOrbitPreroll pre) {
						preroll = pre;

						boolean isCorrectResponse = false;
						//the response is correct if it has a video URL and only non-empty tracking URLs
						if (preroll != null) {
							if (preroll.getVideoUrl() != null
									&& preroll.getTracingUrl() != null) {
								// For example, video "a.mp4" with tracking URLs ["t1", ""] passes
								// this check, but the loop below rejects it because of the empty
								// entry.
								if (!preroll.getVideoUrl().isEmpty()
										&& preroll.getTracingUrl().length > 0) {
									isCorrectResponse = true;

									if (preroll.getTracingUrl().length > 0) {
										for (String url : preroll.getTracingUrl())
											if (url.isEmpty()) isCorrectResponse = false;
									}
								} else {
									if (preroll.getVideoUrl().isEmpty())
										logger.e("There's no video URL, the preroll will not be displayed.");
									if (preroll.getTracingUrl().length < 1)
										logger.e("There's no tracking URLs, the preroll will not be displayed.");
								}
							} else {
								if (preroll.getVideoUrl() == null)
									logger.e("There's no video URL, the preroll will not be displayed.");
								if (preroll.getTracingUrl() == null)
									logger.e("There's no tracking URLs, the preroll will not be displayed.");
							}
						} else {
							logger.e("Unable to get response, the preroll will not be displayed.");
						}

						// Reflects only the latest successful callback; an invalid response sets
						// it back to false.
						adLoaded = isCorrectResponse;
						if (isCorrectResponse) {
							listener.onAdLoaded();
						} else
							listener.onAdFailedToLoad(307);
					}

					@Override
					public void onError(Exception ex) {
						// adLoaded and preroll are left unchanged here, so values from an earlier
						// response remain.
						listener.onAdFailedToLoad(307);
						logger.e("Failed to get response, the preroll will not be displayed.");
					}

					@Override
					public void onTimeout(SocketTimeoutException e) {
						listener.onAdFailedToLoad(307);
						logger.e("The request is timed out, the preroll will not be displayed.");
					}
				});
	}


	public void show() {
		Intent prerollIntent = new Intent(context, VideoPrerollActivity.class);
		// Throws if no preroll has been stored, so show must only follow onAdLoaded.
		prerollIntent.putExtra("uri", preroll.getVideoUrl());

		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters on the first broadcast, so each show call handles exactly one
				// result; the outer context is used because that is where the receiver was
				// registered.
				WideOrbitInterstitialAd.this.context.unregisterReceiver(this);
				if (intent.getBooleanExtra("success", false)) {
					//Click the tracking URLs
					new AsyncTask<String, Integer, String>() {

						@Override
						protected String doInBackground(String... strings) {
							for (final String url : strings) {
								mirabexHttpUtils.getJSONData(url, handlerWrapper, new DataCallback<JSONObject>() {
									@Override
									public void onReady(JSONObject data) {
										if (data != null)
											logger.i("Got tracking response for " + url);
									}

									@Override
									public void onError(Exception ex) {
										logger.e("Tracking response for " + url + " failed");
									}

									@Override
									public void onTimeout(SocketTimeoutException e) {
										logger.e("Tracking response for " + url + " timed out");
									}
								});
							}
							return "";
						}
					}.execute(preroll.getTracingUrl());

					// Called right after the tracking requests are scheduled, without waiting for
					// their responses.
					listener.onAdClosed();
					logger.i("Preroll successfully displayed");
				} else {
					logger.e("Failed to display preroll");
					listener.onAdFailedToLoad(307);
				}
			}
		};

		// Listens for the stop action carrying a "success" extra. The catch below sends the same
		// action with success set to false, so a failed launch still reaches the receiver and
		// reports failure.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirabex.WKIMFM.VideoActivity.StopAction");
		context.registerReceiver(receiver, filter);

		try {
			MirabexAppUtils.openActivity(context, VideoPrerollActivity.class, prerollIntent);
		} catch (Exception ex) {
			final Intent intent = new Intent();
			intent.setAction("com.mirabex.WKIMFM.VideoActivity.StopAction");
			intent.putExtra("success", false);
			context.sendBroadcast(intent);
		}
		// Runs in both outcomes of the try.
		listener.onAdOpened();
	}


	public boolean isAdLoaded() {
		return adLoaded;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}
}
