/*
 * Persisted alarm settings plus the static helpers that schedule the alarm and answer it.
 * getNextAlarmTime turns an hour and minute into a delay. startWaitPediod hands that delay to
 * AlarmManager as a broadcast to AlarmReceiver. The receiver either starts the app through its
 * splash screen, or flags the stored setup for playback and brings the running main screen
 * forward. openAlarmActivity opens the screen for an activated alarm, passing a URL extra.
 */
package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.io.Serializable;
import java.util.Calendar;

import roboguice.RoboGuice;

public class AlarmSetup implements Serializable
{
	private int alarmHour;
	private int alarmMinute;
	private int alarmVolume;
	private int preAlarmType;
	private int preStartHour;
	private int preStartMinute;
	/**
	 * Stays -1 until a delay is set.
	 */
	private int shutdownDelay = -1;
	private long shutdownSetTime;
	private boolean alarmSet;
	private boolean alarmSetExternal;
	private boolean alarmPlayed;
	private boolean needPlayRadio;
	private boolean useGPS;
	private int lastPendingIntentCode;

	/**
	 * A null now means the current time.
	 */
	public static long getNextAlarmTime(int hour, int minute, Calendar now)
	{
		Calendar from = now != null ? now : Calendar.getInstance();
		Calendar alarm = (Calendar) from.clone();
		alarm.set(Calendar.HOUR_OF_DAY, hour);
		alarm.set(Calendar.MINUTE, minute);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		// The result is milliseconds until the next hour:minute at second 0. At 07:30, an alarm
		// for 08:00 gives 1800000. An alarm for 07:00 moves a day ahead and gives 84600000, and so
		// does 07:30 itself, giving 86400000, because a time equal to now is not after it. Adding
		// a day keeps the wall-clock time, so across a daylight-saving change the delay is not
		// exactly 24 h longer.
		if (!alarm.after(from))
		{
			alarm.add(Calendar.DAY_OF_MONTH, 1);
		}
		return alarm.getTimeInMillis() - from.getTimeInMillis();
	}

	public static void startWaitPediod(Context context, int hour, int minute, long waitTimeMillis, int requestCode)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("hour", hour);
		intent.putExtra("minute", minute);
		// The request code keeps pending intents apart. For the same code, FLAG_UPDATE_CURRENT
		// replaces the earlier intent's extras, which carry the hour and minute.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A wall-clock trigger time, matching RTC_WAKEUP.
		long triggerAt = System.currentTimeMillis() + waitTimeMillis;
		// From Android 12, exact alarms need the user's permission; without it the alarm falls
		// back to an inexact set, which the system may defer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// From Android 6, the alarm is exact and still fires while the device idles; from
			// Android 4.4 it is exact.
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
		}
		else
		{
			// Before Android 4.4, set was itself exact.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
		}
	}

	public static void openAlarmActivity(Context context, String url, boolean newTask)
	{
		Intent intent = new Intent().setClassName(context, "com.mirabex.tunekast3.activities.ActivatedAlarmActivity");
		intent.putExtra("alarm_url", url);
		if (newTask)
		{
			// Required when the context is not an activity, as with the alarm receiver's context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean running = MirabexAppUtils.getRunningInstance(context);
			// Records whether this alarm had to start the app: true only when no running instance
			// was found.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean("EXTRA_START_APP_AND_PLAY_ALARM", !running).commit();
			Intent start = new Intent().setClassName(context, running ? "com.mirabex.tunekast3.activities.MainActivity"
					: "com.mirabex.tunekast3.activities.SplashActivity");
			if (running)
			{
				StorageDAO storage = RoboGuice.getBaseApplicationInjector((Application) context.getApplicationContext())
						.getInstance(StorageDAO.class);
				// With the app running, the stored setup is marked as set externally, needing the
				// radio to play and not yet played. It is written back before the main screen is
				// brought forward.
				AlarmSetup setup = storage.restoreData(AlarmSetup.class);
				setup.setAlarmSetExternal(true);
				setup.setNeedPlayRadion(true);
				setup.setAlarmPlayed(false);
				storage.backupData(AlarmSetup.class, setup);
				start.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			// A broadcast receiver's context is not an activity, so starting an activity from it
			// needs the new-task flag.
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
	}

	public int getAlarmHour()
	{
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour)
	{
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute()
	{
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute)
	{
		this.alarmMinute = alarmMinute;
	}

	public int getAlarmVolume()
	{
		return alarmVolume;
	}

	public void setAlarmVolume(int alarmVolume)
	{
		this.alarmVolume = alarmVolume;
	}

	public int getPreAlarmType()
	{
		return preAlarmType;
	}

	public void setPreAlarmType(int preAlarmType)
	{
		this.preAlarmType = preAlarmType;
	}

	public int getPreStartHour()
	{
		return preStartHour;
	}

	public void setPreStartHour(int preStartHour)
	{
		this.preStartHour = preStartHour;
	}

	public int getPreStartMinute()
	{
		return preStartMinute;
	}

	public void setPreStartMinute(int preStartMinute)
	{
		this.preStartMinute = preStartMinute;
	}

	public int getShutdownDelay()
	{
		return shutdownDelay;
	}

	public void setShutdownDelay(int shutdownDelay)
	{
		this.shutdownDelay = shutdownDelay;
	}

	public long getShutdownSetTime()
	{
		return shutdownSetTime;
	}

	public void setShutdownSetTime(long shutdownSetTime)
	{
		this.shutdownSetTime = shutdownSetTime;
	}

	public boolean isAlarmSet()
	{
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet)
	{
		this.alarmSet = alarmSet;
	}

	public boolean isAlarmSetExternal()
	{
		return alarmSetExternal;
	}

	public void setAlarmSetExternal(boolean alarmSetExternal)
	{
		this.alarmSetExternal = alarmSetExternal;
	}

	public boolean isAlarmPlayed()
	{
		return alarmPlayed;
	}

	public void setAlarmPlayed(boolean alarmPlayed)
	{
		this.alarmPlayed = alarmPlayed;
	}

	public boolean isNeedPlayRadio()
	{
		return needPlayRadio;
	}

	public void setNeedPlayRadion(boolean needPlayRadio)
	{
		this.needPlayRadio = needPlayRadio;
	}

	public boolean isUseGPS()
	{
		return useGPS;
	}

	public void setUseGPS(boolean useGPS)
	{
		this.useGPS = useGPS;
	}

	public int getLastPendingIntentCode()
	{
		return lastPendingIntentCode;
	}

	public void setLastPendingIntentCode(int lastPendingIntentCode)
	{
		this.lastPendingIntentCode = lastPendingIntentCode;
	}
}
