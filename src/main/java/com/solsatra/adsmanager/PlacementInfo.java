package com.solsatra.adsmanager;

/**
 * What VungleAds keeps for one SDK placement: the ads location, the SDK placement id and the ad
 * type (1 = interstitial, 3 = incentivized).
 */
class PlacementInfo
{
	String adsLocation;
	String sdkLocation;
	int adType;
	
	PlacementInfo(String adsLocation, String sdkLocation, int adType)
	{
		this.adsLocation = adsLocation;
		this.sdkLocation = sdkLocation;
		this.adType = adType;
	}
}
