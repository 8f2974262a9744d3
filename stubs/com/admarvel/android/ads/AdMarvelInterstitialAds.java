// Stand-in for the AdMarvel (Opera Mediaworks) SDK interstitial com.admarvel.android.ads.AdMarvelInterstitialAds.
// The SDK is not available here: a request goes the way of the AdMarvelView stand-in's, which answers, on the main thread,
// with a failure (no ad found), so there is never an ad to display.
package com.admarvel.android.ads;

import android.content.Context;

import java.util.Map;

public class AdMarvelInterstitialAds
{
	public interface AdMarvelInterstitialAdListener
	{
		void onReceiveInterstitialAd(AdMarvelInterstitialAds ads);

		void onFailedToReceiveInterstitialAd(AdMarvelInterstitialAds ads, int errorCode, String errorReason);

		void onInterstitialDisplayed(AdMarvelInterstitialAds ads);

		void onCloseInterstitialAd(AdMarvelInterstitialAds ads);
	}

	private final AdMarvelView view;

	public AdMarvelInterstitialAds(Context context)
	{
		view = new AdMarvelView(context);
	}

	public void setListener(final AdMarvelInterstitialAdListener listener)
	{
		view.setListener(new AdMarvelView.AdMarvelViewListener()
		{
			@Override
			public void onReceiveAd(AdMarvelView adView)
			{
				listener.onReceiveInterstitialAd(AdMarvelInterstitialAds.this);
			}

			@Override
			public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, String errorReason)
			{
				listener.onFailedToReceiveInterstitialAd(AdMarvelInterstitialAds.this, errorCode, errorReason);
			}
		});
	}

	public void requestNewInterstitialAd(Map<String, Object> targetParams, String partnerId, String siteId)
	{
		view.requestNewAd(targetParams, partnerId, siteId);
	}

	/**
	 * Shows the received ad; with no ad received there is nothing to show.
	 */
	public void displayInterstitial()
	{
	}
}
