package com.mirabex.tunekast3.modules;

/**
 * The advertising id provider of the app's store (settings supportAdIdProvider, store); AdIdProviderHelper asks it.
 * The stores' ad id SDKs are not available here: the module keeps the store and logs the request it would send.
 */
public class AdIdProviderModule extends ApplicationModule
{
	private String store;

	@Override
	public void initialize(Object... params)
	{
		store = (String) params[0];
		wouldSend("advertising id request to the " + store + " store");
	}
}
