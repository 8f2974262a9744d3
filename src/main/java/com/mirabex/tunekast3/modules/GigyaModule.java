package com.mirabex.tunekast3.modules;

/**
 * Gigya sign-in (settings supportGigya, gigyaApiKey, gigyaScreenSetLogin, gigyaScreenSetUpdateProfile, gigyaRegSource,
 * gigyaSiteID, gigyaCloseAppWhenBackPressed); GigyaHelper shows its screens. The Gigya SDK is not available here: the
 * module keeps the site's data and logs the set-up it would send.
 */
public class GigyaModule extends ApplicationModule
{
	private String apiKey;
	private String screenSetLogin;
	private String screenSetUpdateProfile;
	private String regSource;
	private String siteId;
	private boolean closeAppWhenBackPressed;

	@Override
	public void initialize(Object... params)
	{
		apiKey = (String) params[1];
		screenSetLogin = (String) params[2];
		screenSetUpdateProfile = (String) params[3];
		regSource = (String) params[4];
		siteId = (String) params[5];
		closeAppWhenBackPressed = Boolean.TRUE.equals(params[6]);
		wouldSend("set-up, api key " + apiKey + ", site " + siteId + ", screen-sets " + screenSetLogin + " and "
				+ screenSetUpdateProfile + ", registration source " + regSource + ", close app on back " + closeAppWhenBackPressed);
	}
}
