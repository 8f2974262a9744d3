/*
 * Wraps a Handler so posted work runs only while the wrapper is live. Each post is tagged with
 * this wrapper as its token and re-checks isActive() when it runs, so dispoce removes queued posts
 * in one call and a closed owner makes later ones skip.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Posts work to a Handler, dropping it once the wrapper is disposed or its owner is closed.
 */
public class HandlerWrapper
{
	private final Handler handler;
	private final ClosableEntity owner;
	private volatile boolean disposed = false;

	public HandlerWrapper(Context context, Handler handler)
	{
		this(context, handler, null);
	}

	public HandlerWrapper(Context context, Handler handler, ClosableEntity owner)
	{
		this.handler = handler;
		this.owner = owner;
	}

	public Handler getHandler()
	{
		return handler;
	}

	public boolean isActive()
	{
		// A null owner counts as never closed.
		return !disposed && (owner == null || !owner.isClosed());
	}

	public boolean post(Runnable runnable)
	{
		return postDelayed(runnable, 0);
	}

	public boolean postDelayed(Runnable runnable, long delayMillis)
	{
		// Returns false without posting when inactive; the token passed to postAtTime is what
		// dispoce removes by.
		return isActive() && handler.postAtTime(guard(runnable), this, SystemClock.uptimeMillis() + delayMillis);
	}

	public void dispoce()
	{
		disposed = true;
		handler.removeCallbacksAndMessages(this);
	}

	private Runnable guard(final Runnable runnable)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Checked again at run time, since the owner may close between posting and
				// running.
				if (isActive())
				{
					runnable.run();
				}
			}
		};
	}
}
