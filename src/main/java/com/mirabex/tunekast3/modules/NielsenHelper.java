package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/**
 * Nielsen audience measurement (settings supportNielsen, nielsenAppId); the opt-out page is the Nielsen module's.
 */
@Singleton
public class NielsenHelper
{
	@Inject
	Config config;

	@Inject
	ApplicationModuleFactory moduleFactory;

	public boolean isValid()
	{
		String appId = config.getProperty("nielsenAppId");
		return config.isEnabled("supportNielsen") && appId != null && appId.length() > 0;
	}

	/**
	 * @return the Nielsen opt-out page, or null when there is none
	 */
	public String getOupOutUrl()
	{
		ApplicationModule module = moduleFactory.getModule("Nielsen");
		return isValid() && module instanceof NielsenModule ? ((NielsenModule) module).getOptOutUrl() : null;
	}
}
