package com.mirabex.tunekast3.utils.ads;

/**
 * Told each step of an interstitial request (a {@link Status} code).
 */
public interface AdStatusListener
{
	/**
	 * @return {@link Status#SHOW} to have a received ad shown, {@link Status#DEFAULT} otherwise
	 */
	int onStatusChanged(int status, Object... args);
}
