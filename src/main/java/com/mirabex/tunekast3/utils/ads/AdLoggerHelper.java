package com.mirabex.tunekast3.utils.ads;

import com.axhive.logging.LogFactory;

/**
 * Logs ad events under the class that has them, marked as ad lines.
 */
public class AdLoggerHelper
{
	private static final String PREFIX = "ADS: ";
	private final Class<?> owner;

	public AdLoggerHelper(Class<?> owner)
	{
		this.owner = owner;
	}

	public void i(String message)
	{
		LogFactory.get().i(owner, PREFIX + message);
	}

	public void e(String message)
	{
		LogFactory.get().e(owner, PREFIX + message);
	}
}
