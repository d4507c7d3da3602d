/*
 * Connects the IronSource mediation SDK to the shared ad-manager base class for banners, rewarded
 * videos, interstitials and offer walls. Configure checks its inputs, builds one placement pool
 * per ad kind, registers the SDK listeners and starts the SDK. Each Request method takes a
 * placement from its pool and either reports an ad or puts the placement back. The listener
 * callbacks return placements to the pools when an ad closes or fails. Every read or write of the
 * shared fields, from request methods or SDK callbacks, happens inside a lock on this instance.
 */
package com.solsatra.adsmanager;

import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.HashMap;

public class IronSource extends BaseAdsProvider
{
	/**
	 * Pools of placement names, one per ad kind; each is built in Configure, so a Request method
	 * called before a successful Configure reaches a null pool.
	 */
	JavaUtils.PlacementState banners;
	JavaUtils.PlacementState incentivized;
	JavaUtils.PlacementState interstitials;
	JavaUtils.PlacementState offerWalls;
	/**
	 * Banner objects keyed by the placement they were created for; a later request that yields the
	 * same placement replaces the earlier entry.
	 */
	HashMap<String, IronSourceBanner> bannersObjects = new HashMap<String, IronSourceBanner>();
	/**
	 * The ad currently on screen for each kind; callbacks act only when the matching field is
	 * non-null, and close or show-failure callbacks clear it.
	 */
	IronSourceIncentivized onScreenIncentivized;
	IronSourceInterstitial onScreenInterstitial;
	IronSourceOfferWall onScreenOfferWall;
	/**
	 * Readiness flags written by the SDK callbacks and read by the Request methods.
	 */
	boolean incentivizedAvailability = false;
	boolean interstitialAvailability = false;
	boolean offerWallAvailability = false;

	/**
	 * Placement waiting on the single pending interstitial load; an empty string means no load is
	 * pending.
	 */
	String currentlyLoadingInterstitialSdkLocation = "";

	/**
	 * The handle is passed unchanged to the base class.
	 */
	public IronSource(long handleToNative)
	{
		super(handleToNative);
	}

