package com.mirabex.tunekast3.modules;

/**
 * comScore measurement (settings supportComScore, comScoreCustomerC2, comScorePublisherSecret, comScoreAppName). The
 * comScore SDK is not available here: the module keeps the publisher's data and logs the start it would send.
 */
public class ComScoreModule extends ApplicationModule
{
	private String customerC2;
	private String publisherSecret;
	private String appName;

	@Override
	public void initialize(Object... params)
	{
		customerC2 = (String) params[1];
		publisherSecret = (String) params[2];
		appName = (String) params[3];
		wouldSend("start of " + appName + ", publisher " + customerC2);
	}
}
