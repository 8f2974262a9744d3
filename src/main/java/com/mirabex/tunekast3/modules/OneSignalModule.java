package com.mirabex.tunekast3.modules;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OneSignal push notifications (setting supportOneSignal): subscribes the device and sends the topics the user chose
 * as tags ("1" subscribed, "0" not). The OneSignal SDK is not available here: the module keeps the tags and logs what
 * it would send.
 */
public class OneSignalModule extends ApplicationModule
{
	private Context context;
	private final Map<String, String> tags = new LinkedHashMap<String, String>();

	@Override
	public void initialize(Object... params)
	{
		context = (Context) params[0];
		wouldSend("subscription of " + context.getPackageName());
	}

	public synchronized void sendTags(Map<String, String> tags)
	{
		this.tags.putAll(tags);
		wouldSend("tags " + tags);
	}

	public synchronized Map<String, String> getTags()
	{
		return new LinkedHashMap<String, String>(tags);
	}
}
