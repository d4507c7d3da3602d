/*
 * Bridges the Vungle ads SDK to a native side. Each load, show and SDK callback becomes a numbered
 * event (ad type, placement, event id, reward data, app-side location) passed through one native
 * method. Configure initialises the SDK on the host view's thread and must run before any load or
 * show, because it creates the placement map those calls read. Load methods record which app-side
 * location and ad type each placement id belongs to. The asynchronous load and play callbacks look
 * that record up by placement id to fill in their events. Show methods first announce a request,
 * then either play the cached ad or report an error at once.
 */
package com.solsatra.adsmanager;

import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.HashMap;

/**
 * Static-only holder: all state lives in two static fields shared by every call and every SDK
 * callback.
 */
class VungleAds
{
	// Ad type ids: 1 = interstitial, 3 = incentivized
	// Event ids: 0 = loaded, 1 = view, 2 = error, 3 = clicked, 4 = finished, 5 = request,
	// 6 = reward, 10 = load failed, 11 = configuration succeeded, 12 = configuration failed
	static String customId; 
	/**
	 * Maps an SDK placement id to the app location and ad type registered by a load call. It stays
	 * null until Configure runs, so a load before Configure throws NullPointerException.
	 */
	static HashMap<String, PlacementInfo> placements;
 
	/////////////////////////////////////////////////////////////////
	// Methods
	/////////////////////////////////////////////////////////////////
	
	/*Configure Method. 
	Initializes the Vungle SDK on the AdsManager handler and notifies
	ADS_SDK_CONFIGURATION_SUCCEEDED or ADS_SDK_CONFIGURATION_FAILED.*/	

	public static void Configure(final String appID, final String customId, final boolean gdpr)
	{
		// Each Configure call replaces the map, so placements registered earlier are forgotten.
		// Their pending load callbacks then return silently, and their play callbacks report an
		// error.
		placements = new HashMap<String, PlacementInfo>();
		
		JavaUtils.AdsManagerLogInfo("VungleAds.java", "Configure", "appID = ("+appID+"), customId = ("+customId+")");
		
			// With no host view, nothing is posted and neither the configuration-succeeded nor the
			// configuration-failed event is ever sent.
			if (AdsManager.hostView != null)
				AdsManager.hostView.post(new Runnable() {
					// The SDK setup runs later on the host view's thread, so Configure returns
					// before either configuration event is sent.
					@Override
					public void run() {
						if (AdsManager.activity != null) {
							// Consent is set before init: gdpr true opts in, false opts out.
							if(gdpr) {
								Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
							} else {
								Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
							}
							
							// Init uses the application context rather than the activity itself.
							// Success and failure each send a configuration event with ad type 3
							// and empty location strings.
							Vungle.init(appID, AdsManager.activity.getApplicationContext(), new InitCallback() {

										@Override
										public void onSuccess() {
											JavaUtils.AdsManagerLogInfo("VungleAds.java", "InitCallback.onSuccess", "Notify Event ADS_SDK_CONFIGURATION_SUCCEEDED");
											NotifyEvent(3, "", 11, "");
										}

										@Override
										public void onError(Throwable e) {
											// e may be null. Only the log line depends on it; the
											// failed event is sent either way.
											if (e != null)
												JavaUtils.AdsManagerLogError("VungleAds.java", "InitCallback.onError", " Vungle SDK configuration failed with message: "+e.getLocalizedMessage());
												
											JavaUtils.AdsManagerLogInfo("VungleAds.java", "onInitCallbackError", "Notify Event ADS_SDK_CONFIGURATION_FAILED");
											NotifyEvent(3, "", 12, "");
										}

										@Override
										public void onAutoCacheAdAvailable(
												String placementId) {
											// Auto-cached placements are only logged; no event
											// reaches the native side.
											JavaUtils.AdsManagerLogInfo("VungleAds.java", "onAutoCacheAdAvailable", placementId);
										}
									});

							// customId is stored right after init is requested, not when it
							// succeeds, so it is set even if configuration later fails.
							// ShowIncentivized reads it to build the reward sid.
							VungleAds.customId = customId; 
						}
						else {
							// Without an activity, neither the SDK nor customId is set, and no
							// configuration event is sent.
							JavaUtils.AdsManagerLogError("VungleAds.java", "Configure", "MainActivity is null. VungleAds SDK will not get configured");
						}							
					}
				});
	}
	
	/*LoadIncentivized Method. 
	Loads an incentivized ad and notifies ADS_LOADED or ADS_LOAD_FAILED
	with the ad location.*/	
	
