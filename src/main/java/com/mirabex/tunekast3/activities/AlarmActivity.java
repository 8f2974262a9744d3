/*
 * Restores AlarmSetup from storage or creates one with defaults, shows it in the controls, and
 * saves it again on every change. Setting the alarm cancels the pending intent held under the
 * current request code, then schedules a new one under the next code. The sleep timer is a static
 * Timer that outlives this screen; its task stops audio on the main thread and marks the timer off
 * in storage.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Sets the wake-up alarm (time, volume, sound, weather report) and the sleep timer, both kept in AlarmSetup. The alarm is
 * scheduled with the system's alarm service through AlarmSetup.startWaitPediod, which starts the app for the alarm.
 */
public class AlarmActivity extends BaseActivity {
	/**
	 * Converts the sleep minutes into the milliseconds stored as the shutdown delay and used for
	 * the timer.
	 */
	public static final int MINUTE_MILLIS = 60 * 1000;
	public static final int DEFAULT_ALARM_VOLUME = 70;

	/**
	 * Static, so a later instance of this screen cancels the timer an earlier one started; guarded
	 * by the class lock.
	 */
	private static Timer sleepTimer;

	@InjectView(R.id.alarm_back_button)
	private ImageView backButton;
	@InjectView(R.id.alarm_time_picker)
	private TimePicker timePicker;
	@InjectView(R.id.alarm_volume_seekbar)
	private SeekBar volumeSeekBar;
	@InjectView(R.id.alarm_custom_sound_checkbox)
	private CheckBox customSoundCheckBox;
	@InjectView(R.id.alarm_weather_checkbox)
	private CheckBox weatherCheckBox;
	@InjectView(R.id.alarm_status_text)
	private TextView statusText;
	@InjectView(R.id.alarm_set_button)
	private View setButton;
	@InjectView(R.id.alarm_off_button)
	private View offButton;
	@InjectView(R.id.alarm_sleep_group)
	private RadioGroup sleepGroup;

