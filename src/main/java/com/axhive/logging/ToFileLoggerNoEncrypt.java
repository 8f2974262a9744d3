/*
 * Appends each formatted log line to a file under dir, opening the file lazily on the first write
 * after construction or after a close. Each opening deletes the oldest files, keeping at most
 * MAX_FILES - 1 of them beside the new one.
 */
package com.axhive.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the log as plain text into files of a folder of the app's storage; each opening starts a new file.
 */
public class ToFileLoggerNoEncrypt extends Log
{
	public static final int MAX_FILES = 5;
	private static final String PREFIX = "log_";
	private static final String SUFFIX = ".txt";

	private final File dir;
	private Writer writer;

	public ToFileLoggerNoEncrypt(File dir)
	{
		this.dir = dir;
	}

	@Override
	protected synchronized void write(int level, String tag, String message, Throwable throwable)
	{
		try
		{
			if (writer == null)
			{
				open();
			}
			writer.write(format(level, tag, message, throwable));
			writer.write('\n');
			// Flushed after every line, so each call's text is written out before the next call.
			writer.flush();
		}
		catch (IOException e)
		{
			android.util.Log.e(ToFileLoggerNoEncrypt.class.getSimpleName(), "can't write the log to " + dir, e);
			// After a failed write the writer is dropped, so the next write opens a fresh file.
			close();
		}
	}

	@Override
	public synchronized void close()
	{
		if (writer != null)
		{
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
				android.util.Log.w(ToFileLoggerNoEncrypt.class.getSimpleName(), "can't close the log file", e);
			}
			writer = null;
		}
	}

	/**
	 * The log files, oldest first.
	 */
	public synchronized File[] listLogFiles()
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return new File[0];
		}
		// The names share one prefix followed by a yyyyMMdd_HHmmss_SSS stamp, so name order is
		// time order.
		Arrays.sort(files);
		return files;
	}

	private void open() throws IOException
	{
		dir.mkdirs();
		File[] files = listLogFiles();
		// With 7 files and MAX_FILES 5, i runs from 0 to 2 and deletes three, leaving four beside
		// the new one; with 4 or fewer files nothing is deleted.
		for (int i = 0; i <= files.length - MAX_FILES; i++)
		{
			files[i].delete();
		}
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		writer = new OutputStreamWriter(new FileOutputStream(new File(dir, PREFIX + name + SUFFIX), true), "UTF-8");
	}
}
