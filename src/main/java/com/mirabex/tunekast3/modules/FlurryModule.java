package com.mirabex.tunekast3.modules;

/**
 * Flurry analytics (settings supportFlurry, flurryApiKey). The Flurry SDK is not available here: the module keeps the
 * app's key and logs the session it would start.
 */
public class FlurryModule extends ApplicationModule
{
	private String apiKey;

	@Override
	public void initialize(Object... params)
	{
		apiKey = (String) params[1];
		wouldSend("session start, api key " + apiKey);
	}
}
