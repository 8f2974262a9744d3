/*
 * Static hit queue guarded by the class lock. initialize decides from the tracking ids and
 * settings whether hits are kept and whether a timer flushes them. hit queues each hit, and
 * dispatch logs the queue once per tracking id and then empties it. GA_TRACKING_IDS must be filled
 * before initialize runs, because an empty set leaves every hit dropped until initialize is called
 * again. The ping timer is separate from initialize and sends ordinary events through the same
 * queue.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Google Analytics hits of the app: screen names and events, to every tracking id of the settings, sent at once or
 * in batches every update period; while an episode plays a listening ping goes out each minute. The Google Analytics
 * service is not available here: a sent batch is logged.
 */
public class GoogleAnalytics
{
	public static final Set<String> GA_TRACKING_IDS = new LinkedHashSet<String>();
	public static final String PING_EVENT = "listeningPing_android";
	static final long PING_PERIOD = 60 * 1000L;
	private static final int DEFAULT_UPDATE_PERIOD = 1800;

	private static final List<String> pendingHits = new ArrayList<String>();
	private static boolean initialized;
	private static boolean sendImmediately;
	private static Timer dispatchTimer;
	private static Timer pingTimer;

	public static synchronized void initialize(android.app.Application application, Boolean sendHitsImmediately,
			Integer updatePeriod)
	{
		// Evaluated only here, so ids added later do not switch hit collection on, although
		// dispatch still logs for them.
		initialized = !GA_TRACKING_IDS.isEmpty();
		sendImmediately = sendHitsImmediately != null && sendHitsImmediately;
		// A repeated initialize cancels the earlier flush timer, so only one timer flushes at a
		// time.
		if (dispatchTimer != null)
		{
			dispatchTimer.cancel();
			dispatchTimer = null;
		}
		// Converts seconds to milliseconds, with the 1000L keeping the product in long. A null,
		// zero or negative period falls back to 1800 s: 60 gives 60000 ms, and 0 gives 1800000 ms.
		long period = (updatePeriod != null && updatePeriod > 0 ? updatePeriod : DEFAULT_UPDATE_PERIOD) * 1000L;
		// No flush timer is needed when hit dispatches at once, or when nothing is collected.
		if (initialized && !sendImmediately)
		{
			dispatchTimer = new Timer("GADispatchTimer");
			// The first flush comes one period after set-up, then one each period. It runs on the
			// timer's own thread, which is why dispatch takes the class lock.
			dispatchTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					dispatch();
				}
			}, period, period);
		}
		LogFactory.get().i(GoogleAnalytics.class, "GA trackers " + GA_TRACKING_IDS + ", immediately=" + sendImmediately
				+ ", period=" + period / 1000 + "s");
	}

	public static void sendEvent(Context context, String event)
	{
		hit("event category=app action=" + event);
	}

	public static void sendScreenName(Context context, String screenName)
	{
		// A null or empty screen name produces no hit.
		if (screenName != null && screenName.length() > 0)
		{
			hit("screen " + screenName);
		}
	}

	private static synchronized void hit(String hit)
	{
		// Before initialize, or with no tracking ids, hits are discarded rather than queued.
		if (!initialized)
		{
			return;
		}
		pendingHits.add(hit);
		if (sendImmediately)
		{
			dispatch();
		}
	}

	static synchronized void dispatch()
	{
		// Timer ticks with an empty queue log nothing.
		if (pendingHits.isEmpty())
		{
			return;
		}
		for (String trackingId : GA_TRACKING_IDS)
		{
			LogFactory.get().i(GoogleAnalytics.class, "GA " + trackingId + " would send: " + pendingHits);
		}
		// The queue is cleared only after every tracking id has been logged, so each pending hit
		// appears once per tracker.
		pendingHits.clear();
	}

	public static synchronized void startPingTimer(final Context context)
	{
		// Cancels any running ping timer so that repeated starts keep a single ping chain.
		cancelPingTimer();
		pingTimer = new Timer("GAPingTimer");
		// The first ping comes one minute after the start, not at once. Pings pass through hit, so
		// they are dropped while GA is not initialized.
		pingTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				sendEvent(context, PING_EVENT);
			}
		}, PING_PERIOD, PING_PERIOD);
	}

	public static synchronized void cancelPingTimer()
	{
		if (pingTimer != null)
		{
			pingTimer.cancel();
			pingTimer = null;
		}
	}
}