	public static void LoadIncentivized(String location, String ads_location)
	{		
		// Warns only when the placement was already registered as a different ad type; the entry
		// is replaced below regardless.
		if (placements.containsKey(location) && placements.get(location).adType != 3)
			JavaUtils.AdsManagerLogWarning("VungleAds.java", "LoadIncentivized", "Placement id "+location+" is used for multiple locations. This will generate inconsistencies in callbacks");
		
		PlacementInfo info = new PlacementInfo(ads_location, location, 3);
		
		// Incentivized loads always overwrite, so the latest ads_location wins. Loading placement
		// P for "shop" and then for "menu" makes later callbacks for P report "menu".
		placements.put(location, info);
		
		JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadIncentivized", "adsLocation = ("+ads_location+"), sdkLocation = ("+location+")");
		
		// If the SDK already holds a playable ad, loaded is reported at once with the caller's
		// ads_location, and no SDK load is started.
		if (CheckAdAvailable(location)) {
			JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadIncentivized", "Ad is already loaded");
			JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadIncentivized", "Notify Event ADS_LOADED");
			NotifyEvent(3, location, 0, 0, 0, "", ads_location);			
		}
		else {
			Vungle.loadAd(location, new LoadAdCallback() {
	
				@Override
				public void onAdLoad(String placementId) {
					// The record is fetched when the callback fires, not captured at call time, so
					// a reload or Configure in between changes which location is reported. Unknown
					// placement ids produce no event.
					PlacementInfo info = placements.get(placementId);
					
					if (info == null)
						return;
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadAdCallback.onAdLoad(incnetivized)", "Notify Event ADS_LOADED");
					NotifyEvent(3, placementId, 0, 0, 0, "", info.adsLocation);
				}
	
				@Override
				public void onError(String placementId, Throwable e) {
					PlacementInfo info = placements.get(placementId);
					
					if (info == null)
						return;
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadAdCallback.onError(incnetivized)", "Notify Event ADS_LOAD_FAILED");
					// Event 10 signals load failure; the Throwable is neither logged nor
					// forwarded.
					NotifyEvent(3, placementId, 10, 0, 0, "", info.adsLocation);
				}
	
			});
		}
	}
	
