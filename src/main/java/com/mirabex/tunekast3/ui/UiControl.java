package com.mirabex.tunekast3.ui;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * One widget of a player ({@link UiController}): it is bound to views of the player's layout in
 * {@link #setupView(UiCalculations, View)} and shows the player's events it is registered for.
 */
public abstract class UiControl
{
	protected UiController player;
	private final int id;
	private View controlView;

	public UiControl(UiController player, int id)
	{
		this.player = player;
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return getClass().getSimpleName();
	}

	public void initialize()
	{
		LogFactory.get().i(UiControl.class, "Initialize " + getName() + " (" + id + ")");
	}

	public void setupView(UiCalculations calculations, View view)
	{
		this.controlView = view;
	}

	/**
	 * @return the view the control was set up in
	 */
	protected View getControlView()
	{
		return controlView;
	}

	/**
	 * @return the views the control uses, by their role
	 */
	public HashMap<String, View> listUsedViews()
	{
		return new HashMap<String, View>();
	}

	/**
	 * A player's event.
	 *
	 * @param category the category of the player (or 0 for an event sent to every player)
	 * @param what the event
	 * @param data its parameters, may be null
	 */
	public void onMessage(int category, int what, Bundle data)
	{
	}

	@Override
	public void finalize()
	{
		controlView = null;
	}

	/**
	 * Takes a view the control added out of its parent; only on the main thread (not when the garbage collector
	 * finalizes a control that was never finalized by its player).
	 */
	protected static void removeFromParent(View view)
	{
		if (view != null && view.getParent() instanceof ViewGroup && Looper.myLooper() == Looper.getMainLooper())
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
