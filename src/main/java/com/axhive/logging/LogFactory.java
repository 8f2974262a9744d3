/*
 * Routes every message from get() first to android.util.Log and then to each enabled named logger,
 * creating those loggers on first use. The enabled set starts as SAVE_LAST only and is replaced by
 * configure() or ConfigurationHelper, which store it as one boolean per LogNames name in a private
 * preference file. The file logger and the preferences both need the Context from
 * setContextGetter; until one is set, the file logger is skipped and the preferences are not used.
 */
package com.axhive.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The loggers of the app: get() logs to android.util.Log and to every enabled logger.
 * Which loggers are enabled is kept in the app's preferences (ConfigurationHelper).
 */
public class LogFactory
{
	public enum LogNames
	{
		SAVE_LAST, SAVE_TO_FILE_NO_ENCRYPT
	}

	/** True from configure() until the log is first closed. */
	public static volatile boolean justNowStarted = true;

	private static final String PREFERENCES = "com.axhive.logging";
	private static final String LOG_DIR = "logs";

	private static ContextGetter contextGetter;
	private static final Map<LogNames, Log> loggers = new EnumMap<LogNames, Log>(LogNames.class);
	/**
	 * Every change assigns a new set instead of modifying this one, so readers can take the
	 * reference under the lock and iterate it outside.
	 */
	private static EnumSet<LogNames> enabled = defaults();

	private static final Log root = new Log()
	{
		@Override
		protected void write(int level, String tag, String message, Throwable throwable)
		{
			// A null message is logged as the text null.
			String text = message == null ? "null" : message;
			if (throwable == null)
			{
				android.util.Log.println(level, tag, text);
			}
			else
			{
				android.util.Log.println(level, tag, text + '\n' + android.util.Log.getStackTraceString(throwable));
			}
			// Each enabled logger gets the same message; a logger that can't be created yet, for
			// example without a Context, is left out.
			for (Log log : enabledLoggers())
			{
				log.write(level, tag, text, throwable);
			}
		}

		@Override
		public void close()
		{
			// Closes every logger created so far, enabled or not.
			justNowStarted = false;
			for (Log log : allLoggers())
			{
				log.close();
			}
		}
	};

	public static synchronized void setContextGetter(ContextGetter getter)
	{
		contextGetter = getter;
	}

	/**
	 * Reads which loggers are enabled and closes the ones that are not.
	 */
	public static void configure()
	{
		// Without a Context the helper returns a copy of the current set.
		EnumSet<LogNames> config = new ConfigurationHelper().enabled;
		synchronized (LogFactory.class)
		{
			enabled = config;
			justNowStarted = true;
		}
		for (LogNames name : LogNames.values())
		{
			Log log = getBy(name);
			// Loggers missing from the new set are closed; getBy may create one only to close it.
			if (log != null && !config.contains(name))
			{
				log.close();
			}
		}
	}

	public static Log get()
	{
		return root;
	}

	/**
	 * The logger of the given name, enabled or not; null if it needs the Context and none is set yet.
	 */
	public static synchronized Log getBy(LogNames name)
	{
		Log log = loggers.get(name);
		if (log == null)
		{
			// SAVE_LAST needs nothing else; the other name gets the file logger under
			// filesDir/logs.
			if (name == LogNames.SAVE_LAST)
			{
				log = new SaveLastLogger();
			}
			else
			{
				Context context = context();
				if (context == null)
				{
					// Nothing is stored for this name, so a later call tries again once a Context
					// is set.
					return null;
				}
				log = new ToFileLoggerNoEncrypt(new File(context.getFilesDir(), LOG_DIR));
			}
			loggers.put(name, log);
		}
		return log;
	}

	private static Log[] enabledLoggers()
	{
		EnumSet<LogNames> names;
		synchronized (LogFactory.class)
		{
			names = enabled;
		}
		Log[] result = new Log[names.size()];
		int count = 0;
		for (LogNames name : names)
		{
			Log log = getBy(name);
			if (log != null)
			{
				result[count++] = log;
			}
		}
		// Trims the array when some enabled logger could not be created.
		return count == result.length ? result : java.util.Arrays.copyOf(result, count);
	}

	private static synchronized Log[] allLoggers()
	{
		return loggers.values().toArray(new Log[0]);
	}

	private static synchronized Context context()
	{
		return contextGetter == null ? null : contextGetter.getContext();
	}

	private static EnumSet<LogNames> defaults()
	{
		return EnumSet.of(LogNames.SAVE_LAST);
	}

	/**
	 * Which loggers are enabled, kept in the app's preferences.
	 */
	public static class ConfigurationHelper
	{
		private final EnumSet<LogNames> enabled;

		public ConfigurationHelper()
		{
			SharedPreferences preferences = preferences();
			if (preferences == null)
			{
				synchronized (LogFactory.class)
				{
					enabled = EnumSet.copyOf(LogFactory.enabled);
				}
			}
			else
			{
				enabled = EnumSet.noneOf(LogNames.class);
				EnumSet<LogNames> defaults = defaults();
				for (LogNames name : LogNames.values())
				{
					// A name missing from the preferences takes its default, which is true only
					// for SAVE_LAST.
					if (preferences.getBoolean(name.name(), defaults.contains(name)))
					{
						enabled.add(name);
					}
				}
			}
		}

		public boolean isLoggerEnabled(LogNames name)
		{
			return enabled.contains(name);
		}

		/**
		 * Changes only this helper's set; nothing is saved or applied until saveConfig or
		 * changeLoggerState.
		 */
		public void enableLogger(LogNames name)
		{
			enabled.add(name);
		}

		/**
		 * Enables or disables a logger, saves the setting and applies it at once.
		 */
		public void changeLoggerState(LogNames name, boolean enable)
		{
			if (enable)
			{
				enabled.add(name);
			}
			else
			{
				enabled.remove(name);
			}
			saveConfig();
			synchronized (LogFactory.class)
			{
				LogFactory.enabled = EnumSet.copyOf(enabled);
			}
			if (!enable)
			{
				Log log = getBy(name);
				if (log != null)
				{
					log.close();
				}
			}
		}

		public void saveConfig()
		{
			SharedPreferences preferences = preferences();
			// Without preferences the set is applied at once; with them it is only written, and
			// takes effect at the next configure().
			if (preferences == null)
			{
				synchronized (LogFactory.class)
				{
					LogFactory.enabled = EnumSet.copyOf(enabled);
				}
				return;
			}
			SharedPreferences.Editor editor = preferences.edit();
			for (LogNames name : LogNames.values())
			{
				editor.putBoolean(name.name(), enabled.contains(name));
			}
			// commit writes synchronously and blocks until the preferences are stored.
			editor.commit();
		}

		private static SharedPreferences preferences()
		{
			Context context = context();
			return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		}
	}
}
