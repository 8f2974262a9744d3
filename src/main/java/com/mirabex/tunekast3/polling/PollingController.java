/*
 * Polling loop on the main thread. On each step a tick checks whether the adapter's period has
 * passed since the last load. If so, it loads from the adapter's URL, and for a changed model it
 * loads additional content, updates the UI and then schedules the next tick. The loading flag
 * allows at most one load at a time, and a refresh during a load is remembered and runs right
 * after it. finish bumps a generation counter, so callbacks from earlier loads are ignored. start
 * finishes any previous run first, and a metadata-driven adapter also gets a receiver whose new
 * stream metadata triggers a refresh.
 */
package com.mirabex.tunekast3.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

public class PollingController<T>
{
	public static final int DEFAULT_STEP = 1000;

	@Inject
	private BroadcastManager broadcastManager;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private T model;
	private ModelAdapter<T> modelAdapter;
	private UIAdapter<T> uiAdapter;
	private BroadcastManager.BroadcastGroupAdapter groupAdapter;
	private BroadcastReceiver metadataReceiver;
	private String logName = "Polling";

	/**
	 * How often a tick re-checks. The polling period itself comes from the adapter.
	 */
	private int step = DEFAULT_STEP;
	/**
	 * Zero makes the next tick load regardless of the period.
	 */
	private long lastLoadTime;
	private boolean started = false;
	private boolean loading = false;
	private boolean refreshRequested = false;
	/**
	 * False until this run takes its first model, so the first non-null result is shown even when
	 * isUpdated would say it is unchanged.
	 */
	private boolean delivered = false;
	/**
	 * Compared with the value captured at load time to recognise stale callbacks.
	 */
	private int generation = 0;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			onTick();
		}
	};

	public void setLogName(String logName)
	{
		this.logName = logName;
	}

	public T getModel()
	{
		return model;
	}

	public void setModel(T model)
	{
		this.model = model;
	}

	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean immediate,
					  BroadcastManager.BroadcastGroupAdapter groupAdapter)
	{
		start(modelAdapter, uiAdapter, immediate, DEFAULT_STEP, groupAdapter);
	}

	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean immediate, int step,
					  BroadcastManager.BroadcastGroupAdapter groupAdapter)
	{
		// Ends the previous run so that its loads still in flight become stale.
		finish();
		synchronized (this)
		{
			this.modelAdapter = modelAdapter;
			this.uiAdapter = uiAdapter;
			this.groupAdapter = groupAdapter;
			this.step = step > 0 ? step : DEFAULT_STEP;
			this.started = true;
			this.refreshRequested = false;
			this.delivered = false;
			// A non-immediate start waits a full period before the first load. With a 30000 ms
			// period and a 1000 ms step, the first load comes about 30 s after start.
			this.lastLoadTime = immediate ? 0 : SystemClock.uptimeMillis();
		}
		LogFactory.get().i(PollingController.class, logName + ": start, immediate=" + immediate + ", step=" + this.step);
		if (modelAdapter instanceof MetadataDrivenModelAdapter)
		{
			registerMetadataReceiver((MetadataDrivenModelAdapter<T>) modelAdapter);
		}
		if (immediate)
		{
			handler.post(tick);
		}
		else
		{
			handler.postDelayed(tick, this.step);
		}
	}

	public void refresh()
	{
		synchronized (this)
		{
			if (!started)
			{
				return;
			}
			// The refresh is deferred: loadFinished sees the flag and ticks at once instead of
			// waiting for the period.
			if (loading)
			{
				refreshRequested = true;
				return;
			}
			lastLoadTime = 0;
		}
		// Removes the scheduled tick so that only one tick chain runs.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void finish()
	{
		synchronized (this)
		{
			if (!started)
			{
				return;
			}
			started = false;
			// Clearing loading lets a new start load without waiting for the old request.
			loading = false;
			// Even after a new start, callbacks from loads begun before this point fail isCurrent.
			generation++;
		}
		handler.removeCallbacks(tick);
		unregisterMetadataReceiver();
		LogFactory.get().i(PollingController.class, logName + ": finish");
	}

	public boolean isStarted()
	{
		return started;
	}

	private void onTick()
	{
		final int loadGeneration;
		final String url;
		synchronized (this)
		{
			if (!started || loading)
			{
				return;
			}
			long period = modelAdapter.getPollingTime(model);
			long now = SystemClock.uptimeMillis();
			// The tick waits while the period has not passed, and always when the period is zero
			// or negative, unless lastLoadTime is 0. For example, a period of 30000, a last load
			// at 100000 and now at 120000 give 20000 < 30000, so it re-checks after one step.
			if (lastLoadTime != 0 && (period <= 0 || now - lastLoadTime < period))
			{
				handler.postDelayed(tick, step);
				return;
			}
			url = modelAdapter.getPollingUrl(model);
			if (TextUtils.isEmpty(url))
			{
				LogFactory.get().w(PollingController.class, logName + ": no polling url");
				// A missing URL counts as a load, so the next try waits a full period.
				lastLoadTime = now;
				handler.postDelayed(tick, step);
				return;
			}
			loading = true;
			// Captured under the lock together with loading, so the callbacks can tell whether
			// this run is still current.
			loadGeneration = generation;
		}
		LogFactory.get().i(PollingController.class, logName + ": load " + url);
		// The load runs outside the lock. Its callbacks may arrive on any thread, so each one
		// posts back to the main handler.
		modelAdapter.load(url, 0, new DataCallback<T>()
		{
			@Override
			public void onReady(final T data)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						onLoaded(loadGeneration, data);
					}
				});
			}

			@Override
			public void onError(Exception ex)
			{
				LogFactory.get().w(PollingController.class, logName + ": load failed, " + ex);
				onFailed(loadGeneration);
			}

			@Override
			public void onTimeout(SocketTimeoutException ex)
			{
				LogFactory.get().w(PollingController.class, logName + ": load timeout");
				onFailed(loadGeneration);
			}
		});
	}

	private void onFailed(final int loadGeneration)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A failure from a stale load must not clear the loading flag of the current run.
				if (isCurrent(loadGeneration))
				{
					loadFinished();
				}
			}
		});
	}

	private void onLoaded(final int loadGeneration, final T data)
	{
		if (!isCurrent(loadGeneration))
		{
			return;
		}
		// Null data, or unchanged data after the first delivery, ends the load without a UI
		// update.
		if (data == null || (delivered && !modelAdapter.isUpdated(model, data)))
		{
			loadFinished();
			return;
		}
		// The model is set before the additional content loads, so getModel and the next
		// getPollingTime already see it.
		model = data;
		delivered = true;
		modelAdapter.loadAdditionalContent(data, 0, new Runnable()
		{
			@Override
			public void run()
			{
				if (!isCurrent(loadGeneration))
				{
					return;
				}
				LogFactory.get().i(PollingController.class, logName + ": model updated");
				uiAdapter.updateUI(data, new Runnable()
				{
					@Override
					public void run()
					{
						// updateUI's done callback is posted to the main thread, so updateUI may
						// call it from any thread.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (isCurrent(loadGeneration))
								{
									loadFinished();
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Synchronized because generation and started are written under the same lock.
	 */
	private synchronized boolean isCurrent(int loadGeneration)
	{
		return started && loadGeneration == generation;
	}

	private void loadFinished()
	{
		boolean again;
		synchronized (this)
		{
			loading = false;
			again = refreshRequested;
			refreshRequested = false;
			// After a deferred refresh, zero makes the next tick load at once. Otherwise the
			// period restarts now.
			lastLoadTime = again ? 0 : SystemClock.uptimeMillis();
		}
		// While loading, a tick returns without rescheduling itself, so this line restarts the
		// chain. The removal first prevents a second chain.
		handler.removeCallbacks(tick);
		if (again)
		{
			handler.post(tick);
		}
		else
		{
			handler.postDelayed(tick, step);
		}
	}

	private void registerMetadataReceiver(final MetadataDrivenModelAdapter<T> adapter)
	{
		// Without a broadcast manager or group adapter no receiver is registered, and metadata
		// changes trigger no refresh.
		if (broadcastManager == null || groupAdapter == null)
		{
			return;
		}
		metadataReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String metadata = MetadataChangedReceiver.readMetadata(intent);
				// Null metadata is ignored, and so is a repeat of the value already stored.
				if (metadata == null || (adapter.hasMetadata() && metadata.equals(adapter.getMetadata())))
				{
					return;
				}
				LogFactory.get().i(PollingController.class, logName + ": stream metadata changed: " + metadata);
				adapter.setMetadata(metadata);
				adapter.setHasMetadata(true);
				refresh();
			}
		};
		broadcastManager.getAndRegister(groupAdapter, metadataReceiver, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
	}

	private void unregisterMetadataReceiver()
	{
		if (metadataReceiver != null && broadcastManager != null && groupAdapter != null)
		{
			broadcastManager.unregister(groupAdapter, metadataReceiver);
		}
		// Cleared even when it could not be unregistered, so the next run starts without a
		// receiver.
		metadataReceiver = null;
	}
}
