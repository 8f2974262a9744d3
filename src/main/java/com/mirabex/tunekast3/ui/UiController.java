package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A player: a part of a screen that owns controls ({@link UiControl}) and hands them the events (play state, ad
 * lock, ...) it receives through the {@link UiManager}. The category tells which events reach it.
 */
public abstract class UiController
{
	/** Broadcast of the audio service carrying a player event in {@link Category#EXTRA} and {@link Action#EXTRA}. */
	public static final String ACTION_UPDATE = "com.mirabex.WKIMFMPlayerUi.Update";

	/** Result of {@link #handleBackPressed(Activity)}: the player did not use the back press. */
	public static final int BACK_NOT_HANDLED = 1;
	/** Result of {@link #handleBackPressed(Activity)}: the player used the back press. */
	public static final int BACK_HANDLED = 3;

	public static class Category
	{
		public static final String EXTRA = "com.mirabex.WKIMFMPlayerUi.Category";

		public static int fromIntent(Intent intent)
		{
			// -1 for a null intent or a missing extra; UiManager drops broadcasts whose category
			// or action is negative.
			return intent == null ? -1 : intent.getIntExtra(EXTRA, -1);
		}
	}

	public static class Action
	{
		public static final String EXTRA = "com.mirabex.WKIMFMPlayerUi.Action";

		public static int fromIntent(Intent intent)
		{
			return intent == null ? -1 : intent.getIntExtra(EXTRA, -1);
		}
	}

	/**
	 * Both maps are guarded by this object's lock in the methods here; getControls hands out the
	 * live map.
	 */
	protected HashMap<Integer, UiControl> controls = new HashMap<Integer, UiControl>();
	protected HashMap<Integer, Set<UiControl>> listenersByAction = new HashMap<Integer, Set<UiControl>>();

	protected AudioServiceController audioController;
	protected HandlerWrapper handler;
	protected UiCalculations uiCalculations;
	protected UiManager uiManager;

	private Context appContext;
	private View view;

	public UiController()
	{
	}

	/**
	 * Gives the player what it works with; called by the {@link UiManager} before {@link #initialize()}.
	 */
	void attach(UiManager uiManager, Context context, AudioServiceController audioController, HandlerWrapper handler)
	{
		this.uiManager = uiManager;
		// The application context is kept rather than the activity given, so the player holds no
		// screen; the given context serves when it has none.
		this.appContext = context == null ? null : context.getApplicationContext() != null
				? context.getApplicationContext() : context;
		this.audioController = audioController;
		this.handler = handler;
		if (uiManager != null)
		{
			// With no manager, the previous calculations stay.
			this.uiCalculations = uiManager.getUiCalculations();
		}
	}

	public void initialize()
	{
		LogFactory.get().i(UiController.class, "Initialize player " + getClass().getSimpleName());
	}

	/**
	 * Creates the player's layout inside the parent.
	 *
	 * @return the created view, or null when the player uses views of its screen
	 */
	public View createView(View parent)
	{
		return null;
	}

	public void setView(View view)
	{
		this.view = view;
	}

	public View getView()
	{
		return view;
	}

	/**
	 * Binds the player to its views; players add their controls after calling this.
	 */
	public void setupView()
	{
		LogFactory.get().i(UiController.class, "Setup view of " + getClass().getSimpleName());
	}

	@Override
	public void finalize()
	{
		ArrayList<UiControl> all;
		synchronized (this)
		{
			// Controls are finalized from a copy outside the lock, so their code never runs under
			// it. A second call, also by the garbage collector since this overrides
			// Object.finalize, finds the maps empty.
			all = new ArrayList<UiControl>(controls.values());
			controls.clear();
			listenersByAction.clear();
		}
		for (UiControl control : all)
		{
			control.finalize();
		}
	}

	public int getCategory()
	{
		// A player keeping 0 gets only category-0 events, errors and events sent to all.
		return 0;
	}

	/**
	 * @return whether the events of the category reach this player; those of its own category by default
	 */
	public boolean isMyCategory(int category)
	{
		return category == getCategory();
	}

	/**
	 * @return whether the audio context (radio, episode, ...) is the one this player plays
	 */
	public boolean isMyContext(int context)
	{
		// By default a player claims no audio context.
		return false;
	}

	/**
	 * @return {@link #BACK_HANDLED} when the player used the back press, {@link #BACK_NOT_HANDLED} otherwise
	 */
	public int handleBackPressed(Activity activity)
	{
		return BACK_NOT_HANDLED;
	}

	/**
	 * An event of the player: handed to every control registered for it.
	 */
	public void onMessage(int category, int what, Bundle extras)
	{
		ArrayList<UiControl> listeners;
		synchronized (this)
		{
			Set<UiControl> registered = listenersByAction.get(what);
			if (registered == null || registered.isEmpty())
			{
				return;
			}
			// A copy is dispatched so controls may register or unregister during the loop; they
			// run in registration order, once each per event.
			listeners = new ArrayList<UiControl>(registered);
		}
		for (UiControl control : listeners)
		{
			control.onMessage(category, what, extras);
		}
	}

	public synchronized void registerListener(UiControl control, int... actions)
	{
		for (int action : actions)
		{
			registerListener(action, control);
		}
	}

	public synchronized void registerListener(int action, UiControl control)
	{
		Set<UiControl> set = listenersByAction.get(action);
		if (set == null)
		{
			// Insertion order gives the delivery order in onMessage; a control added twice is kept
			// once.
			set = new LinkedHashSet<UiControl>();
			listenersByAction.put(action, set);
		}
		set.add(control);
	}

	public synchronized void unregisterListener(int action, UiControl control)
	{
		Set<UiControl> set = listenersByAction.get(action);
		if (set != null)
		{
			set.remove(control);
			// Empty sets are dropped, so onMessage returns early for actions nobody listens to.
			if (set.isEmpty())
			{
				listenersByAction.remove(action);
			}
		}
	}

	public UiControl getControl(int id)
	{
		return controls.get(id);
	}

	public HashMap<Integer, UiControl> getControls()
	{
		return controls;
	}

	public Context getAppContext()
	{
		return appContext;
	}

	public AudioServiceController getAudioController()
	{
		return audioController;
	}

	public UiManager getUiManager()
	{
		return uiManager;
	}

	public HandlerWrapper getHandler()
	{
		return handler;
	}
}