	/**
	 * Returns early after OnConfigurationFailed when configurationInfo lacks exactly four entries
	 * or appID is null or empty. In those cases no pool or listener is set up.
	 */
	public void Configure(String appID, String customID, String [] bannerSizes, String [] incentivizedPlacements, String [] interstitialPlacements, String [] offerWallPlacements, int [] configurationInfo)
	{
		if((configurationInfo == null) || (configurationInfo.length != 4))
		{
			JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[47]", "Configure", "Invalid configurationInfo");
			OnConfigurationFailed();
			return;
		}

		if(appID == null || appID.length() == 0)
		{
			JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[54]", "Configure", "Invalid appID");
			OnConfigurationFailed();
			return;
		}

		// extract flags
		boolean userConsent = (configurationInfo[0] == 1); // 1 if the user gave consent
		// Only the value 1 turns a flag on; for example {1, 0, 1, 0} gives consent and verbose
		// logs, and a value of 2 counts as off.
		boolean isFANRestricted = (configurationInfo[1] == 1); // 1 to use the fanrestricted segment
		boolean enableVerboseLogs = (configurationInfo[2] == 1); // 1 if enableVerboseLogs
		boolean isUsingNOSDK = (configurationInfo[3] == 1); // 1 to use the nosdk segment

		// always fill the state
		// populate placements (AKA sdkLocations)
		banners = new JavaUtils.PlacementState(bannerSizes);
		// The pools are filled before the SDK calls below, so they exist even when an SDK call
		// throws and the catch reports failure.
		interstitials = new JavaUtils.PlacementState(interstitialPlacements);
		incentivized = new JavaUtils.PlacementState(incentivizedPlacements);
		offerWalls = new JavaUtils.PlacementState(offerWallPlacements);

		try
		{
			// With verbose logging on, adapter debug output is enabled and the SDK's integration
			// check runs against the shared activity.
			if(enableVerboseLogs)
			{
				JavaUtils.AdsManagerLogWarning("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[73]", "Configure", "IronSource VERBOSE LOGS ENABLED!");
				com.ironsource.mediationsdk.IronSource.setAdaptersDebug(true);
				com.ironsource.mediationsdk.integration.IntegrationHelper.validateIntegration(AdsManager.activity);
			}

			// Both segment checks can pass; each makes its own setSegment call, in this order.
			if (isFANRestricted)
			{
				IronSourceSegment segment = new IronSourceSegment();
				segment.setSegmentName("fanrestricted");
				com.ironsource.mediationsdk.IronSource.setSegment(segment);
				JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[83]", "Configure", "Using the fanrestricted segment");
			}

			if (isUsingNOSDK)
			{
				IronSourceSegment segment = new IronSourceSegment();
				segment.setSegmentName("nosdk");
				com.ironsource.mediationsdk.IronSource.setSegment(segment);
				JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[91]", "Configure", "Using the nosdk segment");
			}

			// All three listeners, consent and the user id are set before init, so they are in
			// place when the SDK starts.
			com.ironsource.mediationsdk.IronSource.setInterstitialListener(new com.ironsource.mediationsdk.sdk.InterstitialListener()
			{

				@Override
				public void onInterstitialAdReady() 
				{
					// Runs on an SDK callback while the Request methods may run on other threads,
					// so shared state is only touched under the instance lock.
					synchronized (IronSource.this)
					{
						interstitialAvailability = true;
						JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[99]", "IronSource interstitial availabillity changed to", "(" + interstitialAvailability + ")");
						
						// A ready signal with no pending placement marks the flag but reports no
						// ad.
						if (currentlyLoadingInterstitialSdkLocation.isEmpty())
						{
							return;
						}

						// The ad object is bound to the placement that started the load; the
						// marker is then cleared so RequestInterstitial may start another load.
						IronSourceInterstitial interstitial = new IronSourceInterstitial(IronSource.this, currentlyLoadingInterstitialSdkLocation);
						currentlyLoadingInterstitialSdkLocation = "";

						OnInterstitialAvailable(interstitial);
					}
				}

				// On a failed load the pending placement goes back to its pool and the marker is
				// reset, which lets a later request try again.
				@Override
				public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) 
				{
					synchronized (IronSource.this)
					{
						if(ironSourceError != null)
						{
							String message = ironSourceError.getErrorMessage();
							JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[116]", "OnInterstitialLoadError", "errorCode = (" + ironSourceError.getErrorCode() + "), errorMessage = (" + message + ")");
						}

						// placement needs to be made available again
						interstitials.PushPlacement(currentlyLoadingInterstitialSdkLocation);

						currentlyLoadingInterstitialSdkLocation = "";
					}
				}

				// Open, click and close reach the on-screen interstitial with its own placement
				// name.
				@Override
				public void onInterstitialAdOpened() 
				{
					synchronized (IronSource.this)
					{
						if (onScreenInterstitial != null)
						{
							onScreenInterstitial.OnDisplay(onScreenInterstitial.sdkLocation);
						}
					}
				}

				@Override
				public void onInterstitialAdClosed() 
				{
					synchronized (IronSource.this)
					{
						if (onScreenInterstitial != null)
						{
							// The close is reported before the placement is returned and the
							// reference cleared, since the placement name is read from that
							// reference.
							onScreenInterstitial.OnClose(onScreenInterstitial.sdkLocation);

							// free the currently used interstitial 
							interstitials.PushPlacement(onScreenInterstitial.sdkLocation);
							onScreenInterstitial = null;
							OnResumeGameAudio();
						}
					}
				}

				@Override
				public void onInterstitialAdShowSucceeded() {}

				// A show failure also clears the ready flag, so the next RequestInterstitial may
				// start a fresh load.
				@Override
				public void onInterstitialAdShowFailed(IronSourceError error) 
				{
					synchronized (IronSource.this)
					{
						interstitialAvailability = false;

						// When the SDK gives no error object, ERROR_UNKNOWN and "none" are what
						// get logged and reported.
						int errorCode = JavaUtils.Errors.ERROR_UNKNOWN;
						String errorMessage = "none";
						if(error != null)
						{
							errorCode = error.getErrorCode();
							errorMessage = error.getErrorMessage();
						}

						JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[157]", "onInterstitialAdShowFailed", "errorCode = (" + errorCode + "), errorMessage = (" + errorMessage + ")  sdkLocation = (" + (onScreenInterstitial != null ? onScreenInterstitial.sdkLocation : "") + ")");

						if (onScreenInterstitial != null)
						{
							onScreenInterstitial.OnShowError(errorCode, onScreenInterstitial.sdkLocation);
							// free the currently used interstitial 
							interstitials.PushPlacement(onScreenInterstitial.sdkLocation);
							OnResumeGameAudio();
							onScreenInterstitial = null;
						}
					}
				}

				@Override
				public void onInterstitialAdClicked() 
				{
					synchronized (IronSource.this)
					{
						if (onScreenInterstitial != null)
						{
							onScreenInterstitial.OnClick(onScreenInterstitial.sdkLocation);
						}
					}
				}
			});

			// Rewarded videos are never loaded on request; the SDK itself pushes availability
			// changes, which RequestIncentivized reads.
			com.ironsource.mediationsdk.IronSource.setRewardedVideoListener(new com.ironsource.mediationsdk.sdk.RewardedVideoListener()
			{
				@Override
				public void onRewardedVideoAdOpened()
				{
					synchronized (IronSource.this)
					{
						if (onScreenIncentivized != null)
						{
							onScreenIncentivized.OnDisplay(onScreenIncentivized.sdkLocation);
						}
					}
				}

				@Override
				public void onRewardedVideoAdStarted() {}

				@Override
				public void onRewardedVideoAdEnded() {}

				// Closing returns the video's placement to the pool, drops the on-screen reference
				// and resumes game audio.
				@Override
				public void onRewardedVideoAdClosed() 
				{
					synchronized (IronSource.this)
					{
						if (onScreenIncentivized != null)
						{
							onScreenIncentivized.OnClose(onScreenIncentivized.sdkLocation);

							// free the currently used video 
							incentivized.PushPlacement(onScreenIncentivized.sdkLocation);
							onScreenIncentivized = null;
							OnResumeGameAudio();
						}
					}
				}

				// This flag alone decides whether RequestIncentivized reports an ad or returns the
				// placement.
				@Override
				public void onRewardedVideoAvailabilityChanged(boolean available) 
				{	
					synchronized (IronSource.this)
					{
						incentivizedAvailability = available;
						JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[202]", "IronSource incentivized availabillity changed to", "(" + incentivizedAvailability + ")");
					}
				}

				// Same cleanup as a close, but the error code goes to OnShowError in place of
				// OnClose.
				@Override
				public void onRewardedVideoAdShowFailed(com.ironsource.mediationsdk.logger.IronSourceError error)
				{
					synchronized (IronSource.this)
					{
						int errorCode = JavaUtils.Errors.ERROR_UNKNOWN;
						String errorMessage = "none";
						if(error != null)
						{
							errorCode = error.getErrorCode();
							errorMessage = error.getErrorMessage();
						}

						JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[231]", "onRewardedVideoAdShowFailed", "errorCode = (" + errorCode + "), errorMessage = (" + errorMessage + ")  sdkLocation = (" + (onScreenIncentivized != null ? onScreenIncentivized.sdkLocation : "") + ")");

						if (onScreenIncentivized != null)
						{
							onScreenIncentivized.OnShowError(errorCode, onScreenIncentivized.sdkLocation);
							// free the currently used video 
							incentivized.PushPlacement(onScreenIncentivized.sdkLocation);
							onScreenIncentivized = null;
							OnResumeGameAudio();
						}
					}
				}

				@Override
				public void onRewardedVideoAdClicked(com.ironsource.mediationsdk.model.Placement placement)
				{
					synchronized (IronSource.this)
					{
						if (onScreenIncentivized != null)
						{
							onScreenIncentivized.OnClick(onScreenIncentivized.sdkLocation);
						}
					}
				}

				// The reward is passed with the ad's UUID and a fixed true value.
				@Override
				public void onRewardedVideoAdRewarded(com.ironsource.mediationsdk.model.Placement placement) 
				{
					synchronized (IronSource.this)
					{
						if (onScreenIncentivized != null)
						{
							onScreenIncentivized.OnReward(onScreenIncentivized.UUID, true, onScreenIncentivized.sdkLocation);
						}
					}
				}
			});

			// Offer walls follow the rewarded video pattern: availability comes from the SDK and
			// the request methods read it.
			com.ironsource.mediationsdk.IronSource.setOfferwallListener(new com.ironsource.mediationsdk.sdk.OfferwallListener()
			{

				@Override
				public void onOfferwallAvailable(boolean offerWallAvailability)
				{
					synchronized (IronSource.this)
					{
						// The parameter shares the field's name, so the qualified name is needed
						// to write the field.
						IronSource.this.offerWallAvailability = offerWallAvailability;
						JavaUtils.AdsManagerLogInfo("E:/SB-2021.02.26/Externals/AdsManager/src/Modules/IronSource/Android/IronSource.java[231]", "IronSource offerWallAvailability availabillity changed to", "(" + IronSource.this.offerWallAvailability + ")");
					}
				}

				@Override
				public void onOfferwallOpened()
				{
					synchronized (IronSource.this)
					{
						if (onScreenOfferWall != null)
						{
							onScreenOfferWall.OnDisplay(onScreenOfferWall.sdkLocation);
						}
					}
				}

				// A failed show returns the placement and resumes audio just as a close does.
				@Override
				public void onOfferwallShowFailed(com.ironsource.mediationsdk.logger.IronSourceError error)
				{
					synchronized (IronSource.this)
					{
						int errorCode = JavaUtils.Errors.ERROR_UNKNOWN;
						String errorMessage = "none";
						if(error != null)
						{
							errorCode = error.getErrorCode();
							errorMessage = error.getErrorMessage();
						}

						JavaUtils.AdsManagerLogError("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[277]", "onOfferwallShowFailed", "errorCode = (" + errorCode + "), errorMessage = (" + errorMessage + ")");

						if (onScreenOfferWall != null)
						{
							onScreenOfferWall.OnShowError(errorCode, onScreenOfferWall.sdkLocation);
							// free the currently used offerwall 
							offerWalls.PushPlacement(onScreenOfferWall.sdkLocation);
							onScreenOfferWall = null;
							OnResumeGameAudio();
						}
					}
				}

				@Override
				public void onOfferwallClosed()
				{
					synchronized (IronSource.this)
					{
						if (onScreenOfferWall != null)
						{
							onScreenOfferWall.OnClose(onScreenOfferWall.sdkLocation);
							// free the currently used offerwall 
							offerWalls.PushPlacement(onScreenOfferWall.sdkLocation);
							onScreenOfferWall = null;
							OnResumeGameAudio();
						}
					}
				}

				// Credit callbacks return false and do no other work here.
				@Override
				public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) 
				{
					return false;
				}

				@Override
				public void onGetOfferwallCreditsFailed(com.ironsource.mediationsdk.logger.IronSourceError error)
				{}
			});

