package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

/**
 * A screen that can show interstitials: {@link InterstitialController} asks it for one when one is due.
 */
public interface WithInterstitialRequest
{
	/**
	 * The controller's poll passes "interstitial" as both section name and place.
	 */
	void requestAdInterstitial(String sectionName, String place);

	/**
	 * Runs the request now if the screen is active, else when it becomes active.
	 */
	void addAdRequest(Runnable runnable);

	Activity asActivity();
}
