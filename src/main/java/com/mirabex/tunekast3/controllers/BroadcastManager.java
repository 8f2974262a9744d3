/*
 * Registers app receivers in named groups, one group per BaseActivity, so a screen can drop all of
 * its receivers at once in onDestroy. Each receiver is wrapped in a GroupReceiver and registered
 * both with LocalBroadcastManager and with the context as a not-exported receiver. The wrapper
 * passes an intent on only when the intent carries no group name, or carries its own group's name.
 * sendBroadcast stamps the sender's group name and sends locally, so those intents reach only that
 * group, while intents without the extra reach every group.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;
import com.mirabex.media.MediaServiceFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Singleton
public class BroadcastManager
{
	public static final String EXTRA_GROUP = "com.mirabex.WKIMFM.BROADCAST_GROUP";

	/**
	 * Static, so names are unique within the process, for example "MainActivity#3".
	 */
	private static final AtomicInteger groupCounter = new AtomicInteger();

	/**
	 * Keyed by adapter identity, since the adapter does not override equals; every access
	 * synchronizes on the map.
	 */
	private final HashMap<BroadcastGroupAdapter, List<GroupReceiver>> groups = new HashMap<BroadcastGroupAdapter, List<GroupReceiver>>();

	public static class BroadcastGroupAdapter
	{
		private final Context context;
		private final String name;

		public BroadcastGroupAdapter(Context context)
		{
			this.context = context;
			this.name = context.getClass().getSimpleName() + "#" + groupCounter.incrementAndGet();
		}

		public Context getContext()
		{
			return context;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private static class GroupReceiver extends BroadcastReceiver
	{
		private final BroadcastGroupAdapter group;
		private final BroadcastReceiver receiver;

		GroupReceiver(BroadcastGroupAdapter group, BroadcastReceiver receiver)
		{
			this.group = group;
			this.receiver = receiver;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String target = intent.getStringExtra(EXTRA_GROUP);
			// An intent without the group extra reaches receivers of all groups; one with it
			// reaches only the named group.
			if (target == null || target.equals(group.getName()))
			{
				receiver.onReceive(context, intent);
			}
		}
	}

	public BroadcastReceiver getAndRegister(BroadcastGroupAdapter group, BroadcastReceiver receiver, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		return getAndRegister(group, receiver, filter);
	}

	public BroadcastReceiver getAndRegister(BroadcastGroupAdapter group, BroadcastReceiver receiver, IntentFilter filter)
	{
		// A new wrapper is made per call, so registering the same receiver twice makes two
		// wrappers, which unregister removes together.
		GroupReceiver groupReceiver = new GroupReceiver(group, receiver);
		synchronized (groups)
		{
			List<GroupReceiver> receivers = groups.get(group);
			if (receivers == null)
			{
				receivers = new ArrayList<GroupReceiver>();
				groups.put(group, receivers);
			}
			receivers.add(groupReceiver);
		}
		// Registered both locally and with the context, so local sends and broadcasts sent through
		// the context both reach it.
		LocalBroadcastManager.getInstance(group.getContext()).registerReceiver(groupReceiver, filter);
		if (Build.VERSION.SDK_INT >= 33)
		{
			group.getContext().registerReceiver(groupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			group.getContext().registerReceiver(groupReceiver, filter,
					group.getContext().getPackageName() + MediaServiceFacade.NOT_EXPORTED_PERMISSION_SUFFIX, null);
		}
		LogFactory.get().i(BroadcastManager.class, "register receiver " + receiver.getClass().getName() + " in group " + group);
		// The caller's receiver is returned, not the wrapper, since unregister compares against
		// the caller's object.
		return receiver;
	}

	public void unregister(BroadcastGroupAdapter group, BroadcastReceiver receiver)
	{
		synchronized (groups)
		{
			List<GroupReceiver> receivers = groups.get(group);
			if (receivers == null)
			{
				return;
			}
			// Walking backwards keeps remove(i) from skipping entries; matching is by identity.
			for (int i = receivers.size() - 1; i >= 0; i--)
			{
				GroupReceiver groupReceiver = receivers.get(i);
				if (groupReceiver.receiver == receiver)
				{
					release(group, groupReceiver);
					receivers.remove(i);
				}
			}
			if (receivers.isEmpty())
			{
				groups.remove(group);
			}
		}
	}

	public void unregisterGroup(BroadcastGroupAdapter group)
	{
		List<GroupReceiver> receivers;
		synchronized (groups)
		{
			// The list is taken out under the lock and released outside it.
			receivers = groups.remove(group);
		}
		if (receivers != null)
		{
			for (GroupReceiver groupReceiver : receivers)
			{
				release(group, groupReceiver);
			}
			LogFactory.get().i(BroadcastManager.class, "unregister group " + group + ", receivers: " + receivers.size());
		}
	}

	private static void release(BroadcastGroupAdapter group, GroupReceiver groupReceiver)
	{
		LocalBroadcastManager.getInstance(group.getContext()).unregisterReceiver(groupReceiver);
		// Context unregistration throws IllegalArgumentException for an unknown receiver; it is
		// logged, and the rest of the group is still released.
		try
		{
			group.getContext().unregisterReceiver(groupReceiver);
		}
		catch (IllegalArgumentException ex)
		{
			LogFactory.get().w(BroadcastManager.class, "receiver was not registered in " + group);
		}
	}

	public void sendBroadcast(BroadcastGroupAdapter group, Intent intent)
	{
		// The extra is written into the caller's intent, and only the local channel carries the
		// intent.
		intent.putExtra(EXTRA_GROUP, group.getName());
		LocalBroadcastManager.getInstance(group.getContext()).sendBroadcast(intent);
	}
}
