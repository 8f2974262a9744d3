package com.mirabex.tunekast3.modules;

/**
 * Nielsen audience measurement (settings supportNielsen, nielsenAppId, nielsenStationType, nielsenDebug). The Nielsen
 * SDK is not available here: the module keeps the app's data, logs the start it would send and names the Nielsen
 * opt-out page of the app id, on which the user makes the choice.
 */
public class NielsenModule extends ApplicationModule
{
	static final String OPT_OUT_URL = "http://priv-policy.imrworldwide.com/priv/mobile/us/en/optout.html";

	private String appId;
	private String stationType;
	private boolean debug;

	@Override
	public void initialize(Object... params)
	{
		appId = (String) params[0];
		stationType = (String) params[1];
		debug = Boolean.TRUE.equals(params[2]);
		wouldSend("app start, app id " + appId + ", station type " + stationType + ", debug " + debug);
	}

	public String getOptOutUrl()
	{
		return OPT_OUT_URL + "?appid=" + appId;
	}
}
