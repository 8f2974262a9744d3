// Stand-in for the AdMarvel SDK interface com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener
// (the SDK is not available here).
package com.admarvel.android.ads.internal.mediation;

import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;

public interface AdMarvelAdapterListener
{
	void onFailedToReceiveAd(int errorCode, String errorReason);

	void onClickAd(String url);

	void onReceiveNativeAd(OMWCustomNativeAd nativeAd);
}
