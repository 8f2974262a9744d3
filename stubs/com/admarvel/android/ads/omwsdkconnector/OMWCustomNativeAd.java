// Stand-in for the AdMarvel SDK class com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd (the SDK is not available here).
package com.admarvel.android.ads.omwsdkconnector;

public class OMWCustomNativeAd
{
}
