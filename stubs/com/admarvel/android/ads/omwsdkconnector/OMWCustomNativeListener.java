// Stand-in for the AdMarvel SDK interface com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeListener
// (the SDK is not available here).
package com.admarvel.android.ads.omwsdkconnector;

public interface OMWCustomNativeListener
{
	void onNativeAdClicked();

	void onNativeAdFailedToReceived(int errorCode);

	void onNativeAdReceived(OMWCustomNativeAd nativeAd);
}