	public static void ShowIncentivized(String location, String ads_location, String uuid)
	{
		JavaUtils.AdsManagerLogInfo("VungleAds.java", "ShowIncentivized", "sdkLocation = ("+location+"), adsLocation = ("+ads_location+"), uuid = ("+uuid+")");
		JavaUtils.AdsManagerLogInfo("VungleAds.java", "ShowIncentivized", "Notify Event ADS_REQUEST");
		// The request event is sent before availability is checked, so every show yields a request
		// followed by either playback events or an error.
		NotifyEvent(3, location, 5, ads_location);
		
		if (CheckAdAvailable(location)) {
			// The sid joins customId, ads_location and uuid with pipes; for example "abc", "shop"
			// and "42" give "abc|shop|42".
			final String sid = customId + "|" + ads_location + "|" + uuid;
			
			JavaUtils.AdsManagerLogInfo("VungleAds.java", "ShowIncentivized", "sid = ("+customId+")");
			
			// Only the first incentivized field is set to the sid; the other four are passed as
			// null.
			Vungle.setIncentivizedFields(sid, null, null, null, null);

			Vungle.playAd(location, null, new PlayAdCallback() {
				
				@Override
				public void onAdStart(String placementId) {
					// A null placement id is replaced by "", so events never carry null as the
					// location.
					String adLocation = placementId;
					
					if (adLocation == null)
						adLocation = ""; 
					
					PlacementInfo info = placements.get(adLocation);
					
					// If the placement has no record, an error event with an empty ads location is
					// sent instead of the view event.
					if (info == null) {
						JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onAdStart(incnetivized)", "location == null");
						NotifyEvent(3, adLocation, 2, "");
						return;
					}
						
					JavaUtils.AdsManagerLog("VungleAds.java ", "PlayAdCallback.onAdStart(incnetivized)", " Notify Event ADS_VIEW");
					NotifyEvent(3, adLocation, 1, info.adsLocation);
				}

				@Override
				public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
					String adLocation = placementId;
					
					if (adLocation == null)
						adLocation = ""; 
					
					PlacementInfo info = placements.get(adLocation);
					
					if (info == null) {
						JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "location == null");
						NotifyEvent(3, adLocation, 2, "");
						return;
					}
					
					// Reward event 6 is sent whether or not the view completed. The variation
					// argument carries the result: 0 for a full view and 1 otherwise.
					if (wasSuccessfulView) {
						JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "wasSuccessfulView");
						JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "Notify Event ADS_REWARD");
						NotifyEvent(3, adLocation, 6, 0, 0, "", info.adsLocation);
					}
					else {
						JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "wasSuccessfulView == false");
						JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "Notify Event ADS_REWARD");
						NotifyEvent(3, adLocation, 6, 1, 0, "", info.adsLocation);
					}
					
					// Events reach the native side in this order: reward, then clicked if the call
					// to action was tapped, then finished last.
					if (wasCallToActionClicked) {
						JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "wasCallToActionClicked");
						JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "Notify Event ADS_CLICKED");
						NotifyEvent(3, adLocation, 3, info.adsLocation);
					}
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(incnetivized)", "Notify Event ADS_FINISHED");
					// Finished uses the record's stored sdk location rather than the callback's
					// placement id.
					NotifyEvent(3, info.sdkLocation, 4, info.adsLocation);
				}

				@Override
				public void onError(String placementId, Throwable e) {
					String adLocation = placementId;
					
					if (adLocation == null)
						adLocation = ""; 
					
					JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onError(incnetivized)", "Unable to play ad on "+adLocation+"for reason: " + e.getLocalizedMessage());
					
					PlacementInfo info = placements.get(adLocation);
					
					if (info == null) {
						JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onError(incnetivized)", "location == null");
						NotifyEvent(3, adLocation, 2, "");
						return;
					}
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onError(incnetivized)", "Notify Event ADS_ERROR");
					// Uses the stored ad type, so a placement registered only through
					// LoadInterstitial reports type 1 here, even from this incentivized play.
					NotifyEvent(info.adType, adLocation, 2, info.adsLocation); // notify the error
				}
			});
		}
		else {
			JavaUtils.AdsManagerLogInfo("VungleAds.java", "ShowIncentivized", "CheckAdAvailable returned false");
			JavaUtils.AdsManagerLogError("VungleAds.java", "ShowIncentivized", "Notify Event ADS_ERROR");
			// With no playable ad, the error event carries the caller's ads_location and the SDK
			// is never asked to play.
			NotifyEvent(3, location, 2, ads_location);
		}
	}
	
	public static boolean CheckAdAvailable(String location)
	{
		// Availability comes solely from the SDK; the placement map is not consulted, so a
		// placement can be playable without having a record.
		boolean isAdPlayable = Vungle.canPlayAd(location);
		
		if (!isAdPlayable)
			JavaUtils.AdsManagerLogWarning("VungleAds.java", "CheckAdAvailable", "VunglePub isAdPlayable returned false for sdkLocation = ("+location+")");
		
		return isAdPlayable;
	}
		
	/*LoadInterstitial Method. 
	Loads an interstitial ad and notifies ADS_LOADED or ADS_LOAD_FAILED
	with the ad location.*/	

	public static void LoadInterstitial(String location, String ads_location)
	{
		// Unlike the incentivized path, an existing record is kept, so the first ads_location and
		// type stay for this placement. A second interstitial load with a new ads_location still
		// reports the first one from its callbacks.
		if (placements.containsKey(location)) {
			if (placements.get(location).adType != 1)
				JavaUtils.AdsManagerLogWarning("VungleAds.java", "LoadInterstitial", "Placement id "+location+" is used for multiple locations. This will generate inconsistencies in callbacks");
		}
		else {
			PlacementInfo info = new PlacementInfo(ads_location, location, 1);
			placements.put(location, info);
		}
		
		JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadInterstitial", "adsLocation = ("+ads_location+"), sdkLocation = ("+location+")");

		// Check if Vungle SDK has already cached the video ad	
		if (CheckAdAvailable(location)) {
			JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadInterstitial", "Ad is already loaded");
			JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadInterstitial", "Notify Event ADS_LOADED");
			// Reports with the caller's ads_location, which may differ from the stored one kept
			// above.
			NotifyEvent(1, location, 0, 0, 0, "", ads_location);			
		}
		else {
			Vungle.loadAd(location, new LoadAdCallback() {
	
				@Override
				public void onAdLoad(String placementId) {
					PlacementInfo info = placements.get(placementId);
					
					if (info == null)
						return;
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadAdCallback.onAdLoad(interstitial)", "Notify Event ADS_LOADED");
					NotifyEvent(1, placementId, 0, 0, 0, "", info.adsLocation);
				}
	
				@Override
				public void onError(String placementId, Throwable e) {
					PlacementInfo info = placements.get(placementId);
					
					if (info == null)
						return;
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "LoadAdCallback.onError(interstitial)", "Notify Event ADS_LOAD_FAILED");
					NotifyEvent(1, placementId, 10, 0, 0, "", info.adsLocation);
				}
	
			});
		}
	}
	
	public static void ShowInterstitial(String location, String ads_location)
	{
		JavaUtils.AdsManagerLogInfo("VungleAds.java", "ShowInterstitial", "sdkLocation = ("+location+"), adsLocation = ("+ads_location+")");
		JavaUtils.AdsManagerLogInfo("VungleAds.java", "ShowInterstitial", "Notify Event ADS_REQUEST");
		NotifyEvent(1, location, 5, ads_location);
		
		if (CheckAdAvailable(location)) {
			// Interstitial playback sets no incentivized fields before playing.
			Vungle.playAd(location, null, new PlayAdCallback() {
				
				@Override
				public void onAdStart(String placementId) {
					String adLocation = placementId;
					
					if (adLocation == null)
						adLocation = ""; 
					
					PlacementInfo info = placements.get(adLocation);
					
					if (info == null) {
						JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onAdStart(interstitial)", "location == null");
						NotifyEvent(1, adLocation, 2, "");
						return;
					}
						
					JavaUtils.AdsManagerLog("VungleAds.java ", "PlayAdCallback.onAdStart(interstitial)", " Notify Event ADS_VIEW");
					NotifyEvent(1, adLocation, 1, info.adsLocation);
				}

				@Override
				public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
					String adLocation = placementId;
					
					if (adLocation == null)
						adLocation = ""; 
					
					PlacementInfo info = placements.get(adLocation);
					
					if (info == null) {
						JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onAdEnd(interstitial)", "location == null");
						NotifyEvent(1, adLocation, 2, "");
						return;
					}
					
					// Interstitials send no reward event: only clicked (if tapped), then finished.
					if (wasCallToActionClicked) {
						JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(interstitial)", "wasCallToActionClicked");
						JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(interstitial)", "Notify Event ADS_CLICKED");
						NotifyEvent(1, adLocation, 3, info.adsLocation);
					}
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onAdEnd(interstitial)", "Notify Event ADS_FINISHED");
					NotifyEvent(1, info.sdkLocation, 4, info.adsLocation);
				}

				@Override
				public void onError(String placementId, Throwable e) {
					String adLocation = placementId;
					
					if (adLocation == null)
						adLocation = ""; 
					
					JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onError(interstitial)", "Unable to play ad on "+adLocation+"for reason: " + e.getLocalizedMessage());
					
					PlacementInfo info = placements.get(adLocation);
					
					if (info == null) {
						JavaUtils.AdsManagerLogError("VungleAds.java", "PlayAdCallback.onError(interstitial)", "location == null");
						NotifyEvent(1, adLocation, 2, "");
						return;
					}
					
					JavaUtils.AdsManagerLogInfo("VungleAds.java", "PlayAdCallback.onError(interstitial)", "Notify Event ADS_ERROR");
					// Unlike the incentivized handler, the ad type here is fixed at 1 rather than
					// read from the record.
					NotifyEvent(1, adLocation, 2, info.adsLocation); // notify the error
				}
			});
		}
		else {
			JavaUtils.AdsManagerLogInfo("VungleAds.java", "ShowInterstitial", "CheckAdAvailable returned false");
			JavaUtils.AdsManagerLogError("VungleAds.java", "ShowInterstitial", "Notify Event ADS_ERROR");
			NotifyEvent(1, location, 2, ads_location);
		}
	}
	
	/*Notifies an event to the native side without reward data*/
	public static void NotifyEvent(int AdType, String location, int EventType, String ads_location)
	{
		// The short form fills reward and variation with 0 and the reward type with a single
		// space, whereas the long-form callers in this class pass an empty string.
		VungleNotifyEvent(AdType, location, EventType, 0, 0, " ", ads_location);
	}
	
	/*Notifies an event to the native side with reward data*/
	public static void NotifyEvent(int AdType, String location, int EventType, int Reward, int variation, String reward_type, String ads_location)
	{
		// Passes every argument through unchanged, so reward, variation and reward type reach the
		// native side as given.
		VungleNotifyEvent(AdType, location, EventType, Reward, variation, reward_type, ads_location);
	}

	/**
	 * Declared native, so its body comes through JNI from a loaded native library; calling it
	 * before that library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void ReportInternalError(int i, int j);
	/**
	 * Every event funnels through this native call. It is private, so only the two NotifyEvent
	 * overloads reach it.
	 */
	private static native void VungleNotifyEvent(int adType, String placementId, int eventType, int reward, int variation, String rewardType, String ads_location);
}
