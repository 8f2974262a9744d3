/*
 * Holds seven Day slots, each a list of ScheduleItem entries, plus a page name.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Schedule implements Serializable
{
	/**
	 * Starts with seven distinct Day objects, each with its own empty list, so slots can be read
	 * before any setter runs; setScheduleByDaysList replaces the array as given, with no length or
	 * null check.
	 */
	private Day[] scheduleByDaysList = new Day[] {new Day(), new Day(), new Day(), new Day(), new Day(), new Day(), new Day()};

	private String pageName;

	public Day[] getScheduleByDaysList()
	{
		return scheduleByDaysList;
	}

	public void setScheduleByDaysList(Day[] scheduleByDaysList)
	{
		this.scheduleByDaysList = scheduleByDaysList;
	}

	public static class Day implements Serializable
	{
		private List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();

		public List<ScheduleItem> getScheduleItems()
		{
			return scheduleItems;
		}

		public void setScheduleItems(List<ScheduleItem> scheduleItems)
		{
			this.scheduleItems = scheduleItems;
		}
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}
}
