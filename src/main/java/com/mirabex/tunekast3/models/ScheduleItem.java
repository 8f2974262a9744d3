/*
 * Holds one schedule entry: start time, end time and show name, all strings.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class ScheduleItem implements Serializable
{
	/**
	 * Times are plain strings: nothing parses them or checks that start comes before end.
	 */
	private String startTime;
	private String endTime;
	private String showName;

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public String getShowName()
	{
		return showName;
	}

	public void setShowName(String showName)
	{
		this.showName = showName;
	}
}
