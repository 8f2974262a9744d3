package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The app's analytics sessions and named events (menu items, cells): events go to Google Analytics and are counted in
 * the session, which is reported when it ends.
 */
@Singleton
public class AnalyticsHelper
{
	@Inject
	android.app.Application context;

	private long sessionStart;
	private int sessionEvents;

	public synchronized void event(String name)
	{
		if (name == null || name.length() == 0)
		{
			return;
		}
		startIfNeeded();
		sessionEvents++;
		GoogleAnalytics.sendEvent(context, name);
	}

	private void startIfNeeded()
	{
		if (sessionStart == 0)
		{
			sessionStart = System.currentTimeMillis();
			sessionEvents = 0;
			LogFactory.get().i(AnalyticsHelper.class, "analytics session started");
		}
	}

	public synchronized void endSession(Context context)
	{
		if (sessionStart == 0)
		{
			return;
		}
		LogFactory.get().i(AnalyticsHelper.class, "analytics session ended: " + (System.currentTimeMillis() - sessionStart) / 1000
				+ "s, " + sessionEvents + " events");
		sessionStart = 0;
		sessionEvents = 0;
	}

	/**
	 * Ends the current session (a new station was loaded) and starts a new one.
	 */
	public synchronized void resetSession(Context context)
	{
		endSession(context);
		startIfNeeded();
	}
}
