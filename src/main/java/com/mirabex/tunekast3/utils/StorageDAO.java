/*
 * Keeps Serializable models across app starts as one file per key under four directories: data
 * keyed by model class name, files and persistence keyed by string or class name in the files dir,
 * and temp in the cache dir. Each public method maps onto the shared private helpers file, has,
 * read, write, remove and keys. write serialises into a ".tmp" sibling and renames it over the
 * target. read deserialises and casts. Both are static synchronized, so they share one lock across
 * instances. Failures are logged and turned into null or no change, and writing null deletes the
 * entry.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps models (Serializable) across app starts, in four areas of the app's storage:
 * data (by model class), files and persistence (by key, in the files dir) and temp (by key, in the cache dir).
 */
@Singleton
public class StorageDAO
{
	/**
	 * None of the four directories exists until the first write into it calls mkdirs.
	 */
	private final File dataDir;
	private final File filesDir;
	private final File persistenceDir;
	private final File tempDir;

	/**
	 * Constructor used by Guice; it delegates to the Context constructor.
	 */
	@Inject
	public StorageDAO(android.app.Application application)
	{
		this((Context) application);
	}

	public StorageDAO(Context context)
	{
		dataDir = new File(context.getFilesDir(), "storage/data");
		filesDir = new File(context.getFilesDir(), "storage/files");
		persistenceDir = new File(context.getFilesDir(), "storage/persistence");
		tempDir = new File(context.getCacheDir(), "storage/temp");
	}

	// ---- by model class

	public void backupData(Class<?> modelClass, Object model)
	{
		write(dataDir, modelClass.getName(), model);
	}

	/**
	 * @return the kept model, or a new one (as a first start has it) when none is kept
	 */
	public <T> T restoreData(Class<T> modelClass)
	{
		// A missing or unreadable entry falls back to a fresh instance from the no-arg
		// constructor; if that throws, the error is logged and null is returned.
		T model = read(dataDir, modelClass.getName(), modelClass);
		if (model == null)
		{
			try
			{
				model = modelClass.newInstance();
			}
			catch (Exception ex)
			{
				LogFactory.get().e(StorageDAO.class, "no new " + modelClass.getName(), ex);
			}
		}
		return model;
	}

	public void removeData(Class<?> modelClass)
	{
		remove(dataDir, modelClass.getName());
	}

	/**
	 * True when no file is kept for the class, so restoreData would return a fresh instance.
	 */
	public boolean hasEmptyRestore(Class<?> modelClass)
	{
		return !has(dataDir, modelClass.getName());
	}

	// ---- files, by key

	public void backupDataToFiles(String key, Object model)
	{
		write(filesDir, key, model);
	}

	/**
	 * @param removeAfterRestore drop the kept copy once read
	 */
	public <T> T restoreDataFromFilesWithParam(Class<T> modelClass, String key, boolean removeAfterRestore)
	{
		// With removeAfterRestore the file is deleted even when reading failed and null is
		// returned.
		T model = read(filesDir, key, modelClass);
		if (removeAfterRestore)
		{
			remove(filesDir, key);
		}
		return model;
	}

	public boolean hasInFiles(String key)
	{
		return has(filesDir, key);
	}

	public boolean hasEmptyRestoreInFiles(String key)
	{
		return !has(filesDir, key);
	}

	public void removeKeyInFiles(String key)
	{
		remove(filesDir, key);
	}

	/**
	 * @param maxCount at most this many keys, 0 for all
	 */
	public ArrayList<String> getKeysInFiles(String regex, int maxCount)
	{
		// Returned keys are file names, so a key stored with "/" comes back with "_".
		return keys(filesDir, regex, maxCount);
	}

	public void backupSerializableToFiles(String key, Serializable value)
	{
		write(filesDir, key, value);
	}

	// ---- temp, by key

	public boolean hasInTemp(String key)
	{
		return has(tempDir, key);
	}

	public <T> T restoreDataFromTemp(Class<T> modelClass, String key)
	{
		return read(tempDir, key, modelClass);
	}

