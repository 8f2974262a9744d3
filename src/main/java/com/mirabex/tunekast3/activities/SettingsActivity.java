/*
 * Builds the settings screen: each setupX step called from onCreate wires one section of the
 * layout, hiding it when its feature is off and otherwise attaching listeners that write
 * preferences or open other activities. Section handlers share state inherited from BaseActivity,
 * namely the preferences store, dataManager's station profile and the autoCloseController timer.
 * That timer is started on resume, reset by every key or touch event, and paused while a log
 * upload is in flight. The three radio-button fields link the buffer-size listener to its initial
 * selection, which comes from the stored buffer mode.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser.UploadAudioResult;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Inject;

import java.io.File;

public class SettingsActivity extends BaseActivity {

	/**
	 * Set in setupAudio and compared by identity in the shared click listener to pick the buffer
	 * preset; mode 0, 1 and 2 map to small, normal and large.
	 */
	private RadioButton radioButtonSmallBuffer;
	private RadioButton radioButtonNormalBuffer;
	private RadioButton radioButtonLargeBuffer;

	/**
	 * Its supportedOneSignal result alone decides whether the notifications section is shown.
	 */
	@Inject
	private OneSignalHelper oneSignalHelper;

	/**
	 * Gates the logging section (configure-logs feature) and the testing section (debug mode plus
	 * configure-tester feature), and supplies the current Tester.
	 */
	@Inject
	private TestingHelper testingHelper;

	/**
	 * Supplies the opt-out URL; the Nielsen section appears only when the helper reports valid and
	 * that URL is non-empty.
	 */
	@Inject
	private NielsenHelper nielsenHelper;

	/**
	 * Used once, to size the header bar from a dimension resource.
	 */
	@Inject
	protected UiCalculations uiCalculations;



	/**
	 * The header is sized only if the layout has a header_layout; every other findViewById result
	 * here is used without a null check, so the layout must contain those ids.
	 */
	@Override
	protected void onCreate(Bundle inState){
	    super.onCreate(inState);
		setContentView(R.layout.settings_activity);
	    RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.header_layout);
		if(headerLayout != null) {
			uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height,
					CalculationTypes.Height,headerLayout);
		}
		((TextView)findViewById(R.id.settings_text_size_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		((TextView)findViewById(R.id.header_title_textview)).setText(R.string.settings_screen_title);
		findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Each setup method looks up its own views and listeners independently, so their order
		// only affects the order of side effects; all of them need setContentView to have run
		// first.
		setupAudio();
		setupAutoPlay();
		setupNielsen();
		setupLogging();
		setupTraffic();
		setupNotifications();
		setupTesting();
		setupOptOut();
		setupPrivacyPolicy();
	}

	/**
	 * Starts the inherited auto-close timer each time the screen returns to the foreground.
	 */
	@Override
	protected void onResume(){
	    super.onResume();
	    autoCloseController.startTimer();
	}

    /**
     * Every key press resets the auto-close timer before normal dispatch, so the screen stays open
     * while the user is interacting with it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Touch input resets the auto-close timer the same way key input does.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

	// Audio BEGIN
	private void setupAudio(){

		// One listener serves all three radio buttons; which button was clicked decides the preset
		// index used for every value array and the mode saved.
		OnClickListener oc = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing all three first and then checking only the chosen one keeps exactly one
				// selected, because the buttons are handled by hand rather than by a shared group.
				radioButtonSmallBuffer.setChecked(false);
				radioButtonNormalBuffer.setChecked(false);
				radioButtonLargeBuffer.setChecked(false);

				int totalBufferSize;
				int bufferStartPlay;
				int bufferResumeDownload;

				// Example: tapping the large button reads index 2 of the total, start-play and
				// resume-download arrays, checks that button and stores mode 2; any view other
				// than the small or large button falls to the normal preset at index 1.
				if (v == radioButtonSmallBuffer) {
					totalBufferSize = getArrayValue(R.array.total_buffer_size_values, 0);
					bufferStartPlay = getArrayValue(R.array.buffer_start_play_values, 0);
					bufferResumeDownload = getArrayValue(R.array.buffer_resume_download_values, 0);
					radioButtonSmallBuffer.setChecked(true);
					// commit() writes synchronously, so the mode is already stored when setupAudio
					// later reads it back on the next launch.
					preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 0).commit();
				} else if (v == radioButtonLargeBuffer) {
					totalBufferSize = getArrayValue(R.array.total_buffer_size_values, 2);
					bufferStartPlay = getArrayValue(R.array.buffer_start_play_values, 2);
					bufferResumeDownload = getArrayValue(R.array.buffer_resume_download_values, 2);
					radioButtonLargeBuffer.setChecked(true);
					preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 2).commit();
				} else {
					totalBufferSize = getArrayValue(R.array.total_buffer_size_values, 1);
					bufferStartPlay = getArrayValue(R.array.buffer_start_play_values, 1);
					bufferResumeDownload = getArrayValue(R.array.buffer_resume_download_values, 1);
					radioButtonNormalBuffer.setChecked(true);
					preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 1).commit();
				}

				// The three numbers are written as strings to the default shared preferences,
				// separate from the store that holds the mode.
				setAudioSettings(totalBufferSize, bufferStartPlay, bufferResumeDownload);

			}
		};

		// Listeners can be attached below only because these fields are filled here; the listener
		// above reads them only when clicked.
		radioButtonSmallBuffer = (RadioButton) findViewById(R.id.radioButton1);
		radioButtonNormalBuffer = (RadioButton) findViewById(R.id.radioButton2);
		radioButtonLargeBuffer = (RadioButton)  findViewById(R.id.radioButton3);

		radioButtonSmallBuffer.setOnClickListener(oc);
		radioButtonNormalBuffer.setOnClickListener(oc);
		radioButtonLargeBuffer.setOnClickListener(oc);

		// initialize value
		radioButtonSmallBuffer.setChecked(false);
		radioButtonNormalBuffer.setChecked(false);
		radioButtonLargeBuffer.setChecked(false);

		// Defaults to the normal preset, and any stored value other than 0 or 2 also ends up
		// selecting normal.
		int bufferSizeMode = 1;
		
		// If the stored value cannot be read as an int, the error is logged and the default of 1
		// is kept.
		try {
			bufferSizeMode = preferences.getInt(getString(R.string.pref_buffer_size_mode), 1);
		} catch (Exception e) {
			LogFactory.get().e(SettingsActivity.class, "Settings: get state error, use default", e);
		}
		
		if (bufferSizeMode == 0) {
			radioButtonSmallBuffer.setChecked(true);
		} else if (bufferSizeMode == 2) {
			radioButtonLargeBuffer.setChecked(true);
		} else {
			radioButtonNormalBuffer.setChecked(true);
		}
	}


	private void setupAutoPlay(){
		((TextView)findViewById(R.id.settings_auto_play_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		// The auto-play section is shown only when this boolean preference is true; a missing key
		// counts as false.
		boolean supportAutoPlayPodcasts = preferences.getBoolean("SUPPORT_AUTO_PLAY_PODCASTS", false);
		if (supportAutoPlayPodcasts) {
			findViewById(R.id.settings_auto_play_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.settings_auto_play_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads a string-array resource and parses one entry as an int; a non-numeric entry throws
	 * NumberFormatException and an index past the end throws ArrayIndexOutOfBoundsException.
	 */
	private int getArrayValue(int resId, int index) {
		String[] values = getResources().getStringArray(resId);
		return Integer.parseInt(values[index]);
	}

	/**
	 * Stores the three buffer values as decimal strings, so readers of these keys must parse them
	 * back to numbers; all three are written in one commit.
	 */
	private void setAudioSettings(int totalBufferSize, int bufferStartPlay, int bufferResumeDownload) {
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = defaultPreferences.edit();		
		editor.putString(getString(R.string.pref_total_buffer_size), Integer.toString(totalBufferSize));
		editor.putString(getString(R.string.pref_buffer_start_play), Integer.toString(bufferStartPlay));
		editor.putString(getString(R.string.pref_buffer_resume_download), Integer.toString(bufferResumeDownload));
		editor.commit();
	}
	// Audio END

	private void setupNielsen(){
		((TextView)findViewById(R.id.settings_nielsen_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		String nielsenOptOutUrl = nielsenHelper.getOupOutUrl();
		// Both conditions are required, so a valid helper with an empty URL still hides the
		// section.
		if (nielsenHelper.isValid() && !TextUtils.isEmpty(nielsenOptOutUrl)) {
			findViewById(R.id.settings_nielsen_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_nielsen_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNielsenOptOut();
				}
			});
		} else {
			findViewById(R.id.settings_nielsen_layout).setVisibility(View.GONE);
		}

	}
	/**
	 * Makes a whole row toggle its checkbox: a click on the layout flips the box and reports the
	 * new state to the listener. The textId argument is not read.
	 */
	private void setupCheckBoxLayout( int checkBoxViewId, int layoutId,int textId, Boolean isCheck,
									  final CheckBoxLayoutClickListenerInterface listener){
		final CheckBox checkBox = (CheckBox)findViewById(checkBoxViewId);
		if (isCheck!=null) {//Some cases, leave it unchecked
			checkBox.setChecked(isCheck);
		}
		findViewById(layoutId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is computed before setChecked, so the listener receives the value
				// now shown.
				boolean checked = !checkBox.isChecked();
				checkBox.setChecked(checked);
				listener.onCheck(checked);
			}
		});
	}

	// Notifications BEGIN
	private void setupNotifications(){
		((TextView)findViewById(R.id.settings_one_signal_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		// When OneSignal is unsupported the section is hidden and no click listener is attached.
		if (!oneSignalHelper.supportedOneSignal()){
			findViewById(R.id.settings_one_signal_layout).setVisibility(View.GONE);
		} else{
			findViewById(R.id.settings_one_signal_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_one_signal_setup_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent is given this package and passed to openActivity together with
					// the target class.
					Intent intent = new Intent();
					intent.setClass(SettingsActivity.this, OneSignalTagsSetupActivity.class);
					intent.setPackage(getPackageName());
					MirabexAppUtils.openActivity(SettingsActivity.this, OneSignalTagsSetupActivity.class, intent);
				}
			});
		}


	}
	// Notifications END

	// Traffic BEGIN

	private void setupTraffic(){
		((TextView)findViewById(R.id.settings_traffic_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		// Support is decided from the current station profile; when unsupported the section is
		// hidden and no listeners are set.
		if (!TrafficHelper.isSupportedTraffic(dataManager.getStationProfile())) {
			findViewById(R.id.settings_traffic_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.settings_traffic_layout).setVisibility(View.VISIBLE);
			final CheckBox checkBox = (CheckBox)findViewById(R.id.settings_traffic_pause_checkbox);
			// The initial state is set before the change listener is attached, so loading the
			// stored value does not write it back.
			checkBox.setChecked(TrafficHelper.isPauseLiveRadio(preferences));
			// Every change of the box, including one made by the text click below, saves the
			// pause-live-radio flag straight away.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					TrafficHelper.setPauseLiveRadio(preferences, isChecked);
				}
			});

			// Tapping the label flips the box, which fires the change listener above and so saves
			// the new value.
			findViewById(R.id.settings_traffic_pause_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
		}
	}

	// Traffic END

	// Logging BEGIN
	private interface CheckBoxLayoutClickListenerInterface {
		void onCheck(boolean checked);
	}

	/**
	 * The debug section appears when either the configure-logs testing feature or the tester
	 * service's debug flag is on.
	 */
	private void setupLogging() {
		((TextView)findViewById(R.id.settings_debug_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		boolean isConfigureLogs = testingHelper.isEnabled(TestingHelper.FEATURE_CONFIGURE_LOGS);

		boolean isDebugEnabled = TesterServiceAccessor.get().isDebugEnabled();
		if (!isConfigureLogs && !isDebugEnabled){
			findViewById(R.id.settings_debug_layout).setVisibility(View.GONE);
		} else{
			findViewById(R.id.settings_debug_layout).setVisibility(View.VISIBLE);
			// One helper instance is read for the initial checkbox state and captured by the
			// listener to change that logger later.
			final LogFactory.ConfigurationHelper logsHelper = new LogFactory.ConfigurationHelper();
			setupCheckBoxLayout(R.id.settings_debug_save_logs, R.id.settings_debug_save_logs_layout,R.id.settings_debug_save_logs_text,
					logsHelper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT),
					new CheckBoxLayoutClickListenerInterface() {
						@Override
						public void onCheck(boolean checked) {
							logsHelper.changeLoggerState(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT,checked);
						}
					});

			// Uploads logs to the station profile's app log URL while a cancelable progress dialog
			// is shown; one callback handles a result and the other a failure.
			findViewById(R.id.settings_debug_send_logs).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final ProgressDialog waitingDialog = new ProgressDialog(SettingsActivity.this);
					waitingDialog.setTitle(getString(R.string.settings_send_wait_title));
					waitingDialog.setMessage(getString(R.string.settings_send_wait_message));
					waitingDialog.setCancelable(true);
					waitingDialog.show();

					// The auto-close timer is paused so the screen cannot close during the upload;
					// both callbacks restart it after dismissing the dialog.
					autoCloseController.cancelTimer();
					mirabexHttpUtils.uploadLogs(handlerWrapper, dataManager.getStationProfile().getAppLogUrl(), "user",
							new RunnableWithParams<UploadAudioResult>() {
						@Override
						public void run() {
							// A successful result shows a message that includes the reference
							// number when it is non-empty, and a generic success message
							// otherwise; an unsuccessful result shows the failure message.
							String text = "";
							UploadAudioResult uploadResult = getParam();
							if (uploadResult.isSuccess()) {
								String refNumber = uploadResult.getRefNumber();
								if (TextUtils.isEmpty(refNumber)) {
									text = getString(R.string.settings_send_log_success_without_ref);
								} else {
									text = String.format(getString(R.string.settings_send_log_success_with_ref), refNumber);
								}
							} else {
								text = getString(R.string.settings_send_log_fail);
							}

							// The progress dialog is dismissed before the result box is shown, so
							// the two are never on screen together.
							waitingDialog.dismiss();
							DialogUtils.showMessageBox(SettingsActivity.this, text);
							autoCloseController.startTimer();
						}
					}, new Runnable() {

						// The second callback covers the failure path, which has no result object
						// and always shows the fail message.
						@Override
						public void run() {
							waitingDialog.dismiss();
							DialogUtils.showMessageBox(SettingsActivity.this, getString(R.string.settings_send_log_fail));
							autoCloseController.startTimer();
						}
					});
				}
			});

			findViewById(R.id.settings_debug_clear_logs).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The save-to-file logger is cast to ToFileLoggerNoEncrypt to reach its file
					// list; each listed file is deleted and the boolean returned by delete is
					// ignored.
					ToFileLoggerNoEncrypt log = (ToFileLoggerNoEncrypt)LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
					File[] files = log.listLogFiles();
					for (File file : files) {
						file.delete();
					}
				}
			});
		}

	}

	private void setupTesting(){
		((TextView)findViewById(R.id.settings_testing_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		boolean isDebuging = testingHelper.isDebuging();
		// The testing section needs both debug mode and the configure-tester feature; otherwise it
		// keeps its layout visibility and nothing is wired.
		if (isDebuging && testingHelper.isEnabled(TestingHelper.FEATURE_CONFIGURE_TESTER)) {
			findViewById(R.id.settings_testing_layout).setVisibility(View.VISIBLE);

			final TextView testerClassText = (TextView)findViewById(R.id.settings_debug_tester_class_text);
			// With no current tester the label shows a not-set message and gets no click listener.
			Tester tester = testingHelper.getCurrentTester();
			final Tester finTester = tester;
			if (tester != null) {
				testerClassText.setText("Tester\nname: " + tester.getName());

				testerClassText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						// The tester either supplies its own configuration view, shown in a dialog
						// it can close through the given Runnable, or a plain text editor is used.
						AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this)
								.setTitle("Edit configuration");
						final AlertDialog testerAlertDialog = b.create();
						final Tester tester = finTester;
						View configurationView = tester.createConfigurationView(SettingsActivity.this,
								new Runnable() {
									@Override
									public void run() {
										testerAlertDialog.dismiss();
									}
								});

						if (configurationView != null){
							testerAlertDialog.setView(configurationView);
							// The custom view is forced to full width and a fixed height of 500
							// pixels.
							configurationView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
									500));
							testerAlertDialog.show();

						} else{
							// The editor starts with the configuration's toString text, or stays
							// empty when the tester returns null.
							final EditText input = new EditText(SettingsActivity.this);
							Object testerConf = tester.getConfiguration();
							if (testerConf != null) {
								input.setText(testerConf.toString());
							}

							// In this branch b.show() builds and shows a new dialog from the
							// builder; testerAlertDialog created above is not shown.
							b.setView(input);

							b.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										// Any Throwable thrown while applying the text is shown in
										// an error box instead of propagating, and the dialog is
										// dismissed in both cases.
										tester.setConfiguration(input.getText().toString());
										CustomToast.showToast(SettingsActivity.this, getString(R.string.success_title));
									} catch (Throwable t) {
										DialogUtils.showMessageBox(SettingsActivity.this, getString(R.string.error_title),
												getString(R.string.settings_test_fail_to_configure, t.toString()));
									}

									dialog.dismiss();
								}
							});

							b.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});

							b.show();
						}
					}
				});
			} else {
				testerClassText.setText(R.string.settings_test_tester_not_set);
			}


		}
	}

	/**
	 * Chooses between opening OptOutActivity and showing a repeat-opt-out message, based on the
	 * stored opt_out value and which policy URLs the station profile has.
	 */
	private void setupOptOut(){
		((TextView)findViewById(R.id.settings_opt_out_item)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int optOut = preferences.getInt("opt_out", 0);
				final StationProfile sp = dataManager.getStationProfile();
				final String externalPolicySystemUrl = sp.getExternalPolicySystemUrl();
				final String internalPolicySystemUrl = sp.getInternalPolicySystemUrl();
				final String externalPolicySystemName = sp.getExternalPolicySystemName();
				// A URL counts as present only when it is non-null and non-empty.
				boolean hasExternalPolicy = externalPolicySystemUrl != null && !externalPolicySystemUrl.isEmpty();
				boolean hasInternalPolicy = internalPolicySystemUrl != null && !internalPolicySystemUrl.isEmpty();
				// Example: opt_out 1 with both URLs set fails both tests and goes to the dialog,
				// while opt_out 0, or an external URL without an internal one, opens
				// OptOutActivity.
				if ((hasExternalPolicy && !hasInternalPolicy) || (optOut != 1)) {

					Intent intent = new Intent();
					intent.setClass( SettingsActivity.this, OptOutActivity.class);
					intent.setPackage(getPackageName());
					// With both URLs the internal page is the content and the external URL and
					// name are passed alongside; with no external URL the internal one is used;
					// otherwise only the external page is used.
					if (hasInternalPolicy && hasExternalPolicy) {
						intent.putExtra("content_url", internalPolicySystemUrl);
						intent.putExtra("using_external_policy_system", false);
						intent.putExtra("external_url", externalPolicySystemUrl);
						intent.putExtra("external_name", externalPolicySystemName);
					} else if (!hasExternalPolicy) {
						intent.putExtra("content_url", internalPolicySystemUrl);
						intent.putExtra("using_external_policy_system", false);
					} else {
						intent.putExtra("content_url", externalPolicySystemUrl);
						intent.putExtra("using_external_policy_system", true);
					}
					MirabexAppUtils.openActivity(SettingsActivity.this, OptOutActivity.class, intent);
				} else {
					// Reached only when opt_out is 1 and an internal URL exists.
					final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					String msg = "";
					if(hasExternalPolicy){
						msg = getString(R.string.opt_out_external_more_info_repeat_message);

					}
					String adId = null;
					if (adIdProviderHelper != null) {
						adId = adIdProviderHelper.getAdId();
					}
					// A non-null but empty ad id selects the device-level repeat message; a null
					// id, including when no helper exists, selects the standard one.
					boolean hasDeviceOptedOut = adId != null && adId.isEmpty();

					// The external more-info text is appended only when an external policy exists.
					String outMessage = hasDeviceOptedOut? getString(R.string.device_opt_out_repeat_message):getString(R.string.opt_out_repeat_message);
					builder.setMessage(hasExternalPolicy?outMessage+" "+msg:outMessage);
					final boolean externalPolicy = hasExternalPolicy;
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK opens the external policy only when one exists; otherwise it just
							// closes the dialog.
							if (externalPolicy) {
								Intent intent = new Intent();
								intent.setClass( SettingsActivity.this, OptOutActivity.class);
								intent.setPackage(getPackageName());
								intent.putExtra("content_url", externalPolicySystemUrl);
								intent.putExtra("using_external_policy_system", true);
								MirabexAppUtils.openActivity(SettingsActivity.this, OptOutActivity.class, intent);

							}
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	/**
	 * Opens PrivacyPolicyActivity with the station's settings privacy URL, an empty MD5 extra and
	 * a flag marking that it was opened from settings.
	 */
	private void setupPrivacyPolicy(){
		((TextView)findViewById(R.id.settings_privacy_title)).setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);
		((TextView)findViewById(R.id.settings_privacy_policy_item)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StationProfile sp = dataManager.getStationProfile();
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				intent.setClass(SettingsActivity.this, PrivacyPolicyActivity.class);
				intent.putExtra("SHARED_LICENCE_MD5", "");
				intent.putExtra("SHARED_LICENCE_URL", sp.getPrivacyPolicySettingsUrl());
				intent.putExtra("fromSettings", true);
				MirabexAppUtils.openActivity(SettingsActivity.this, PrivacyPolicyActivity.class, intent);
			}
		});
	}

	/**
	 * The URL is read again at click time, so an empty value then shows an explanation dialog
	 * instead of opening NielsenSetupActivity.
	 */
	private void showNielsenOptOut() {

		String optOutPolicyUrl = nielsenHelper.getOupOutUrl();

		if (TextUtils.isEmpty(optOutPolicyUrl)) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.nielsen_no_opt_out_url))
					.setCancelable(true)
					.setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("content_url", optOutPolicyUrl);
			intent.putExtra("content_title", getString(R.string.nielsen_no_opt_out_title));
			intent.setClass(SettingsActivity.this, NielsenSetupActivity.class);
			intent.setPackage(getPackageName());
			MirabexAppUtils.openActivity(SettingsActivity.this, NielsenSetupActivity.class, intent);
		}


	}

	/**
	 * Restore, load and save hooks from BaseActivity do nothing here; settings are written as soon
	 * as each control changes.
	 */
	@Override
	protected void onRestore() {
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}


}
