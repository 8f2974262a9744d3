/*
 * Drives the main screen's timer banner. Each run starts a fresh refresh chain that calls show
 * once a second for as long as a countdown is visible. show prefers the sleep timer while time
 * remains, then the next alarm, and otherwise hides the banner, which also ends the chain.
 */
package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

/**
 * Refreshes the main screen's timer banner every second: the time left before the sleep timer turns the radio off,
 * or the time left before the alarm. The banner hides when neither is set.
 */
public class TimerViewSetup implements Runnable
{
	static final long REFRESH_MS = 1000;

	private final MainActivity activity;
	/**
	 * Incremented by each run; a chain whose number is no longer current stops, so calling run
	 * again never leaves two chains ticking.
	 */
	private int generation;

	public TimerViewSetup(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		final int current = ++generation;
		tick(current);
	}

	private void tick(final int current)
	{
		if (current != generation || activity.isFinishing())
		{
			return;
		}
		if (show(activity.getAlarmSetup(), Calendar.getInstance()))
		{
			activity.getHandlerWrapper().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					tick(current);
				}
			}, REFRESH_MS);
		}
	}

	/**
	 * @return whether a timer is shown (and needs refreshing)
	 */
	boolean show(AlarmSetup alarmSetup, Calendar now)
	{
		// A delay of -1 means no sleep timer is set.
		if (alarmSetup != null && alarmSetup.getShutdownDelay() != -1)
		{
			// Time left is set time plus delay minus now: a timer set at 0 with a delay of 90000
			// ms leaves 59500 ms at 30500 ms, shown as 0 min 59 s.
			long left = alarmSetup.getShutdownSetTime() + alarmSetup.getShutdownDelay() - now.getTimeInMillis();
			if (left > 0)
			{
				int seconds = (int) (left / 1000);
				setTexts(activity.getString(R.string.main_timer_shutdown_label),
						activity.getString(R.string.main_timer_shutdown_timer, seconds / 60, seconds % 60),
						activity.getString(R.string.main_timer_shutdown_hint));
				return true;
			}
		}
		if (alarmSetup != null && (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()))
		{
			long wait = AlarmSetup.getNextAlarmTime(alarmSetup.getPreStartHour(), alarmSetup.getPreStartMinute(), now);
			// Rounds up to whole minutes and is never negative: 61000 ms shows as 2 minutes, and 0
			// shows as 0.
			int minutes = (int) Math.max(0, (wait + 59999) / 60000);
			setTexts(activity.getString(R.string.main_timer_alarm_label),
					activity.getString(R.string.main_timer_alarm_timer, minutes / 60, minutes % 60),
					activity.getString(R.string.main_timer_alarm_hint));
			return true;
		}
		activity.timerLayout.setVisibility(View.GONE);
		return false;
	}

	private void setTexts(String label, String timer, String hint)
	{
		activity.timerLayout.setVisibility(View.VISIBLE);
		activity.timerTextLabel.setText(label);
		activity.timerTextTimer.setText(timer);
		activity.timerTextHit.setText(hint);
	}
}
