package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/**
 * Adobe Omniture (SiteCatalyst) measurement: the app start with the station's call sign, calls to the station and
 * shares, to the report suite of the settings (supportOmniture, omnitureRsid, omnitureServer). The Omniture service is
 * not available here: what would be sent is logged.
 */
@Singleton
public class OmnitureHelper
{
	@Inject
	Config config;

	private volatile String callSign = "";

	private boolean isEnabled()
	{
		return config.isEnabled("supportOmniture");
	}

	private void send(String kind, String name)
	{
		if (isEnabled())
		{
			LogFactory.get().i(OmnitureHelper.class, "Omniture " + kind + " would be sent to " + config.getProperty("omnitureServer")
					+ " rsid=" + config.getProperty("omnitureRsid") + ": " + name + " callSign=" + callSign);
		}
	}

	public void onAppStart(Context context, String callSign)
	{
		this.callSign = callSign == null ? "" : callSign;
		send("state", "AppStart");
	}

	public void onCall(Context context)
	{
		send("action", "CallStation");
	}

	public void onShared(Context context)
	{
		send("action", "Share");
	}
}
