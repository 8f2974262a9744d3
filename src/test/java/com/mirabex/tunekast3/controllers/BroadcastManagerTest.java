/*
 * Checks that receivers registered through a group adapter hear broadcasts sent to their own group
 * and app-wide local broadcasts, but not broadcasts sent to another group. It also checks that
 * unregistering a group silences its receivers. Each receiver appends its name and the intent's
 * "n" extra to one shared list, so the list's order records the order of delivery.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastManagerTest
{
	private static final String ACTION = "com.mirabex.WKIMFM.test";

	/**
	 * Shared by every receiver; an entry such as "main:1" joins the receiver's name and the
	 * intent's "n" extra.
	 */
	private final List<String> received = new ArrayList<String>();

	private BroadcastReceiver receiver(final String name)
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(name + ":" + intent.getStringExtra("n"));
			}
		};
	}

	/**
	 * A null group sends app-wide through the LocalBroadcastManager singleton; any other group
	 * sends through the manager to that group alone.
	 */
	private void send(Intent intent, BroadcastManager manager, BroadcastManager.BroadcastGroupAdapter group)
	{
		if (group == null)
		{
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
		}
		else
		{
			manager.sendBroadcast(group, intent);
		}
		// Local broadcasts are dispatched on the main looper, so idling it delivers them before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aBroadcastToAGroupReachesOnlyThatGroup()
	{
		Context context = RuntimeEnvironment.getApplication();
		BroadcastManager manager = new BroadcastManager();
		BroadcastManager.BroadcastGroupAdapter main = new BroadcastManager.BroadcastGroupAdapter(context);
		BroadcastManager.BroadcastGroupAdapter alarm = new BroadcastManager.BroadcastGroupAdapter(context);
		manager.getAndRegister(main, receiver("main"), ACTION);
		manager.getAndRegister(alarm, receiver("alarm"), ACTION);

		send(new Intent(ACTION).putExtra("n", "1"), manager, main);
		assertEquals("[main:1]", received.toString());

		// The expected list puts main before alarm, the order in which the two receivers were
		// registered.
		send(new Intent(ACTION).putExtra("n", "2"), manager, null);
		assertEquals("an app-wide broadcast reaches every group", "[main:1, main:2, alarm:2]", received.toString());

		// With main unregistered, the app-wide "3" reaches only alarm and the group send "4"
		// reaches no one, so the cleared list ends as [alarm:3].
		manager.unregisterGroup(main);
		received.clear();
		send(new Intent(ACTION).putExtra("n", "3"), manager, null);
		send(new Intent(ACTION).putExtra("n", "4"), manager, main);
		assertEquals("[alarm:3]", received.toString());
	}
}
