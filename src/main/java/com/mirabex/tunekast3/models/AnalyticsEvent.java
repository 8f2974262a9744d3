/*
 * Wraps an optional analytics event name; the event counts as supported only when that name is
 * neither null nor empty.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;

public class AnalyticsEvent implements Serializable
{
	private String analyticsEventName;

	public AnalyticsEvent()
	{
	}

	public AnalyticsEvent(String analyticsEventName)
	{
		this.analyticsEventName = analyticsEventName;
	}

	public boolean supported()
	{
		return !TextUtils.isEmpty(analyticsEventName);
	}

	public String getAnalyticsEventName()
	{
		return analyticsEventName;
	}
}
