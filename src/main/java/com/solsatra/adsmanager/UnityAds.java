/*
 * Connects the Unity Ads SDK to the ads manager, with this object acting as the SDK's listener.
 * Configure records which placement ids are interstitial and which are incentivized, sets the
 * consent metadata and initializes the SDK. When the SDK reports a placement ready, the id is
 * taken from its PlacementState and wrapped in a new UnityAdsIncentivized or UnityAdsInterstitial,
 * which is handed to the base provider. UnityAdsIncentivized.Show sets onScreenIncentivized, and
 * the click, start and finish callbacks compare the reported id against onScreenIncentivized and
 * onScreenInterstitial. The finish callback puts the id back into its state.
 */
package com.solsatra.adsmanager;

import android.os.Build;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;

/**
 * Provider for Unity ads, implementing {@link IUnityAdsExtendedListener}
 */
public class UnityAds extends BaseAdsProvider implements IUnityAdsExtendedListener
{
	// ***************************************************************************************
	// Constants
	// ***************************************************************************************

	/**
	 * the lowest accepted API level
	 */
	private static final int MINIMUM_API_LEVEL = Build.VERSION_CODES.KITKAT;

	// ***************************************************************************************
	// Fields
	// ***************************************************************************************

	/**
	 * storage for local interstitials
	 */
	private JavaUtils.PlacementState interstitials;

	/**
	 * storage for local rewarded ads
	 */
	private JavaUtils.PlacementState incentivizedAds;

	/**
	 * current displayed incentivized ad
	 */
	public UnityAdsIncentivized onScreenIncentivized;

	/**
	 * current displayed interstitial
	 */
	public UnityAdsInterstitial onScreenInterstitial;

	// ***************************************************************************************
	// Constructor
	// ***************************************************************************************

	public UnityAds(long handleToNative) {
		super(handleToNative);
	}

	// ***************************************************************************************
	// External functions
	// ***************************************************************************************

	/**
	 * Try to initiate the Unity SDK and store placement ids for later retrieval
	 * @param appId the Unity SDK main parameter
	 * @param incentivizedPlacements placements which are considered incentivized
	 * @param interstitialPlacements placements which are considered interstitials
	 * @param userConsent the GDPR consent passed to the Unity SDK
	 * @param debug if this is set to true, the Unity SDK debug mode is enabled
	 * @param testAds if this is set to true, test ads will be loaded instead of real ads
	 */
	public void Configure(String appId, String[] incentivizedPlacements, String[] interstitialPlacements, boolean userConsent, boolean debug, boolean testAds) {
		// These guards run before any SDK call: below KITKAT, or with a null or empty appId,
		// OnConfigurationFailed is sent and no placement state is created.
		if (Build.VERSION.SDK_INT < MINIMUM_API_LEVEL)
		{
			JavaUtils.AdsManagerLogError("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[25]", "Configure", "Current API level is lower than the accepted API level: " + MINIMUM_API_LEVEL + ". Unity SDK will not be configured");
			OnConfigurationFailed();
			return;
		}

		if (appId == null || appId.length() == 0)
		{
			JavaUtils.AdsManagerLogError("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[32]", "Configure", "Invalid appID");
			OnConfigurationFailed();
			return;
		}

		// The placement lists are stored before initialize, so that ready callbacks arriving once
		// the SDK starts can find them.
		interstitials = new JavaUtils.PlacementState(interstitialPlacements);
		incentivizedAds = new JavaUtils.PlacementState(incentivizedPlacements);

		if (debug)
		{
			com.unity3d.ads.UnityAds.setDebugMode(true);
			JavaUtils.AdsManagerLogWarning("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[43]", "Configure", "UNITY VERBOSE LOGS ENABLED!");
		}

		// Consent metadata is committed before initialize, so it is already in place when the SDK
		// starts.
		MetaData gdprMetaData = new MetaData(AdsManager.activity.getApplicationContext());
		gdprMetaData.set("gdpr.consent", userConsent);
		JavaUtils.AdsManagerLogInfo("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[48]", "Configure", "User consent set= (" + userConsent + ")");
		gdprMetaData.commit();

		try {
			// The last argument switches the SDK to test mode; a thrown exception ends
			// configuration with OnConfigurationFailed.
			com.unity3d.ads.UnityAds.initialize(AdsManager.activity, appId, this, testAds);
		} catch (Exception e) {
			JavaUtils.LogException("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[58]", "Configure", e);
			OnConfigurationFailed();
			JavaUtils.AdsManagerLogInfo("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[60]", "Configure", "OnConfigurationFailed");
			return;
		}

		if (testAds)
		{
			JavaUtils.AdsManagerLogWarning("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[66]", "Configure", "UNITY TEST ADS ENABLED!");
		}

		// Success is reported as soon as initialize returns, before any placement has become
		// ready.
		OnConfigurationSucceeded();
		JavaUtils.AdsManagerLogInfo("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[70]", "Configure", "OnConfigurationSucceeded");
	}

