package com.solsatra.adsmanager;

import com.solsatra.adsmanager.Incentivized.BaseIncentivizedObject;
import com.unity3d.ads.metadata.PlayerMetaData;

/**
 * Unity Incentivized ad that derives from the base incentivized object
 */
public class UnityAdsIncentivized extends BaseIncentivizedObject
{
	// ***************************************************************************************
	// Fields
	// ***************************************************************************************

	/**
	 * placement which was provided in the unity ad
	 */
	public String sdkLocation;

	/**
	 * the unique id for this incentivized ad display which will get
	 * sent through the OnReward method
	 */
	public String UUID;

	/**
	 * pointer to the parent UnityAd instance which created this object
	 */
	private UnityAds parent;

	// ***************************************************************************************
	// Constructor
	// ***************************************************************************************

	public UnityAdsIncentivized(UnityAds parent, final String sdkLoc) {
		super(parent);
		sdkLocation = sdkLoc;
		this.parent = parent;
	}

	// ***************************************************************************************
	// Base Incentivized functions overrides
	// ***************************************************************************************

	@Override
	public void Show(String serverId, String userId, String uuid, String customData) {
		// Registered as on-screen before showing, so the parent's callbacks can match this object
		// by placement id.
		parent.onScreenIncentivized = this;
		UUID = uuid;

		// Example: userId "u1", serverId "s2", uuid "x" and empty customData give "u1|s2|x". With
		// customData "c" the result is "u1|s2|x|c". customData must not be null.
		final String sid = userId + "|" + serverId + "|" + uuid + (customData.length() == 0 ? "" : ("|" + customData));
		JavaUtils.AdsManagerLogInfo("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAdsIncentivized.java[25]", "Show", "sid = (" + sid + ")");
		PlayerMetaData playerMetaData = new PlayerMetaData(AdsManager.activity);
		playerMetaData.setServerId(sid);
		// Committed before the show is posted.
		playerMetaData.commit();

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
		// Validity follows the SDK's ready state for the placement, not any local state.
		return com.unity3d.ads.UnityAds.isReady(sdkLocation);
	}

	@Override
	public void Close() {
		//unity incentivized does not support this
	}

	@Override
	public void Destroy() {
		//unity incentivized does not support this
	}
}
