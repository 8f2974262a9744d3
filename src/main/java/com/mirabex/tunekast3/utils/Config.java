/*
 * Loads settings from the app's assets once at construction and answers lookups by name, with a
 * system property able to override the file. A missing or unreadable file is logged and leaves the
 * settings empty, so lookups fall back to system properties or the default.
 */
package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from assets/config.properties. A JVM system property "tunekast3.NAME" overrides NAME.
 */
@Singleton
public class Config
{
	public static final String FILE_NAME = "config.properties";
	public static final String SYSTEM_PREFIX = "tunekast3.";

	private final Properties properties = new Properties();

	@Inject
	public Config(android.app.Application application)
	{
		try
		{
			InputStream in = application.getAssets().open(FILE_NAME);
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception ex)
		{
			LogFactory.get().e(Config.class, "fail to read " + FILE_NAME, ex);
		}
	}

	public String getProperty(String name)
	{
		return getProperty(name, null);
	}

	public String getProperty(String name, String defaultValue)
	{
		String value = System.getProperty(SYSTEM_PREFIX + name);
		if (value == null)
		{
			value = properties.getProperty(name);
		}
		// Found values are trimmed, and the default is returned unchanged.
		return value == null ? defaultValue : value.trim();
	}

	public boolean isEnabled(String name)
	{
		String value = getProperty(name);
		// Only "1" or "true" in any case counts as enabled; an absent value is false.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
