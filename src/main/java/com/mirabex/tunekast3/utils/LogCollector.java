/*
 * Writes a text log dump into a private files folder: a device line, the time, and the lines held
 * by the save-last logger. It can add a heap dump under the same time stamp, and it tracks which
 * dumps were sent so the next save deletes them. Callers save, upload the file, then report it
 * through addToSentLogs. Both public methods are synchronized on this singleton, so a save and a
 * report never interleave.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@Singleton
public class LogCollector
{
	public static final String LOGS_DIR = "collected_logs";
	private static final String PREFERENCES = "LogCollector";
	private static final String SENT_LOGS = "sentLogs";

	private final File directory;
	private final SharedPreferences preferences;

	@Inject
	public LogCollector(android.app.Application application)
	{
		directory = new File(application.getFilesDir(), LOGS_DIR);
		preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the written text file, or null when the folder can't be made or writing fails; a
	 * failed heap dump still returns the text file.
	 */
	public synchronized File saveLog(boolean writeHprof)
	{
		// Runs first, so files already sent are deleted before a new dump is added.
		removeSentLogs();
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			LogFactory.get().w(LogCollector.class, "can't create " + directory);
			return null;
		}
		// Stamp to the second, shared by both names: log_STAMP.txt and heap_STAMP.hprof. Two saves
		// in the same second reuse the same names and overwrite.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(directory, "log_" + stamp + ".txt");
		try
		{
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try
			{
				writer.write("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", android " + Build.VERSION.RELEASE + "\n");
				writer.write("time: " + new Date() + "\n\n");
				Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
				if (log instanceof SaveLastLogger)
				{
					writer.write(((SaveLastLogger) log).getLastLogs());
				}
			}
			finally
			{
				writer.close();
			}
		}
		catch (Exception ex)
		{
			LogFactory.get().e(LogCollector.class, "fail to save log", ex);
			return null;
		}
		if (writeHprof)
		{
			try
			{
				Debug.dumpHprofData(new File(directory, "heap_" + stamp + ".hprof").getAbsolutePath());
			}
			catch (Exception ex)
			{
				LogFactory.get().e(LogCollector.class, "fail to write hprof", ex);
			}
		}
		return file;
	}

	public synchronized void addToSentLogs(File file)
	{
		if (file == null)
		{
			return;
		}
		// Works on a copy of the stored set, adds the name, and stores the copy; a null file is
		// ignored.
		Set<String> sent = new HashSet<String>(preferences.getStringSet(SENT_LOGS, new HashSet<String>()));
		sent.add(file.getName());
		preferences.edit().putStringSet(SENT_LOGS, sent).commit();
	}

	private void removeSentLogs()
	{
		Set<String> sent = preferences.getStringSet(SENT_LOGS, new HashSet<String>());
		for (String name : sent)
		{
			// Rebuilds the heap dump's name from the log name the way saveLog built it, so both
			// files of one dump go together.
			String heap = name.replace("log_", "heap_").replace(".txt", ".hprof");
			for (File file : new File[]{new File(directory, name), new File(directory, heap)})
			{
				if (file.exists() && !file.delete())
				{
					LogFactory.get().w(LogCollector.class, "can't delete " + file);
				}
			}
		}
		// Forgets every sent name, including those whose delete failed.
		preferences.edit().remove(SENT_LOGS).commit();
	}
}
