package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * A pluggable part of the app, created by name through {@link ApplicationModuleFactory}.
 */
public abstract class ApplicationModule
{
	/**
	 * @return the name the module is added under: its class name without "Module"
	 */
	public String getName()
	{
		return getClass().getSimpleName().replaceFirst("Module$", "");
	}

	/**
	 * Sets the module up; the parameters are the ones the app reads for it from its settings.
	 */
	public abstract void initialize(Object... params);

	/**
	 * Logs what a module whose SDK is not available here would send.
	 */
	protected void wouldSend(String what)
	{
		LogFactory.get().i(getClass(), getName() + " SDK not available, would send: " + what);
	}

	public void onPause(Context context)
	{
		LogFactory.get().i(ApplicationModule.class, "module paused: " + getName());
	}

	public void onResume(Context context)
	{
		LogFactory.get().i(ApplicationModule.class, "module resumed: " + getName());
	}
}
