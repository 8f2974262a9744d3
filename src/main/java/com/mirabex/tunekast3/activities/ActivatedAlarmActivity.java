/*
 * Runs the screen shown when an alarm fires: it wakes the device, reads the stored AlarmSetup,
 * loads a weather page in a WebView and starts an audio chain of alarm intro, then weather audio
 * when GPS is enabled, then the alarm sound chosen by the pre-alarm type. The Off, Snooze and Back
 * handlers rewrite AlarmSetup and persist it through storageDAO, and Snooze also schedules the
 * next wait period. NeedStopAlarm is shared by the buttons and the delayed end-of-alarm callback,
 * so whichever runs first stops the alarm sound. A broadcast receiver switches to a looping alarm
 * when playback reports an error before radio has started. A one-shot timer closes the screen
 * after a delay, and a repeating timer polls for banner ads while the activity is resumed.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class ActivatedAlarmActivity extends BaseActivity implements
		WithInterstitialRequest {
	/**
	 * Snooze length in minutes; it is added with Calendar.MINUTE, so it rolls over hour and day
	 * boundaries.
	 */
	public static final int SNOOZE_DELAY = 10;

	@InjectView(R.id.header_back_button)
	private ImageView backButton;
	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;
	@InjectView(R.id.activated_alarm_now)
	private TextView alarmNow;
	@InjectView(R.id.activated_alarm_snooze_button)
	private Button snoozeButton;
	@InjectView(R.id.activated_alarm__off_button)
	private Button offButton;
	@InjectView(R.id.activated_alarm__webview)
	private WebView webView;
	@Inject
	private CardUtils cardUtils;

	@InjectView(R.id.activated_alarm_indicator_image_view)
	private ImageView indicatorImage;
	@InjectView(R.id.activated_alarm_indicatior)
	private RelativeLayout indicatorLayout;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private ObjectManagerHelper objectManager;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private AdBannerRequestController adBannerRequestController;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
    private AudioServiceController audioServiceController;
	@Inject
    private InterstitialController interstitialController;

	private AdManager.AdBannerPlace adPlace;

	private String openingWebUrl;

	/**
	 * The "hh" pattern gives a two-digit 12-hour hour, e.g. 14:07 formats as "02".
	 */
	private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");

	/**
	 * Set to true in onCreate and cleared by the first of Off, Snooze or the delayed end-of-alarm
	 * callback, so stopPlayAlarm runs at most once from those paths.
	 */
	private boolean NeedStopAlarm;
	private PowerManager.WakeLock wakeLock;

	private AlarmSetup alarmSetup;
	private boolean isExternalAlarm;
	/**
	 * Set by audioServiceReceiver when radio or podcast playback reports action code 10; once set,
	 * a later error no longer switches to the beep loop.
	 */
	private boolean isRadioStarted = false;
	/**
	 * Guards the error branch of audioServiceReceiver so the beep loop is started only once.
	 */
	private boolean isBeepStartPlaying = false;
	/**
	 * Auto-close timer, created in onResume only while null and cancelled in onPause only when the
	 * activity is finishing, so it survives ordinary pause and resume cycles.
	 */
	private Timer timer = null;
	/**
	 * Loaded from shared preferences in initializeAd; null or a non-positive poll time disables ad
	 * polling and leaves the banner container at its default size.
	 */
	private AdRequestProperties pageMasterAdProperties = null;
	private Timer adTimer = null;

	/**
	 * Loop flag for activityIndicatorRunnable: set when the loading image is shown and cleared
	 * when the page finishes, which makes the next tick return without reposting.
	 */
	private boolean needContinueIndicatorAnimation = false;

	private final Handler activityIndicatorHandler = new Handler();
	/**
	 * Index of the next layer to fade in; equal to the layer count means every layer has faded in
	 * and the cycle must reverse.
	 */
	private int transitionDrawableCount = 0;

	private LayerDrawable indicatorAnimation;

	/**
	 * Steps the loading animation one layer per tick. With 3 layers, ticks 700 ms apart start
	 * layers 0, 1 and 2 with 500 ms cross-fades; the fourth tick finds the count equal to 3,
	 * reverses all layers, resets to 0 and waits 1500 ms before starting again.
	 */
	private Runnable activityIndicatorRunnable = new Runnable() {

		@Override
		public void run() {
			if (needContinueIndicatorAnimation) {
				// Reversal is instant for every layer except the last, which fades back over 1000
				// ms, so the whole image appears to fade out at once.
				if (transitionDrawableCount == indicatorAnimation
						.getNumberOfLayers()) {
					for (int i = 0; i < indicatorAnimation.getNumberOfLayers(); i++) {
						((TransitionDrawable) indicatorAnimation
								.getDrawable(i))
								.reverseTransition(i == indicatorAnimation
										.getNumberOfLayers() - 1 ? 1000 : 0);
					}
					transitionDrawableCount = 0;
				} else {
					((TransitionDrawable) indicatorAnimation
							.getDrawable(transitionDrawableCount))
							.setCrossFadeEnabled(true);
					((TransitionDrawable) indicatorAnimation
							.getDrawable(transitionDrawableCount))
							.startTransition(500);
					transitionDrawableCount++;
				}
			} else {
				return;
			}
			// A count of 0 means a reversal just ran, so the longer 1500 ms pause lets it finish
			// before the next cycle.
			activityIndicatorHandler.postDelayed(activityIndicatorRunnable,
					transitionDrawableCount == 0 ? 1500 : 700);
		}

	};
	/**
	 * True only when the custom pre-alarm file is played once; the delayed finish callback then
	 * skips stopPlayAlarm.
	 */
	private boolean isPlayCustom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In car mode the screen closes at once, before the wake lock, layout, audio or ad setup.
		if (AutoHelper.isCarMode(this.getApplicationContext())) {
			finish();
			return;
		}

		// Acquired before the layout is set so the screen turns on as soon as the alarm screen
		// starts.
		wakeLock();

		setContentView(R.layout.activated_alarm);

		testingHelper
				.test(100, this, savedInstanceState);

		// Clears the alarm and pre-alarm call flags and saves the state, together with the
		// reloaded breaking news value.
		stateController.setCalledForAlarm(false);
		stateController.setCalledForPreAlarm(false);

		LogFactory.get().i(StateController.class, "ActiatedAlarmActivity");
		stateController.loadBreakingNewsLastPlayed();
		stateController.save();

		// A missing "alarm_url" extra becomes an empty string, so the following parameter
		// replacements never receive null.
		openingWebUrl = this.getIntent().getStringExtra("alarm_url");
		if (openingWebUrl == null) {
			openingWebUrl = "";
		}

		// alarmSetup must be loaded before initializeUi, initializeWeatherWebView and
		// setupAlarmIntro, which all read or write it.
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);

		isExternalAlarm = alarmSetup.isNeedPlayRadio();

		// Armed here; the buttons and the delayed end-of-alarm callback clear it.
		NeedStopAlarm = true;

		// Common parameters are added before lat/lon are filled, so the later replaceParameter
		// calls have lat and lon to work on.
		openingWebUrl = mirabexHttpUtils
				.setCommonDynamicParameters(openingWebUrl);
		// With the fake-location test feature on, fixed coordinates are put in here;
		// initializeWeatherWebView replaces lat and lon again afterwards.
		if (testingHelper
				.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", TestingHelper.FAKE_LATITUDE);
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", TestingHelper.FAKE_LONNGITUDE);
		}

		adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);

		initializeUi();
		initializeWeatherWebView();
		// Starts the audio chain; setupAudio reads the pre-alarm type from alarmSetup, loaded
		// above.
		setupAlarmIntro();

                // Listens for the player UI update action from getIntentFilter; the receiver
                // reacts to radio start and error events.
                broadcastManager
		.getAndRegister(broadcastGroupAdapter, audioServiceReceiver,
				getIntentFilter());

		// Creates adPlace, which onStart, onResume, onPause and onStop dereference, so it runs
		// last in onCreate.
		initializeAd();
	}

	private void initializeUi() {
		headerTitleTextView.setText(R.string.alarm_activated_title);

		// Builds the displayed time from three Calendar reads; at 14:07 this gives "02", "07" and
		// the PM string.
		String now = getHourInFormated(Calendar.getInstance());
		String minutes = String.format("%02d", Calendar.getInstance().get(
				Calendar.MINUTE));
		String ampm = Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? getString(R.string.alarm_am)
				: getString(R.string.alarm_pm);
		alarmNow.setText(String.format(
				getString(R.string.alarm_activated_timer), now, minutes, ampm));

		offButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each active audio source is stopped: the alarm sound only if no one stopped it
				// yet, radio paused, and weather audio and intro stopped if playing.
				if (NeedStopAlarm) {
					NeedStopAlarm = false;
					audioServiceController.stopPlayAlarm();
				}

				if (!audioServiceController.isRadioStopped()) {
					audioServiceController.pauseRadio();
				}
				if (audioServiceController.isWeatherAudioPlay()) {
					audioServiceController.stopWeatherAudio();
				}
                if(audioServiceController.isAlarmIntoPlay()) {
                    audioServiceController.stopAlarmIntro();
                }

				// The pre-start time is set back to the alarm time and the alarm is marked played
				// and not set, so it is not treated as pending.
				alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
				alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
				alarmSetup.setAlarmPlayed(true);
				alarmSetup.setAlarmSetExternal(false);
				alarmSetup.setAlarmSet(false);
				// Bumps the stored pending-intent code; Snooze passes the current code to
				// startWaitPediod.
				alarmSetup.setLastPendingIntentCode(alarmSetup
						.getLastPendingIntentCode() + 1);

				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				// Off releases the wake lock but does not finish the activity; the screen stays
				// until Back, Snooze or the auto-close timer.
				wakeUnlock();
			}
		});

		snoozeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NeedStopAlarm) {
					NeedStopAlarm = false;
					audioServiceController.stopPlayAlarm();
				}
				if (!audioServiceController.isRadioStopped()) {
					audioServiceController.pauseRadio();
				}
				if (audioServiceController.isWeatherAudioPlay()) {
					audioServiceController.stopWeatherAudio();
				}
				if (audioServiceController.isAlarmIntoPlay()) {
					audioServiceController.stopAlarmIntro();
				}
				// The snooze time is now plus SNOOZE_DELAY; at 23:55 this gives hourOfDay 0 and
				// minute 5 of the next day.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, SNOOZE_DELAY);
				int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);

				alarmSetup.setPreStartHour(hourOfDay);
				alarmSetup.setPreStartMinute(minute);

				alarmSetup.setAlarmPlayed(false);
				alarmSetup.setAlarmSetExternal(false);
				alarmSetup.setAlarmSet(true);
				alarmSetup.setLastPendingIntentCode(alarmSetup
						.getLastPendingIntentCode() + 1);

				storageDAO.backupData(AlarmSetup.class, alarmSetup);

				// The wait time for the snoozed hour and minute is computed and handed to
				// startWaitPediod with the freshly incremented code, after the updated setup is
				// persisted.
				long waitTimeMillis = AlarmSetup.getNextAlarmTime(
						hourOfDay, minute, null);

				AlarmSetup
						.startWaitPediod(ActivatedAlarmActivity.this,
								hourOfDay, minute, waitTimeMillis, alarmSetup
										.getLastPendingIntentCode());

				wakeUnlock();
				finish();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back only marks the alarm as not set; it does not stop any audio started by this
				// screen.
				alarmSetup.setAlarmSet(false);

				storageDAO.backupData(AlarmSetup.class, alarmSetup);

				finish();
			}
		});
	}

	private void initializeWeatherWebView() {
		// Zoom is enabled and the default zoom is set to FAR for the weather page.
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // Allow http content inside https pages
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

		// Posted to the view so the loading indicator is shown after the WebView is attached.
		webView.post(new Runnable() {
            @Override
            public void run() {
                showLoadingImage();
            }
        });

		// The indicator is hidden and the WebView shown once the page has finished loading.
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingImage();
                    }
                });
            }
        });

		// Each branch ends in exactly one loadUrl: with a location when GPS is allowed and a point
		// is returned, otherwise with lat and lon set to empty strings.
		if (alarmSetup.isUseGPS()) {
			locationProvider.requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {
                @Override
                public void run() {
                    if (getParam()) {
                        locationProvider.getCurrentLocationOrWaitLastKnown(new RunnableWithParams<LocationPair>() {
                            @Override
                            public void run() {
                                LocationPair point = getParam();
                                if (point != null) {
                                    openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", point.getLat());
                                    openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", point.getLon());
                                    webView.loadUrl(openingWebUrl);
                                } else {
                                    // A null location shows a message but still loads the page
                                    // with empty coordinates.
                                    DialogUtils.showMessageBox(ActivatedAlarmActivity.this, getString(R.string.gps_get_location_problems));
                                    openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
                                    openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
                                    webView.loadUrl(openingWebUrl);
                                }
                            }
                        });
                    } else {
                        openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
                        openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
                        webView.loadUrl(openingWebUrl);
                    }
                }
            });
		} else {
			// Without GPS the coordinates are blanked, including any fake values put in during
			// onCreate.
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
			openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");
			webView.loadUrl(openingWebUrl);
		}
	}

    private void setupAlarmIntro() {
        // Both error and completion continue to weather audio, so a failing intro does not block
        // the alarm.
        AlarmIntroHelper.AlarmIntroListener introListener = new AlarmIntroHelper.AlarmIntroListener() {
            @Override
            public void onError() {
                setupWeatherAudio();
            }

            @Override
            public void onComplete() {
                setupWeatherAudio();
            }
        };

        audioServiceController.playPlarmIntro(introListener);
    }

	private void setupWeatherAudio() {
		// Weather audio plays only when GPS is enabled; the adapter is built with a runnable that
		// continues to setupAudio, otherwise setupAudio runs at once.
		if (alarmSetup.isUseGPS()) {
			SimpleWeatherAudioListenerAdapter weatherAudioListenerAdapter = new SimpleWeatherAudioListenerAdapter(
                    new Runnable() {
                        @Override
                        public void run() {
                            setupAudio();
                        }
                    },
                    handlerWrapper
            );
			audioServiceController.startWeatherAudio(null, weatherAudioListenerAdapter);
		} else {
			setupAudio();
		}
	}

    private void setupAudio() {
        // Passed to the alarm player; it waits 5 seconds before acting, and does nothing if a
        // button has already cleared NeedStopAlarm.
        Runnable onAlarmFinished = new Runnable() {
            @Override
            public void run() {
                if (handlerWrapper != null) {
                    handlerWrapper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If no button was pressed, the alarm sound is stopped (unless the
                            // custom file was used) and radio starts if it is stopped.
                            if (NeedStopAlarm) {
                                NeedStopAlarm = false;
                                if (!isPlayCustom) {
                                    audioServiceController.stopPlayAlarm();
                                }
                                if (audioServiceController.isRadioStopped()) {
                                    audioServiceController.playRadio();
                                }
                            }
                        }
                    }, 5000);
                }
            }
        };

        // Reset on each call, so only case 1 with an existing file sets it.
        isPlayCustom = false;

		switch (alarmSetup.getPreAlarmType()) {
		// Type 0 starts radio and prepares the beep without playing it and without a finish
		// callback; the beep plays only if audioServiceReceiver sees an error before radio starts.
		case 0:
			audioServiceController.playRadio();
			audioServiceController.prepareAlarm("beep.mp3", null);
			audioServiceController.setAlarmVolume(alarmSetup.getAlarmVolume());
			break;

		// Type 1 plays the custom file once when it exists, otherwise warns and loops the beep;
		// both attach onAlarmFinished.
		case 1:
			boolean isSdCardFileAvailable = false;
			if (cardUtils.isSDCardAvailable()) {
				// The custom file is looked up as alarms/preAmarm.mp3 under the app's external
				// files directory, only when the card is available.
				File file = new File(getExternalFilesDir(null).getAbsoluteFile()
						+ "/alarms/", "preAmarm.mp3");
				if (file.exists()) {
					isSdCardFileAvailable = true;
				}
			}

			if (isSdCardFileAvailable) {
                isPlayCustom = true;
				audioServiceController.prepareAlarm("preAmarm.mp3", onAlarmFinished);
				audioServiceController.setAlarmVolume(alarmSetup.getAlarmVolume());
				audioServiceController.playAlarmOnce();
			} else {
				// Without the custom file the user is told, and the beep loop plays instead.
				DialogUtils.showMessageBox(this,
						getString(R.string.alarm_no_sd_card));

				audioServiceController.prepareAlarm("beep.mp3", onAlarmFinished);
				audioServiceController.setAlarmVolume(alarmSetup.getAlarmVolume());
                audioServiceController.playAlarmLoop();
			}
			break;

		// Any other type starts no alarm sound here.
		default:
			break;
		}
	}

	private void wakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and SCREEN_BRIGHT keeps it
		// bright.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Alarm");
		// Not reference counted, so a single release drops the lock whatever the number of
		// acquires.
		wakeLock.setReferenceCounted(false);
		// The 5000 ms timeout lets the lock expire by itself if wakeUnlock is never reached.
		wakeLock.acquire(5000);
	}

	private void wakeUnlock() {
		// The isHeld check covers a lock already released by its timeout; nulling it makes later
		// calls from onPause and the buttons no-ops.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		// Only this player UI update action reaches audioServiceReceiver.
		intentFilter.addAction("com.mirabex.WKIMFMPlayerUi.Update");
		return intentFilter;
	}

	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int category = UiController.Category.fromIntent(intent);
			int action = UiController.Action.fromIntent(intent);
			// Category and action are decoded from the intent; radio or podcast with action 10
			// records that playback started.
			if ((category == UiManager.CATEGORY_RADIO
					|| category == UiManager.CATEGORY_PODCAST_APP)
					&& action == 10) {
				isRadioStarted = true;
			} else if (category == UiManager.CATEGORY_ERROR) {
				// An error with action 100 before radio started, handled once, pauses whichever of
				// radio or episode is playing and starts the looping alarm.
				if (action == 100 && !isRadioStarted
						&& !isBeepStartPlaying) {
					isBeepStartPlaying = true;
					if (audioServiceController.isRadioPlaying()) {
						audioServiceController.pauseRadio();
					} else if (audioServiceController
							.isEpisodePlaying()) {
						audioServiceController.pauseEpisode();
					}
					audioServiceController.playAlarmLoop();
				}
			}
		}
	};

	private String getHourInFormated(Calendar calendar) {
		return formatTimeTo12Hour.format(calendar.getTime());
	}

	@Override
	public void onBackPressed() {
		// Same as the header back button: the alarm is marked not set and persisted before
		// closing.
		alarmSetup.setAlarmSet(false);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The auto-close timer is cancelled only when finishing; on an ordinary pause it keeps
		// running.
		if (this.isFinishing()) {
			testingHelper.test(104, this);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} else
			testingHelper.test(103, this);
		// Ad polling, metadata reception and the wake lock are all stopped on every pause;
		// onResume restarts the first two.
		adSyncController.stopMetadataReceier(adMetadataReceiver);
		stopAdTimer();
		adBannerRequestController.onPause();
		adPlace.getWrapper().pause(this);
		wakeUnlock();
	}

	@Override
	protected void onStart() {
		super.onStart();
		adPlace.getWrapper().start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		adPlace.getWrapper().stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		testingHelper.test(105, this);
		if (adPlace != null) {
			adPlace.getWrapper().destroy();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		testingHelper.test(101, this);
		// The timer fires once after the delay from getCloseAlarmDelay; its TimerTask runs on the
		// timer thread, so finish is posted through handlerWrapper.
		if (timer == null) {
			timer = new Timer("AutoCloseAlarmTimer");
			long delay = StationLoaderHelper.getCloseAlarmDelay(this);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
				}
			}, delay);
		}
		// Ad wrapper resume, polling and the metadata receiver are restarted here to match
		// onPause.
		adPlace.getWrapper().resume(this);
		startAdTimer();
		adSyncController.startMetadataReceiver(broadcastGroupAdapter, adMetadataReceiver,
				"ActivatedAlarmActivity, resume");
	};

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
		// Prepares the object manager with the storage DAO when state is restored.
		ObjectManagerHelper.Builder
				.create(this, objectManager, 2)
				.setStorageDAO(storageDAO).prepareAll();
	}

	@Override
	public void requestAdInterstitial(String adUnit, String adUrl) {

    }

	/**
	 * New ad metadata restarts polling, which issues an immediate request because the timer's
	 * first delay is 0.
	 */
	private AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
		@Override
		public void onAdMetadata() {
			startAdTimer();
		}
	};

	/**
	 * Listener callbacks may not arrive on the UI thread, so the visibility change is posted
	 * through handlerWrapper.
	 */
	Runnable onReceiveAd = new Runnable() {

		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            adBannerContainer.setVisibility(View.VISIBLE);
                        }
                    });
		}
	};

	Runnable onFailToReceiveAd = new Runnable() {

		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            adBannerContainer.setVisibility(View.GONE);
                        }
                    });
		}
	};

	private void showLoadingImage() {
		handlerWrapper.post(new Runnable() {

			@Override
			public void run() {
				indicatorLayout.setVisibility(View.VISIBLE);
				indicatorImage
						.setBackgroundResource(R.drawable.activity_indicator_animation);
				// The drawable is a LayerDrawable whose layers are TransitionDrawables, as
				// activityIndicatorRunnable casts them.
				indicatorAnimation = (LayerDrawable) indicatorImage
						.getBackground();
				needContinueIndicatorAnimation = true;
				// The loop starts 1000 ms after the indicator appears, and only if the drawable
				// was obtained.
				indicatorImage.postDelayed(new Runnable() {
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
			}
		});
	}

	private void hideLoadingImage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// Clearing the flag stops activityIndicatorRunnable at its next tick.
				needContinueIndicatorAnimation = false;
				indicatorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Each request creates a banner request for adPlace with a listener that shows or hides the
	 * container.
	 */
	private Runnable requestAdRunnable = new Runnable() {
		@Override
		public void run() {
			adBannerRequestController
					.createAdBannerRequest(
							adPlace,
							adBannerRequestController.createListener(adPlace,
									onReceiveAd, onFailToReceiveAd));
		}
	};

	private void requestAd() {
		handlerWrapper.post(requestAdRunnable);
	}

	private void startAdTimer() {
		// Any running timer is cancelled first, so repeated calls from onResume and metadata
		// events keep at most one poller.
		stopAdTimer();
		if (pageMasterAdProperties != null
				&& pageMasterAdProperties.getPollTime() > 0) {
			adTimer = new Timer("ActivatedAlarm_AdTimer");
			// The poll time is in seconds; 30 gives a request every 30000 ms, with the first one
			// immediately.
			adTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					requestAd();
				}
			}, 0, pageMasterAdProperties.getPollTime() * 1000);
		}
	}

	private void stopAdTimer() {
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
	}

	@Override
	public void addAdRequest(Runnable runnable) {
		// Ad requests from the ad controllers run on the UI thread.
		runOnUiThread(runnable);
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	private void initializeAd() {
		AdManager.AdBannerPlace adPlace = adBannerRequestController
				.createPlace("alarm",
						"banner", this,
						adBannerContainer);
		this.adPlace = adPlace;

		adBannerRequestController
				.createBannerForPlace(adPlace);
		// The page-master properties decide both the banner size and the polling interval used by
		// startAdTimer.
		pageMasterAdProperties = JSONSharedPreferencesStorage
				.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
						AdRequestProperties.class, preferences);
		int adbannercontainerHeight;
		int adbannerContainerWidth;
		// Only positive width and height give a fixed aspect ratio; otherwise the container
		// matches the parent width and wraps its content.
		if (pageMasterAdProperties != null
				&& pageMasterAdProperties.getWidth() > 0
				&& pageMasterAdProperties.getHeight() > 0) {
			// The height follows the ad's aspect ratio at full screen width; a 320x50 ad on a
			// 1080-pixel screen gives ratio 0.15625 and height 168 after truncation.
			float ratio = pageMasterAdProperties.getHeight()
					/ ((float) pageMasterAdProperties.getWidth());
			adbannerContainerWidth = uiCalculations.getScreenWidth();
			adbannercontainerHeight = (int) (ratio * uiCalculations
					.getScreenWidth());
		} else {

			adbannerContainerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			adbannercontainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		ViewGroup.LayoutParams layoutParams = adBannerContainer.getLayoutParams();
		layoutParams.width = adbannerContainerWidth;
		layoutParams.height = adbannercontainerHeight;
		adBannerContainer.setLayoutParams(layoutParams);

	}
}
