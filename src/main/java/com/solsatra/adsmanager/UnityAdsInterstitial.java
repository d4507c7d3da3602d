package com.solsatra.adsmanager;

import com.solsatra.adsmanager.Interstitial.BaseInterstitialObject;

/**
 * Unity interstitial ad that derives from the base interstitial object
 */
public class UnityAdsInterstitial extends BaseInterstitialObject
{
	/**
	 * placement which was provided in the unity ad
	 */
	public String sdkLocation;

	/**
	 * pointer to the parent UnityAd instance which created this object
	 */
	private UnityAds parent;

	public UnityAdsInterstitial(UnityAds parent, final String sdkLoc) {
		super(parent);
		sdkLocation = sdkLoc;
		this.parent = parent;
	}

	@Override
	public void Show(String format, String debugInfos) {
		// Registered as on-screen before showing, so the parent's callbacks can match this object
		// by placement id.
		parent.onScreenInterstitial = this;

		JavaUtils.PostAndLogException(AdsManager.hostView, new Runnable()
		{
			@Override
			public void run() {
				com.unity3d.ads.UnityAds.show(AdsManager.activity, sdkLocation);
			}
		}, new Runnable()
		{
			@Override
			public void run() {
				OnShowError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, sdkLocation);
			}
		});
	}

	@Override
	public boolean IsValid() {
		return com.unity3d.ads.UnityAds.isReady(sdkLocation);
	}

	@Override
	public void Close() {
		//unity interstitial does not support this
	}

	@Override
	public void Destroy() {
		//unity interstitial does not support this
	}
}
