/*
 * Holds episode positions in an access-ordered map capped at 100 entries. The map is read from a
 * JSON string in SharedPreferences on construction and rewritten after every save. All access goes
 * through synchronized methods.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers where each episode stopped, for the most recently played episodes.
 */
@Singleton
public class EpisodeHistoryController
{
	private static final String PREFERENCES = "episode_history";
	private static final String KEY = "positions";
	private static final int MAX_EPISODES = 100;

	private final SharedPreferences preferences;
	/**
	 * Access order is on, so get and put move an entry to the end and the first key is the least
	 * recently used.
	 */
	private final LinkedHashMap<String, Integer> positions = new LinkedHashMap<String, Integer>(16, 0.75f, true);

	@Inject
	public EpisodeHistoryController(Application application)
	{
		this((Context) application);
	}

	public EpisodeHistoryController(Context context)
	{
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		load();
	}

	public synchronized void savePosition(String episodeId, int positionMs)
	{
		if (TextUtils.isEmpty(episodeId))
		{
			return;
		}
		// A zero or negative position deletes the entry, and getPosition then reports 0.
		if (positionMs <= 0)
		{
			positions.remove(episodeId);
		}
		else
		{
			positions.put(episodeId, positionMs);
			// Putting a 101st episode evicts the first key in iteration order, which is the least
			// recently touched one.
			while (positions.size() > MAX_EPISODES)
			{
				positions.remove(positions.keySet().iterator().next());
			}
		}
		store();
	}

	public synchronized int getPosition(String episodeId)
	{
		// A lookup also counts as access, which delays eviction; that new order is persisted only
		// by the next save.
		Integer position = episodeId == null ? null : positions.get(episodeId);
		return position == null ? 0 : position;
	}

	private void load()
	{
		String text = preferences.getString(KEY, null);
		if (text == null)
		{
			return;
		}
		try
		{
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject entry = array.getJSONObject(i);
				// Entries are stored in access order, so reading them back restores recency. If
				// the JSON is malformed, the entries read before the error are kept.
				positions.put(entry.getString("id"), entry.getInt("position"));
			}
		}
		catch (JSONException ex)
		{
			LogFactory.get().e(EpisodeHistoryController.class, "Episode history unreadable", ex);
		}
	}

	private void store()
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, Integer> entry : positions.entrySet())
			{
				array.put(new JSONObject().put("id", entry.getKey()).put("position", entry.getValue().intValue()));
			}
		}
		catch (JSONException ex)
		{
			LogFactory.get().e(EpisodeHistoryController.class, "Episode history not stored", ex);
			return;
		}
		// apply commits in memory at once and writes to disk in the background.
		preferences.edit().putString(KEY, array.toString()).apply();
	}
}
