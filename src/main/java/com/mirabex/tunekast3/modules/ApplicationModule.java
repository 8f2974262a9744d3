package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * A pluggable part of the app, created by name through {@link ApplicationModuleFactory}.
 */
public abstract class ApplicationModule
{
	public abstract String getName();

	/**
	 * Sets the module up; the parameters are the ones the app reads for it from its settings.
	 */
	public abstract void initialize(Object... params);

	public void onPause(Context context)
	{
		LogFactory.get().i(ApplicationModule.class, "module paused: " + getName());
	}

	public void onResume(Context context)
	{
		LogFactory.get().i(ApplicationModule.class, "module resumed: " + getName());
	}
}
