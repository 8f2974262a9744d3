/*
 * Keeps companion banners in step with on-air ads. pollAdSync fetches the ad-sync JSON through
 * MirabexHttpUtils and compares its "ad_sync" value with the last one; a change notifies every
 * registered AdMetadataReceiver. Polls come from two sources: a metadata broadcast with new text,
 * and a timer that runs while at least one receiver is started. A second broadcast receiver
 * notifies at once for metadata containing "commercial". The URL, poll period and enabled flag are
 * read from default SharedPreferences through Prefs. Nothing is read or sent unless sync is
 * enabled with a non-empty URL.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.SimpleDataCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps companion banners in step with the ads on air. When ad sync is on (station profile: URL, poll period, enabled),
 * each change of the stream metadata and each poll period reads the ad-sync document ({"ad_sync": "..."}); a new value,
 * or a commercial break in the metadata, is passed to the screens' {@link AdMetadataReceiver}s.
 */
@Singleton
public class AdSyncController
{
	public static final String FIELD_AD_SYNC = "ad_sync";
	/**
	 * Matched case-insensitively anywhere in the metadata.
	 */
	private static final String COMMERCIAL_MARK = "commercial";

	@Inject
	android.app.Application context;

	@Inject
	BroadcastManager broadcastManager;

	@Inject
	MirabexHttpUtils mirabexHttpUtils;

	private final AdLoggerHelper logger = new AdLoggerHelper(AdSyncController.class);
	private final List<AdMetadataReceiver> receivers = new ArrayList<AdMetadataReceiver>();
	private HandlerWrapper handlerWrapper;
	private Prefs prefs;
	/**
	 * Starts as "", so the first non-empty value read counts as a change, while an empty value
	 * does not.
	 */
	private volatile String adSync = "";
	/**
	 * Last metadata that triggered a poll, so a repeated broadcast of the same text does not poll
	 * again.
	 */
	private String lastMetadata;
	private Timer pollTimer;

	public synchronized Prefs prefs()
	{
		if (prefs == null)
		{
			prefs = new Prefs(PreferenceManager.getDefaultSharedPreferences(context));
		}
		return prefs;
	}

	private synchronized HandlerWrapper handler()
	{
		if (handlerWrapper == null)
		{
			// The handler is bound to the main looper and is passed to the HTTP call in
			// pollAdSync.
			handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()));
		}
		return handlerWrapper;
	}

	public String getAdSync()
	{
		return adSync;
	}

	public void setAdSync(String adSync)
	{
		this.adSync = adSync == null ? "" : adSync;
	}

	private boolean isEnabled()
	{
		// Needs both the enabled flag and a non-empty URL.
		return prefs().adSyncEnabled().get() && prefs().adSyncUrl().get().length() > 0;
	}

	/**
	 * A change of the stream metadata makes the ad-sync document be read again.
	 */
	public void registerMetadataReceiverForActivity(BroadcastManager.BroadcastGroupAdapter group)
	{
		broadcastManager.getAndRegister(group, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String metadata = intent.getStringExtra(MediaPlayerService.EXTRA_METADATA);
				// Repeated broadcasts of the same title are skipped; only changed metadata polls.
				if (metadata != null && !metadata.equals(lastMetadata))
				{
					lastMetadata = metadata;
					pollAdSync();
				}
			}
		}, MediaPlayerService.METADATA_RECEIVED);
	}

	/**
	 * Metadata marking a commercial break is passed on at once.
	 */
	public void registerCommercialMetadataReceiverForActivity(BroadcastManager.BroadcastGroupAdapter group)
	{
		broadcastManager.getAndRegister(group, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String metadata = intent.getStringExtra(MediaPlayerService.EXTRA_METADATA);
				// Lowercasing lets "Commercial Break" or "COMMERCIAL" match.
				if (isEnabled() && metadata != null && metadata.toLowerCase().contains(COMMERCIAL_MARK))
				{
					logger.i("AdSync: commercial metadata: " + metadata);
					notifyReceivers();
				}
			}
		}, MediaPlayerService.METADATA_RECEIVED);
	}

	public void startMetadataReceiver(BroadcastManager.BroadcastGroupAdapter group, AdMetadataReceiver receiver, String name)
	{
		synchronized (receivers)
		{
			// The same receiver is kept once however often it is started.
			if (!receivers.contains(receiver))
			{
				receivers.add(receiver);
			}
		}
		logger.i("AdSync: receiver started for " + name + ", enabled=" + isEnabled());
		// Returns at once when the timer already runs, so only the first start creates it.
		startPollTimer();
	}

	public void stopMetadataReceier(AdMetadataReceiver receiver)
	{
		boolean empty;
		synchronized (receivers)
		{
			receivers.remove(receiver);
			empty = receivers.isEmpty();
		}
		if (empty)
		{
			// The timer stops when the last receiver leaves; a later start creates a new one.
			stopPollTimer();
		}
	}

	private synchronized void startPollTimer()
	{
		// The stored period is in seconds, e.g. 30 gives 30000 ms, used both as first delay and as
		// repeat period.
		long poll = prefs().adSyncPool().get() * 1000L;
		// When sync is disabled or the period is zero at start, no timer runs until the next
		// startMetadataReceiver.
		if (pollTimer != null || !isEnabled() || poll <= 0)
		{
			return;
		}
		// The timer has its own thread, so its pollAdSync calls run off the main thread.
		pollTimer = new Timer("AdSyncPollTimer");
		pollTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				pollAdSync();
			}
		}, poll, poll);
	}

	private synchronized void stopPollTimer()
	{
		if (pollTimer != null)
		{
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	void pollAdSync()
	{
		if (!isEnabled())
		{
			return;
		}
		final String url = prefs().adSyncUrl().get();
		mirabexHttpUtils.getJSONData(url, handler(), new SimpleDataCallback<JSONObject>()
		{
			@Override
			public void run()
			{
				// SimpleDataCallback passes null on error or timeout, so a failed read changes
				// nothing.
				JSONObject data = getParam();
				if (data == null)
				{
					logger.e("AdSync: fail to read " + url);
					return;
				}
				// A missing field reads as "", the same as the initial value.
				String value = data.optString(FIELD_AD_SYNC, "");
				if (!value.equals(adSync))
				{
					setAdSync(value);
					logger.i("AdSync: new value " + value);
					notifyReceivers();
				}
			}
		});
	}

	private void notifyReceivers()
	{
		List<AdMetadataReceiver> copy;
		synchronized (receivers)
		{
			// Receivers are called on a snapshot, outside the lock.
			copy = new ArrayList<AdMetadataReceiver>(receivers);
		}
		for (AdMetadataReceiver receiver : copy)
		{
			receiver.onAdMetadata();
		}
	}

	/**
	 * Each accessor builds a new preference wrapper over the shared preferences, so values are
	 * read when get is called.
	 */
	public static class Prefs
	{
		private final SharedPreferences preferences;

		Prefs(SharedPreferences preferences)
		{
			this.preferences = preferences;
		}

		public InterstitialController.Pref<String> adSyncUrl()
		{
			return new InterstitialController.Pref<String>(preferences, "SHARED_AD_SYNC_URL", "");
		}

		/** Seconds between reads of the ad-sync document. */
		public InterstitialController.Pref<Long> adSyncPool()
		{
			// Defaults to 0, which keeps the poll timer from starting.
			return new InterstitialController.Pref<Long>(preferences, "SHARED_AD_SYNC_POLL", 0L);
		}

		public InterstitialController.Flag adSyncEnabled()
		{
			return new InterstitialController.Flag(preferences, "SHARED_AD_SYNC_ENABLED");
		}
	}
}