			// Consent and the user id are set before init.
			com.ironsource.mediationsdk.IronSource.setConsent(userConsent);
			JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[309]", "Configure", "User consent set= (" + userConsent + ")");
			JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[310]", "Configure", "ApplicationID=(" + appID + "), CustomID=(" + customID + "), User consent set= (" + userConsent + ")");
			com.ironsource.mediationsdk.IronSource.setUserId(customID);
			com.ironsource.mediationsdk.IronSource.init(AdsManager.activity, appID);

			// Success is reported only after init returns without throwing; any exception in the
			// block above reports failure.
			OnConfigurationSucceeded();
			JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[316]", "Configure", "OnConfigurationSucceeded");
		}
		catch (Exception e)
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[320]", "Configure", e);
			OnConfigurationFailed();
			JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[322]", "Configure", "OnConfigurationFailed");
		}
	}

	/**
	 * Every popped placement gets a new banner object; an empty string from the pool means none is
	 * free, and nothing happens.
	 */
	@Override
	public void RequestBanner()
	{
		synchronized (this)
		{
			// The placement leaves the pool here and is not put back in this method.
			String sdkLocation = banners.PopValidPlacement();
			if(sdkLocation.isEmpty())
			{
				return;
			}

			IronSourceBanner banner = new IronSourceBanner(this, sdkLocation);
			bannersObjects.put(sdkLocation, banner);
		}
	}

	/**
	 * Reports an ad at once when the SDK has signalled that a video is ready, otherwise puts the
	 * placement back.
	 */
	@Override
	public void RequestIncentivized() {
		synchronized (this)
		{
			String sdkLocation = incentivized.PopValidPlacement();
			if(sdkLocation.isEmpty())
			{
				return;
			}

			if (incentivizedAvailability)
			{
				IronSourceIncentivized incentivizedAd = new IronSourceIncentivized(this, sdkLocation);
				JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[361]", "OnIncentivizedAvailable", "");
				OnIncentivizedAvailable(incentivizedAd);
			}
			else
			{
				// Returning the placement leaves the pool unchanged, so a later request can use it
				// once the SDK reports a video.
				incentivized.PushPlacement(sdkLocation);
			}
		}
	}

	/**
	 * Starts at most one interstitial load at a time; the result comes back through
	 * onInterstitialAdReady or onInterstitialAdLoadFailed.
	 */
	@Override
	public void RequestInterstitial()
	{
		synchronized (this)
		{
			String sdkLocation = interstitials.PopValidPlacement();
			if(sdkLocation.isEmpty())
			{
				return;
			}

			// Example: a request for "menu" with nothing pending stores "menu" and loads; a second
			// request for "level" before the callback fails this check and returns "level" to the
			// pool.
			if (currentlyLoadingInterstitialSdkLocation.isEmpty() && !interstitialAvailability)
			{
				currentlyLoadingInterstitialSdkLocation = sdkLocation;
				com.ironsource.mediationsdk.IronSource.loadInterstitial();
			}
			else
			{
				interstitials.PushPlacement(sdkLocation);
			}
		}
	}

	/**
	 * Works like RequestIncentivized, using the offer wall flag set by onOfferwallAvailable.
	 */
	@Override
	public void RequestOfferWall()
	{
		synchronized (this)
		{
			String sdkLocation = offerWalls.PopValidPlacement();
			if(sdkLocation.isEmpty())
			{
				return;
			}

			if (offerWallAvailability)
			{
				IronSourceOfferWall offerwall = new IronSourceOfferWall(this, sdkLocation);
				JavaUtils.AdsManagerLogInfo("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/IronSource/Android/IronSource.java[378]", "OnOfferWallAvailable", "");
				OnOfferWallAvailable(offerwall);
			}
			else
			{
				// With no offer wall available, the placement goes back so the pool keeps its
				// size.
				offerWalls.PushPlacement(sdkLocation);
			}
		}
	}
}
