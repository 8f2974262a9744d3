/*
 * Integer codes for the steps of an interstitial request and for the listener's answers. print
 * turns a code into its constant's name. The codes are not contiguous, so print falls back to a
 * numbered name for any code it has no case for.
 */
package com.mirabex.tunekast3.utils.ads;

/**
 * The steps of an interstitial request, as {@link AdStatusListener} is told them, and the listener's answers.
 */
public class Status
{
	public static final int RECEIVED = 1;
	public static final int FAIL_TO_RECEIVE = 2;
	public static final int FAIL_TO_SHOW = 4;
	public static final int DISPLAYED = 5;
	public static final int CLOSED = 6;
	public static final int NO_MORE_PROVIDERS = 9;
	public static final int CLOSED_NO_AUDIO = 10;

	/**
	 * These two are the listener's answers, kept at 100 and above so they never equal one of the
	 * step codes above.
	 */
	public static final int DEFAULT = 100;
	public static final int SHOW = 101;

	public static String print(int status)
	{
		switch (status)
		{
			case RECEIVED:
				return "RECEIVED";
			case FAIL_TO_RECEIVE:
				return "FAIL_TO_RECEIVE";
			case FAIL_TO_SHOW:
				return "FAIL_TO_SHOW";
			case DISPLAYED:
				return "DISPLAYED";
			case CLOSED:
				return "CLOSED";
			case NO_MORE_PROVIDERS:
				return "NO_MORE_PROVIDERS";
			case CLOSED_NO_AUDIO:
				return "CLOSED_NO_AUDIO";
			// A code with no case, such as 3 or 100, prints as "STATUS_3" or "STATUS_100".
			default:
				return "STATUS_" + status;
		}
	}
}
