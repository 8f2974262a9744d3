/*
 * Checks AlarmActivity's controls against what they leave behind: the AlarmSetup read back through
 * the injected StorageDAO, and the alarms in Robolectric's shadow AlarmManager. Each test builds a
 * fresh activity, acts on it, then reads the stored setup through stored.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

	@Before
	public void bindMediaService() {
		ScreenTestHelper.bindMediaService();
	}

	/**
	 * Reads AlarmSetup through the StorageDAO from the application's RoboGuice injector, so the
	 * assertions check what storage returns rather than the activity's fields.
	 */
	private static AlarmSetup stored() {
		Application app = RuntimeEnvironment.getApplication();
		return RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class).restoreData(AlarmSetup.class);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void setsTheAlarmAndSchedulesTheAppStart() {
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		TimePicker picker = (TimePicker) activity.findViewById(R.id.alarm_time_picker);
		picker.setHour(6);
		picker.setMinute(45);
		activity.findViewById(R.id.alarm_set_button).performClick();

		AlarmSetup setup = stored();
		assertTrue(setup.isAlarmSet());
		assertEquals(6, setup.getAlarmHour());
		assertEquals(45, setup.getPreStartMinute());
		// The alarm must be a wake-up alarm on wall-clock time, and its PendingIntent must target
		// AlarmSetup.AlarmReceiver with the hour as an extra; -1 is the default returned if that
		// extra is missing.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmSetup.AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(6, fired.getIntExtra("hour", -1));
	}

	@Test
	public void turningTheAlarmOffCancelsIt() {
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// The alarm is set first so that off has something to cancel; afterwards no alarm may
		// remain scheduled.
		activity.findViewById(R.id.alarm_set_button).performClick();
		activity.findViewById(R.id.alarm_off_button).performClick();

		assertFalse(stored().isAlarmSet());
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void sleepTimerKeepsItsDelay() {
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		((RadioGroup) activity.findViewById(R.id.alarm_sleep_group)).check(R.id.alarm_sleep_30);
		// RadioGroup.check fires the group's change listener without a click. The 30-minute choice
		// is stored in milliseconds, 30 * 60 * 1000 = 1,800,000, and off is stored as -1.
		assertEquals(30 * 60 * 1000, stored().getShutdownDelay());
		((RadioGroup) activity.findViewById(R.id.alarm_sleep_group)).check(R.id.alarm_sleep_off);
		assertEquals(-1, stored().getShutdownDelay());
	}
}
