package com.mirabex.tunekast3.modules;

import android.content.ContentResolver;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/**
 * The device's advertising id (settings supportAdIdProvider and store), remembered between starts. An empty id means
 * the user limits ad tracking. Amazon devices give it through the system settings; Google Play services, which give it
 * elsewhere, are not available here.
 */
@Singleton
public class AdIdProviderHelper
{
	static final String SHARED_AD_ID = "SHARED_AD_ID";

	@Inject
	android.app.Application context;

	@Inject
	Config config;

	/**
	 * @return the advertising id, "" when ad tracking is limited, null when it is not known
	 */
	public String getAdId()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_AD_ID, null);
	}

	public void requestUpdate()
	{
		if (!config.isEnabled("supportAdIdProvider"))
		{
			return;
		}
		String store = config.getProperty("store", "google");
		if ("amazon".equalsIgnoreCase(store))
		{
			ContentResolver resolver = context.getContentResolver();
			boolean limited = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0;
			String id = limited ? "" : Settings.Secure.getString(resolver, "advertising_id");
			if (id != null)
			{
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_AD_ID, id).apply();
			}
			LogFactory.get().i(AdIdProviderHelper.class, "advertising id updated, limited=" + limited);
		}
		else
		{
			LogFactory.get().i(AdIdProviderHelper.class, "advertising id of store " + store + " is not available");
		}
	}
}
