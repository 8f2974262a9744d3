package com.mirabex.tunekast3.modules;

/**
 * Adobe Omniture (settings supportOmniture, omnitureRsid, omnitureServer): the module sets up the report suite the
 * OmnitureHelper's events go to. The Omniture SDK is not available here: it keeps them and logs the app's lifecycle it
 * would send.
 */
public class OmnitureModule extends ApplicationModule
{
	private String rsid;
	private String server;

	@Override
	public void initialize(Object... params)
	{
		rsid = (String) params[1];
		server = (String) params[2];
		wouldSend("lifecycle to " + server + ", report suite " + rsid);
	}
}