	// ***************************************************************************************
	// Overrides Unity SDK interface
	// ***************************************************************************************

	@Override
	public void onUnityAdsClick(String placementId) {
		// The incentivized ad is checked first. A click is forwarded only when its placement id
		// equals the on-screen ad's sdkLocation; otherwise it is ignored.
		if (onScreenIncentivized != null && onScreenIncentivized.sdkLocation.equals(placementId))
		{
			onScreenIncentivized.OnClick(onScreenIncentivized.sdkLocation);
		}
		else if (onScreenInterstitial != null && onScreenInterstitial.sdkLocation.equals(placementId))
		{
			onScreenInterstitial.OnClick(onScreenInterstitial.sdkLocation);
		}
	}

	@Override
	public void onUnityAdsReady(String placementId) {
		// An id is wrapped only when PopSpecificPlacement returns true for its list. The
		// incentivized list is tried first, so an id listed in both is treated as incentivized.
		// For example, with interstitialPlacements {"video"} and no incentivized ids,
		// ready("video") creates a UnityAdsInterstitial, and onUnityAdsFinish later pushes "video"
		// back into interstitials.
		if (incentivizedAds.PopSpecificPlacement(placementId))
		{
			OnIncentivizedAvailable(new UnityAdsIncentivized(this, placementId));
		}
		else if (interstitials.PopSpecificPlacement(placementId))
		{
			OnInterstitialAvailable(new UnityAdsInterstitial(this, placementId));
		}
	}

	@Override
	public void onUnityAdsStart(String placementId) {
		// Game audio is paused on every start event, even when the placement matches no on-screen
		// ad.
		OnPauseGameAudio();

		if (onScreenIncentivized != null && onScreenIncentivized.sdkLocation.equals(placementId))
		{
			onScreenIncentivized.OnDisplay(onScreenIncentivized.sdkLocation);
		}
		else if (onScreenInterstitial != null && onScreenInterstitial.sdkLocation.equals(placementId))
		{
			onScreenInterstitial.OnDisplay(onScreenInterstitial.sdkLocation);
		}
	}

	@Override
	public void onUnityAdsFinish(String placementId, com.unity3d.ads.UnityAds.FinishState result) {
		if (onScreenIncentivized != null && onScreenIncentivized.sdkLocation.equals(placementId))
		{
			// The id goes back into its PlacementState before the reward and close events, so a
			// later ready callback can pop it again.
			incentivizedAds.PushPlacement(placementId);
			// The reward flag is true only for FinishState.COMPLETED; a SKIPPED or ERROR finish
			// sends OnReward with false, then OnClose.
			onScreenIncentivized.OnReward(onScreenIncentivized.UUID, result == com.unity3d.ads.UnityAds.FinishState.COMPLETED, onScreenIncentivized.sdkLocation);
			onScreenIncentivized.OnClose(onScreenIncentivized.sdkLocation);
		}
		else if (onScreenInterstitial != null && onScreenInterstitial.sdkLocation.equals(placementId))
		{
			interstitials.PushPlacement(placementId);
			onScreenInterstitial.OnClose(onScreenInterstitial.sdkLocation);
		}
		// Audio resumes after every finish event, matched or not, pairing with the pause in
		// onUnityAdsStart.
		OnResumeGameAudio();
	}

	@Override
	public void onUnityAdsError(com.unity3d.ads.UnityAds.UnityAdsError unityAdsError, String message) {
		// SDK errors are only logged here; no load or show error callback is raised for them.
		JavaUtils.AdsManagerLogError("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/UnityAds/Android/UnityAds.java[123]", "onUnityAdsError", "unityAdsError = (" + unityAdsError.toString() + "), message = (" + message + ")");
	}

	/**
	 * Placement state changes are ignored; availability comes only from onUnityAdsReady.
	 */
	@Override
	public void onUnityAdsPlacementStateChanged(String placementId, com.unity3d.ads.UnityAds.PlacementState oldState, com.unity3d.ads.UnityAds.PlacementState newState) {
	}
}
