/*
 * Describes the image files for a button's enabled and pressed states and converts them to and
 * from JSON. Parser reads a JSON string with optional "enabled" and "pressed" objects into two
 * Data records, and Serelizer writes non-null records back as objects with name, url, md5 and
 * filePath keys.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ButtonDrawableData implements Serializable
{
	private Data enabled;
	private Data pressed;

	/**
	 * True when at least one state has a non-empty file path; e.g. enabled null and pressed with a
	 * path gives true, while both missing or both empty gives false.
	 */
	public boolean hasFile()
	{
		return (enabled != null && !TextUtils.isEmpty(enabled.getFilePath()))
				|| (pressed != null && !TextUtils.isEmpty(pressed.getFilePath()));
	}

	public static class Data implements Serializable
	{
		private String name;
		private String url;
		private String md5;
		private String filePath;

		public Data()
		{
		}

		public Data(String name, String url, String md5, String filePath)
		{
			this.name = name;
			this.url = url;
			this.md5 = md5;
			this.filePath = filePath;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
		public String getMd5()
		{
			return md5;
		}

		public void setMd5(String md5)
		{
			this.md5 = md5;
		}
		public String getFilePath()
		{
			return filePath;
		}

		public void setFilePath(String filePath)
		{
			this.filePath = filePath;
		}
	}

	public static class Parser
	{
		public ButtonDrawableData parse(String json)
		{
			// Null or empty input yields null rather than an empty object, and so does malformed
			// JSON in the catch below.
			if (TextUtils.isEmpty(json))
			{
				return null;
			}
			try
			{
				JSONObject object = new JSONObject(json);
				ButtonDrawableData result = new ButtonDrawableData();
				// optJSONObject returns null for a missing or non-object key, which parseData
				// turns into a null state.
				result.setEnabled(parseData(object.optJSONObject("enabled")));
				result.setPressed(parseData(object.optJSONObject("pressed")));
				return result;
			}
			catch (JSONException e)
			{
				return null;
			}
		}

		private Data parseData(JSONObject object)
		{
			if (object == null)
			{
				return null;
			}
			// The null fallback leaves missing keys as null instead of empty strings, so hasFile
			// treats them as having no file.
			return new Data(object.optString("name", null), object.optString("url", null),
					object.optString("md5", null), object.optString("filePath", null));
		}
	}

	public static class Serelizer
	{
		public JSONObject serialize(ButtonDrawableData data, JSONObject target)
		{
			// Writes into the caller's object when one is given, so its other keys survive and
			// "enabled" and "pressed" are overwritten; otherwise a fresh object is used.
			JSONObject result = target != null ? target : new JSONObject();
			try
			{
				// data itself must be non-null; a null state is left out of the output rather than
				// written as a JSON value.
				if (data.getEnabled() != null)
				{
					result.put("enabled", serializeData(data.getEnabled()));
				}
				if (data.getPressed() != null)
				{
					result.put("pressed", serializeData(data.getPressed()));
				}
				return result;
			}
			catch (JSONException e)
			{
				return null;
			}
		}

		private JSONObject serializeData(Data data) throws JSONException
		{
			JSONObject object = new JSONObject();
			object.put("name", data.getName());
			object.put("url", data.getUrl());
			object.put("md5", data.getMd5());
			object.put("filePath", data.getFilePath());
			return object;
		}
	}

	public Data getEnabled()
	{
		return enabled;
	}

	public void setEnabled(Data enabled)
	{
		this.enabled = enabled;
	}

	public Data getPressed()
	{
		return pressed;
	}

	public void setPressed(Data pressed)
	{
		this.pressed = pressed;
	}
}
