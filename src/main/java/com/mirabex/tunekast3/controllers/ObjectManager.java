/*
 * Registry of objects keyed by the int each one returns from getName(). Registering under a name
 * that is taken disposes the object it replaces. initialize hands one step number to every
 * registered object in ascending name order, and finalization empties the registry and then
 * disposes what it held. Each map access locks on the map, but the objects' own calls run on a
 * copied list outside that lock.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@Singleton
public class ObjectManager
{
	public static final int AUDIO_SERVICE_CONTROLLER = 0;
	public static final int VERTICAL_UI_CONTROLLER = 4;

	public interface ManagedObject
	{
		int getName();

		void configure(Context context, Object initializer);

		void initialize(Context context, int step);

		boolean isInitialized();

		void dispose();
	}

	private final TreeMap<Integer, ManagedObject> objects = new TreeMap<Integer, ManagedObject>();

	public void register(ManagedObject object)
	{
		ManagedObject previous;
		synchronized (objects)
		{
			// put returns the object it replaced. Registering the same instance again returns that
			// instance, so it is not disposed.
			previous = objects.put(object.getName(), object);
		}
		if (previous != null && previous != object)
		{
			LogFactory.get().i(ObjectManager.class, "replace managed object " + object.getName());
			previous.dispose();
		}
	}

	public ManagedObject get(int name)
	{
		synchronized (objects)
		{
			return objects.get(name);
		}
	}

	public void initialize(Context context, int step)
	{
		for (ManagedObject object : snapshot())
		{
			LogFactory.get().i(ObjectManager.class, "initialize " + object.getName() + ", step " + step);
			object.initialize(context, step);
		}
	}

	public void finalization()
	{
		List<ManagedObject> list = snapshot();
		synchronized (objects)
		{
			objects.clear();
		}
		for (ManagedObject object : list)
		{
			LogFactory.get().i(ObjectManager.class, "dispose " + object.getName());
			object.dispose();
		}
	}

	private List<ManagedObject> snapshot()
	{
		synchronized (objects)
		{
			return new ArrayList<ManagedObject>(objects.values());
		}
	}
}
