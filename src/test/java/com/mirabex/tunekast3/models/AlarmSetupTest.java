/*
 * Checks that getNextAlarmTime gives the milliseconds from a given moment to the next time the
 * clock shows an hour and minute, later that day or on the next.
 */
package com.mirabex.tunekast3.models;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class AlarmSetupTest
{
	private static Calendar at(int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(2026, Calendar.MARCH, 10, hour, minute, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	@Test
	public void nextAlarmLaterTodayOrTomorrow()
	{
		long minute = 60 * 1000L;
		assertEquals(30 * minute, AlarmSetup.getNextAlarmTime(10, 30, at(10, 0)));
		assertEquals(23 * 60 * minute, AlarmSetup.getNextAlarmTime(9, 0, at(10, 0)));
		// 9:00 seen from 10:00 has passed and waits 23 hours; a time equal to now counts as passed
		// too, giving a full 24 hours.
		assertEquals(24 * 60 * minute, AlarmSetup.getNextAlarmTime(10, 0, at(10, 0)));
	}
}
