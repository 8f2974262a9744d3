// Stand-in for the Instreamatic Adman SDK class com.instreamatic.adman.Adman (the SDK is not available here).
// It delivers no ad: once started, each listener added is told, on the main thread, that there is none (AdmanEvent.Type.NONE).
package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.module.IAdmanModule;

import java.util.ArrayList;
import java.util.List;

public class Adman
{
	private final AdmanRequest request;
	private final List<IAdmanModule> modules = new ArrayList<IAdmanModule>();
	private final List<AdmanEvent.Listener> listeners = new ArrayList<AdmanEvent.Listener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public Adman(Context context, AdmanRequest request)
	{
		this.request = request;
	}

	public void bindModule(IAdmanModule module)
	{
		modules.add(module);
	}

	public void addListener(AdmanEvent.Listener listener)
	{
		listeners.add(listener);
	}

	public void start()
	{
		for (final AdmanEvent.Listener listener : listeners)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onAdmanEvent(new AdmanEvent(AdmanEvent.Type.NONE));
				}
			});
		}
	}

	public void skip()
	{
	}

	public void reset()
	{
		handler.removeCallbacksAndMessages(null);
		modules.clear();
		listeners.clear();
	}
}
