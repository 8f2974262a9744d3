package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

import java.util.Map;

/**
 * OneSignal push notifications, on when the setting supportOneSignal says so; the user's topics go to the OneSignal
 * module.
 */
@Singleton
public class OneSignalHelper
{
	@Inject
	Config config;

	@Inject
	ApplicationModuleFactory moduleFactory;

	public boolean supportedOneSignal()
	{
		return config.isEnabled("supportOneSignal");
	}

	public void sendTags(Map<String, String> tags)
	{
		ApplicationModule module = moduleFactory.getModule("OneSignal");
		if (module instanceof OneSignalModule)
		{
			((OneSignalModule) module).sendTags(tags);
		}
	}
}
