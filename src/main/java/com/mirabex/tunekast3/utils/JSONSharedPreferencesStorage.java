package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.parsers.ModelParser;
import com.axhive.logging.LogFactory;

/**
 * Models kept as JSON strings in SharedPreferences.
 */
public class JSONSharedPreferencesStorage
{
	/**
	 * Keeps the ad request properties under their tag name.
	 */
	public static void save(AdRequestProperties properties, SharedPreferences preferences)
	{
		save(properties, properties.getTagName(), preferences);
	}

	@SuppressWarnings("unchecked")
	public static <T> void save(T model, String key, SharedPreferences preferences)
	{
		String json = new ModelParser<T>((Class<T>) model.getClass()).serialize(model, null).toString();
		preferences.edit().putString(key, json).commit();
	}

	/**
	 * @return the model kept under the key, or null when there is none or it can't be read
	 */
	public static <T> T get(String key, Class<T> modelClass, SharedPreferences preferences)
	{
		String json = preferences.getString(key, null);
		if (json == null)
		{
			return null;
		}
		T model = new ModelParser<T>(modelClass).parse(json);
		if (model == null)
		{
			LogFactory.get().w(JSONSharedPreferencesStorage.class, "unreadable " + key + " in preferences");
		}
		return model;
	}
}
