package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/**
 * OneSignal push notifications, on when the setting supportOneSignal says so.
 */
@Singleton
public class OneSignalHelper
{
	@Inject
	Config config;

	public boolean supportedOneSignal()
	{
		return config.isEnabled("supportOneSignal");
	}
}
