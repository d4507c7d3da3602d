package com.solsatra.adsmanager;

/**
 * What VungleAds keeps for one SDK placement: a is the ads location, b the SDK placement id,
 * c the ad type (1 = interstitial, 3 = incentivized).
 */
class f
{
	String a;
	String b;
	int c;
	
	f(String adsLocation, String sdkLocation, int adType)
	{
		a = adsLocation;
		b = sdkLocation;
		c = adType;
	}
}
