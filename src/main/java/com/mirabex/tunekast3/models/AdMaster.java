package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AdMaster
{
	private List<AdType> adTypes = new ArrayList<AdType>();
	private PrerollAudioParameters prerollAudioParameters = new PrerollAudioParameters();

	public AdType byName(String name)
	{
		for (AdType type : adTypes)
		{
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