	private AlarmSetup alarmSetup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		// With nothing stored, the alarm defaults to the current time and volume 70.
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
		if (alarmSetup == null) {
			alarmSetup = new AlarmSetup();
			alarmSetup.setAlarmVolume(DEFAULT_ALARM_VOLUME);
			Calendar now = Calendar.getInstance();
			alarmSetup.setAlarmHour(now.get(Calendar.HOUR_OF_DAY));
			alarmSetup.setAlarmMinute(now.get(Calendar.MINUTE));
		}
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		timePicker.setHour(alarmSetup.getAlarmHour());
		timePicker.setMinute(alarmSetup.getAlarmMinute());
		volumeSeekBar.setProgress(alarmSetup.getAlarmVolume());
		// Pre-alarm type 1 is shown as the checked custom-sound box; setAlarm writes it back as 1
		// or 0.
		customSoundCheckBox.setChecked(alarmSetup.getPreAlarmType() == 1);
		weatherCheckBox.setChecked(alarmSetup.isUseGPS());
		// The stored delay is in milliseconds; sleepButtonFor maps it back to a radio button.
		sleepGroup.check(sleepButtonFor(alarmSetup.getShutdownDelay()));
		showStatus();

		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAlarm(timePicker.getHour(), timePicker.getMinute());
			}
		});
		offButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnAlarmOff();
			}
		});
		sleepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setSleepTimer(sleepMinutesFor(checkedId));
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	void setAlarm(int hour, int minute) {
		// The old alarm is cancelled with the current code before the code is incremented, so with
		// code 4 the intent under 4 is cancelled and the new alarm uses 5.
		cancelScheduledAlarm(this, alarmSetup.getLastPendingIntentCode());
		alarmSetup.setAlarmHour(hour);
		alarmSetup.setAlarmMinute(minute);
		// The pre-start time is set to the alarm time itself.
		alarmSetup.setPreStartHour(hour);
		alarmSetup.setPreStartMinute(minute);
		alarmSetup.setAlarmVolume(volumeSeekBar.getProgress());
		alarmSetup.setPreAlarmType(customSoundCheckBox.isChecked() ? 1 : 0);
		alarmSetup.setUseGPS(weatherCheckBox.isChecked());
		alarmSetup.setAlarmSet(true);
		alarmSetup.setAlarmSetExternal(false);
		alarmSetup.setAlarmPlayed(false);
		alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
		// Saved before scheduling, so the stored request code matches the intent about to be
		// created.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		long waitTimeMillis = AlarmSetup.getNextAlarmTime(hour, minute, null);
		AlarmSetup.startWaitPediod(this, hour, minute, waitTimeMillis, alarmSetup.getLastPendingIntentCode());
		LogFactory.get().i(AlarmActivity.class, "alarm set at " + hour + ":" + minute + ", in " + waitTimeMillis / 1000 + "s");
		showStatus();
	}

	void turnAlarmOff() {
		cancelScheduledAlarm(this, alarmSetup.getLastPendingIntentCode());
		alarmSetup.setAlarmSet(false);
		alarmSetup.setAlarmSetExternal(false);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		LogFactory.get().i(AlarmActivity.class, "alarm off");
		showStatus();
	}

	/**
	 * FLAG_NO_CREATE returns null when no intent with this request code and receiver exists, so
	 * nothing is cancelled then; otherwise the alarm and the PendingIntent are both cancelled.
	 */
	private static void cancelScheduledAlarm(Context context, int requestCode) {
		Intent intent = new Intent(context, AlarmSetup.AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pendingIntent != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	/**
	 * Stops the audio after the given minutes (none: the sleep timer is off).
	 */
	void setSleepTimer(int minutes) {
		// Class lock, because the timer field is static and shared by all instances.
		synchronized (AlarmActivity.class) {
			if (sleepTimer != null) {
				sleepTimer.cancel();
				sleepTimer = null;
			}
			// Stored in milliseconds, -1 when off; 30 minutes gives 1800000.
			alarmSetup.setShutdownDelay(minutes > 0 ? minutes * MINUTE_MILLIS : -1);
			alarmSetup.setShutdownSetTime(System.currentTimeMillis());
			storageDAO.backupData(AlarmSetup.class, alarmSetup);
			if (minutes > 0) {
				sleepTimer = new Timer("SleepTimer");
				// Cast to long so the delay is computed in long arithmetic.
				sleepTimer.schedule(new SleepTask(audioServiceController, storageDAO), (long) minutes * MINUTE_MILLIS);
			}
		}
		LogFactory.get().i(AlarmActivity.class, "sleep timer: " + minutes + " min");
		showStatus();
	}

	/**
	 * Static and holding only the controller and storage, so it runs without a reference to the
	 * screen that scheduled it.
	 */
	private static class SleepTask extends TimerTask {
		private final AudioServiceController audio;
		private final StorageDAO storage;

		SleepTask(AudioServiceController audio, StorageDAO storage) {
			this.audio = audio;
			this.storage = storage;
		}

		@Override
		public void run() {
			// Timer tasks run on the timer's own thread; the work is posted to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					LogFactory.get().i(AlarmActivity.class, "sleep timer elapsed, stop audio");
					audio.stopAnyAudio();
					// Reloads the setup from storage instead of using a screen's copy, then marks
					// the timer off.
					AlarmSetup setup = storage.restoreData(AlarmSetup.class);
					if (setup != null) {
						setup.setShutdownDelay(-1);
						storage.backupData(AlarmSetup.class, setup);
					}
				}
			});
		}
	}

	private void showStatus() {
		if (alarmSetup.isAlarmSet()) {
			statusText.setText(getString(R.string.alarm_status_set, alarmSetup.getAlarmHour(), alarmSetup.getAlarmMinute()));
		} else {
			statusText.setText(R.string.alarm_status_off);
		}
	}

	private static int sleepButtonFor(int shutdownDelay) {
		// Integer division: 1800000 gives 30 and the 30-minute button; -1 gives 0, and any value
		// without a button selects off.
		switch (shutdownDelay / MINUTE_MILLIS) {
			case 15:
				return R.id.alarm_sleep_15;
			case 30:
				return R.id.alarm_sleep_30;
			case 60:
				return R.id.alarm_sleep_60;
			case 90:
				return R.id.alarm_sleep_90;
			default:
				return R.id.alarm_sleep_off;
		}
	}

	/**
	 * Any other id, including the off button, gives 0, which turns the timer off.
	 */
	private static int sleepMinutesFor(int buttonId) {
		if (buttonId == R.id.alarm_sleep_15) {
			return 15;
		} else if (buttonId == R.id.alarm_sleep_30) {
			return 30;
		} else if (buttonId == R.id.alarm_sleep_60) {
			return 60;
		} else if (buttonId == R.id.alarm_sleep_90) {
			return 90;
		}
		return 0;
	}
}
