/*
 * Ad configuration: named ad types, each carrying its raw JSON settings, plus pre-roll audio
 * parameters. Types are looked up by name, and a type's JSON is read for its list of providers.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AdMaster
{
	private List<AdType> adTypes = new ArrayList<AdType>();
	/**
	 * Starts as an empty instance, so the getter returns non-null until a setter passes null.
	 */
	private PrerollAudioParameters prerollAudioParameters = new PrerollAudioParameters();

	public AdType byName(String name)
	{
		for (AdType type : adTypes)
		{
			// Matching ignores case and the first match wins, so "Banner" finds a type named
			// "banner". Types without a name are skipped, and a null argument matches nothing.
			if (type.getName() != null && type.getName().equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return null;
	}

	public static class AdType
	{
		private String name;
		private JSONObject data;

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public JSONObject getData()
		{
			return data;
		}

		public void setData(JSONObject data)
		{
			this.data = data;
		}

		/**
		 * The ad providers the type names, in order: its "providers" list, or its single "provider".
		 */
		public static List<String> providersOf(AdType adType)
		{
			List<String> result = new ArrayList<String>();
			JSONObject data = adType == null ? null : adType.getData();
			if (data == null)
			{
				return result;
			}
			// A "providers" array takes precedence even when it is empty or every entry is
			// dropped; "provider" is then not consulted.
			JSONArray list = data.optJSONArray("providers");
			if (list != null)
			{
				for (int i = 0; i < list.length(); i++)
				{
					// Entries that give no text, or empty text, are left out; the rest keep their
					// order.
					String name = list.optString(i, null);
					if (name != null && name.length() > 0)
					{
						result.add(name);
					}
				}
			}
			else if (data.optString("provider", "").length() > 0)
			{
				result.add(data.optString("provider"));
			}
			return result;
		}
	}

	public static class PrerollAudioParameters
	{
		private String preRollAudioUrl;
		private boolean prerollVideoPrerollAudioEnabled;

		public String getPreRollAudioUrl()
		{
			return preRollAudioUrl;
		}

		public void setPreRollAudioUrl(String preRollAudioUrl)
		{
			this.preRollAudioUrl = preRollAudioUrl;
		}

		public boolean isPrerollVideoPrerollAudioEnabled()
		{
			return prerollVideoPrerollAudioEnabled;
		}

		public void setPrerollVideoPrerollAudioEnabled(boolean prerollVideoPrerollAudioEnabled)
		{
			this.prerollVideoPrerollAudioEnabled = prerollVideoPrerollAudioEnabled;
		}
	}

	public List<AdType> getAdTypes()
	{
		return adTypes;
	}

	public void setAdTypes(List<AdType> adTypes)
	{
		this.adTypes = adTypes;
	}

	public PrerollAudioParameters getPrerollAudioParameters()
	{
		return prerollAudioParameters;
	}

	public void setPrerollAudioParameters(PrerollAudioParameters prerollAudioParameters)
	{
		this.prerollAudioParameters = prerollAudioParameters;
	}
}