	/**
	 * @param removeAfterRestore drop the kept copy once read
	 */
	public <T> T restoreDataFromTempWithParam(Class<T> modelClass, String key, boolean removeAfterRestore)
	{
		T model = read(tempDir, key, modelClass);
		if (removeAfterRestore)
		{
			remove(tempDir, key);
		}
		return model;
	}

	public Object restoreSerialazableFromTemp(String key)
	{
		return read(tempDir, key, Object.class);
	}

	public void removeKeyInTemp(String key)
	{
		remove(tempDir, key);
	}

	public ArrayList<String> getKeysInTemp(String regex, int maxCount)
	{
		return keys(tempDir, regex, maxCount);
	}

	// ---- persistence, by key or by class

	public void backupSerializableToPersistence(Serializable value)
	{
		// Keyed by the value's runtime class name, so the Class overload of
		// restoreSerialazableFromPersistence finds it only when given that exact class.
		write(persistenceDir, value.getClass().getName(), value);
	}

	public void backupSerializableToPersistence(String key, Serializable value)
	{
		write(persistenceDir, key, value);
	}

	public <T> T restoreSerialazableFromPersistence(Class<T> valueClass)
	{
		return read(persistenceDir, valueClass.getName(), valueClass);
	}

	public Object restoreSerialazableFromPersistence(String key)
	{
		return read(persistenceDir, key, Object.class);
	}

	// ----

	private static File file(File dir, String key)
	{
		// "/" becomes "_" so a key cannot reach a subdirectory, e.g. "a/b" is stored as "a_b", the
		// same file as key "a_b".
		return new File(dir, key.replace('/', '_'));
	}

	private static boolean has(File dir, String key)
	{
		// A null key counts as absent, so read returns null for it.
		return key != null && file(dir, key).isFile();
	}

	private static void remove(File dir, String key)
	{
		// The result of delete is ignored, so removing a missing key does nothing.
		file(dir, key).delete();
	}

	/**
	 * static synchronized locks StorageDAO.class, which also serialises all reads, so a read never
	 * sees a half-written file.
	 */
	private static synchronized void write(File dir, String key, Object value)
	{
		if (value == null)
		{
			remove(dir, key);
			return;
		}
		dir.mkdirs();
		File target = file(dir, key);
		// Writing to a sibling and renaming keeps the previous file whole if serialisation fails
		// partway; the catch deletes the temporary.
		File temporary = new File(dir, target.getName() + ".tmp");
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary));
			try
			{
				out.writeObject(value);
			}
			finally
			{
				out.close();
			}
			// A failed rename is thrown into the catch below so the temporary is removed and the
			// failure logged.
			if (!temporary.renameTo(target))
			{
				throw new java.io.IOException("can't replace " + target);
			}
		}
		catch (Exception ex)
		{
			temporary.delete();
			LogFactory.get().e(StorageDAO.class, "fail to keep " + key, ex);
		}
	}

	private static synchronized <T> T read(File dir, String key, Class<T> valueClass)
	{
		if (!has(dir, key))
		{
			return null;
		}
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(dir, key)));
			try
			{
				// A stored object of another type makes cast throw ClassCastException, which the
				// catch turns into null.
				return valueClass.cast(in.readObject());
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception ex)
		{
			LogFactory.get().e(StorageDAO.class, "fail to read kept " + key, ex);
			return null;
		}
	}

	/**
	 * Names are sorted before filtering, so maxCount keeps the first ones in name order, e.g.
	 * files b, a, c with regex ".*" and maxCount 2 give [a, b]; maxCount 0 or less keeps all.
	 */
	private static ArrayList<String> keys(File dir, String regex, int maxCount)
	{
		ArrayList<String> result = new ArrayList<String>();
		String[] names = dir.list();
		if (names != null)
		{
			Arrays.sort(names);
			for (String name : names)
			{
				// String.matches needs the whole name to match the regex; leftover ".tmp" files
				// are always skipped.
				if (name.matches(regex) && !name.endsWith(".tmp") && (maxCount <= 0 || result.size() < maxCount))
				{
					result.add(name);
				}
			}
		}
		return result;
	}
}
