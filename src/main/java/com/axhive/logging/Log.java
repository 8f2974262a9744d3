/*
 * Gives every logger the same d/i/w/e overloads, each of which only picks the level and turns a
 * Class tag into its simple name before calling the subclass's write. Subclasses supply write and
 * may override close; format builds the text line that the file and memory loggers store.
 */
package com.axhive.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A logger: messages with a level, a tag (a class or a text) and an optional throwable.
 */
public abstract class Log
{
	/**
	 * These are android.util.Log's own priorities, so a level can be handed to
	 * android.util.Log.println unchanged.
	 */
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;

	protected abstract void write(int level, String tag, String message, Throwable throwable);

	/**
	 * Does nothing unless a subclass holds something to release.
	 */
	public void close()
	{
	}

	public void d(String message)
	{
		write(DEBUG, tagOf(null), message, null);
	}

	public void d(Class<?> tag, String message)
	{
		write(DEBUG, tagOf(tag), message, null);
	}

	public void d(String tag, String message)
	{
		write(DEBUG, tag, message, null);
	}

	public void d(Class<?> tag, String message, Throwable throwable)
	{
		write(DEBUG, tagOf(tag), message, throwable);
	}

	public void d(String tag, String message, Throwable throwable)
	{
		write(DEBUG, tag, message, throwable);
	}

	public void i(String message)
	{
		write(INFO, tagOf(null), message, null);
	}

	public void i(Class<?> tag, String message)
	{
		write(INFO, tagOf(tag), message, null);
	}

	public void i(String tag, String message)
	{
		write(INFO, tag, message, null);
	}

	public void i(Class<?> tag, String message, Throwable throwable)
	{
		write(INFO, tagOf(tag), message, throwable);
	}

	public void i(String tag, String message, Throwable throwable)
	{
		write(INFO, tag, message, throwable);
	}

	public void w(String message)
	{
		write(WARN, tagOf(null), message, null);
	}

	public void w(Class<?> tag, String message)
	{
		write(WARN, tagOf(tag), message, null);
	}

	public void w(String tag, String message)
	{
		write(WARN, tag, message, null);
	}

	public void w(Class<?> tag, String message, Throwable throwable)
	{
		write(WARN, tagOf(tag), message, throwable);
	}

	public void w(String tag, String message, Throwable throwable)
	{
		write(WARN, tag, message, throwable);
	}

	public void e(String message)
	{
		write(ERROR, tagOf(null), message, null);
	}

	public void e(Class<?> tag, String message)
	{
		write(ERROR, tagOf(tag), message, null);
	}

	public void e(String tag, String message)
	{
		write(ERROR, tag, message, null);
	}

	public void e(Class<?> tag, String message, Throwable throwable)
	{
		write(ERROR, tagOf(tag), message, throwable);
	}

	public void e(String tag, String message, Throwable throwable)
	{
		write(ERROR, tag, message, throwable);
	}

	protected static String tagOf(Class<?> tag)
	{
		// A null Class, as the message-only overloads pass, becomes the tag (no class); otherwise
		// ImageLoader.class, for example, gives ImageLoader.
		return tag == null ? "(no class)" : tag.getSimpleName();
	}

	/**
	 * One log line: time, level letter, thread, tag and message, then the stack trace if any.
	 */
	protected static String format(int level, String tag, String message, Throwable throwable)
	{
		StringBuilder line = new StringBuilder();
		// A new SimpleDateFormat is made for each line, since one instance must not be shared
		// between threads; the US locale keeps the format the same on every device.
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
		// The line reads as the time, a space, then for example W/ImageLoader [AtlasCache]:
		// message, with the trimmed stack trace on the following lines.
		line.append(' ').append(levelLetter(level)).append('/').append(tag);
		line.append(" [").append(Thread.currentThread().getName()).append("]: ").append(message);
		if (throwable != null)
		{
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			line.append('\n').append(trace.toString().trim());
		}
		return line.toString();
	}

	private static char levelLetter(int level)
	{
		switch (level)
		{
			case DEBUG:
				return 'D';
			case INFO:
				return 'I';
			case WARN:
				return 'W';
			// Any other level, such as android.util.Log.VERBOSE or ASSERT, is shown as E.
			default:
				return 'E';
		}
	}
}
