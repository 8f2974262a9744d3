package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/**
 * Nielsen audience measurement (settings supportNielsen, nielsenAppId). The opt-out page comes from the Nielsen SDK,
 * which is not available here, so there is none.
 */
@Singleton
public class NielsenHelper
{
	@Inject
	Config config;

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
		if (isValid())
		{
			LogFactory.get().i(NielsenHelper.class, "Nielsen SDK not available: no opt-out page");
		}
		return null;
	}
}
