/*
 * Checks ObjectManager's registry, which files each object under the slot given by its getName
 * value. A second object under an occupied slot makes the first one disposed, initialize passes
 * the step to every registered object, and finalization disposes them all and empties the
 * registry. The Managed stub writes its initialize and dispose calls into a shared events list
 * whose order is asserted.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ObjectManagerTest
{
	private final List<String> events = new ArrayList<String>();

	/**
	 * Stub whose name is the slot it is registered under; it reports itself never initialized and
	 * logs calls by label.
	 */
	private class Managed implements ObjectManager.ManagedObject
	{
		private final int name;
		private final String label;

		Managed(int name, String label)
		{
			this.name = name;
			this.label = label;
		}

		@Override
		public int getName()
		{
			return name;
		}

		@Override
		public void configure(Context context, Object initializer)
		{
		}

		@Override
		public void initialize(Context context, int step)
		{
			events.add(label + " step " + step);
		}

		@Override
		public boolean isInitialized()
		{
			return false;
		}

		@Override
		public void dispose()
		{
			events.add(label + " disposed");
		}
	}

	@Test
	public void aReplacedObjectIsDisposedAndFinalizationDisposesAll()
	{
		ObjectManager manager = new ObjectManager();
		Managed audio = new Managed(ObjectManager.AUDIO_SERVICE_CONTROLLER, "audio");
		manager.register(audio);
		manager.register(new Managed(ObjectManager.VERTICAL_UI_CONTROLLER, "feed"));
		Managed feed = new Managed(ObjectManager.VERTICAL_UI_CONTROLLER, "new feed");
		manager.register(feed);
		// get takes the slot number; the assertions pin the audio controller to slot 0 and the
		// feed controller to slot 4.
		assertSame(audio, manager.get(0));
		assertSame(feed, manager.get(4));

		manager.initialize(RuntimeEnvironment.getApplication(), 1);
		manager.finalization();
		// The replaced feed is disposed at register time, before any initialize; both initialize
		// and disposal then follow slot order, audio in slot 0 before new feed in slot 4.
		assertEquals("[feed disposed, audio step 1, new feed step 1, audio disposed, new feed disposed]", events.toString());
		assertNull(manager.get(0));
	}
}
