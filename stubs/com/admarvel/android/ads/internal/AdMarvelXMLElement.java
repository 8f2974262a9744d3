// Stand-in for the AdMarvel SDK class com.admarvel.android.ads.internal.AdMarvelXMLElement (the SDK is not available here).
package com.admarvel.android.ads.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdMarvelXMLElement
{
	private final Map<String, ArrayList<AdMarvelXMLElement>> children = new HashMap<String, ArrayList<AdMarvelXMLElement>>();
	private final Map<String, String> attributes = new HashMap<String, String>();
	private String data;

	public Map<String, ArrayList<AdMarvelXMLElement>> getChildren()
	{
		return children;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public String getData()
	{
		return data;
	}

	void setData(String data)
	{
		this.data = data;
	}

	void addChild(String name, AdMarvelXMLElement child)
	{
		ArrayList<AdMarvelXMLElement> list = children.get(name);
		if (list == null)
		{
			list = new ArrayList<AdMarvelXMLElement>();
			children.put(name, list);
		}
		list.add(child);
	}
}
