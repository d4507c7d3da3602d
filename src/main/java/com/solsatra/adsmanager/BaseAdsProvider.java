/*
 * Bridges ad events between Java providers and native code through a handle fixed at construction.
 * Derived providers override the Request, programmatic-data and ShowProgrammatic hooks; callers go
 * through the matching Internal wrappers, which catch any Exception from a hook and log it. For
 * the four plain requests the wrapper also turns the exception into a load error, while the data
 * and show wrappers only log. Events go the other way through the public On methods, each passing
 * m_handleToNative first to its private native counterpart, so every callback from one instance
 * reaches the same native object.
 */
package com.solsatra.adsmanager;

import com.solsatra.adsmanager.Banner.BaseBannerObject;
import com.solsatra.adsmanager.Incentivized.BaseIncentivizedObject;
import com.solsatra.adsmanager.Interstitial.BaseInterstitialObject;
import com.solsatra.adsmanager.OfferWall.BaseOfferWallObject;

// Base class for all Providers
public class BaseAdsProvider implements AdsProviderAPIInterface, AdsProviderInterface
{	
	// Members
	
	private long m_handleToNative;

	// Constructor
	
	public BaseAdsProvider(long handleToNative) 
	{
		// The class never reads or changes this value; it only hands it back as the first argument
		// of each native callback.
		m_handleToNative = handleToNative;
	}

	// API definitions should be implemented in the derived Providers
	
	public void RequestBanner() { };
	/**
	 * Like RequestBanner, these defaults do nothing, so a provider that leaves one unoverridden
	 * sends no Available or LoadError callback for that ad type.
	 */
	public void RequestInterstitial() { };
	public void RequestIncentivized() { };
	public void RequestOfferWall() { };
	/**
	 * An empty string is the default payload and also what the Internal wrappers return when a
	 * hook throws, so native code receives the same value in both cases.
	 */
	public String RequestBannerProgrammaticData() { return ""; }
	public String RequestInterstitialProgrammaticData() { return ""; }
	public String RequestIncentivizedProgrammaticData() { return ""; }

	// 8888: internal error code reported when a request throws
	public void RequestBannerInternal()
	{
		try {
			// Any Exception from the override is caught, checked or unchecked; an Error such as
			// OutOfMemoryError still propagates.
			RequestBanner();
		}
		catch(Exception exception) 
		{
			// Logs with a fixed location label and the wrapper's name before reporting.
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[95]","RequestBannerInternal",exception);
			// Turns the failure into an ordinary banner load error with the message "exception",
			// so the native side still gets a load outcome for this request.
			OnBannerLoadError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, "exception");
		}
	}

	public void RequestInterstitialInternal()
	{
		try {
			RequestInterstitial();
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[128]","RequestInterstitialInternal",exception);
			// Same handling as the banner wrapper, reported through the interstitial load error
			// callback.
			OnInterstitialLoadError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, "exception");
		}
	}

	public void RequestIncentivizedInternal()
	{
		try {
			RequestIncentivized();
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[140]","RequestIncentivizedInternal",exception);
			// Reported as an incentivized load error with the same code.
			OnIncentivizedLoadError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, "exception");
		}
	}

	public void RequestOfferWallInternal()
	{
		try {
			RequestOfferWall();
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[152]","RequestOfferWallInternal",exception);
			// Offer walls follow the same pattern with their own load error.
			OnOfferWallLoadError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, "exception");
		}
	}

	/**
	 * Returns the override's data unchanged, or an empty string if it throws; unlike the request
	 * wrappers, no error callback is sent, so the empty string is the only sign of failure.
	 */
	public String RequestBannerProgrammaticDataInternal()
	{
		try {
			return RequestBannerProgrammaticData();
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[198]","RequestBannerProgrammaticDataInternal",exception);
		}
		
		return "";
	}

	public String RequestInterstitialProgrammaticDataInternal()
	{
		try {
			return RequestInterstitialProgrammaticData();
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[221]","RequestInterstitialProgrammaticDataInternal",exception);
		}
		
		return "";
	}
	
	/**
	 * Same contract: the override's result, or an empty string after logging.
	 */
	public String RequestIncentivizedProgrammaticDataInternal()
	{
		try {
			return RequestIncentivizedProgrammaticData();
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[175]","RequestIncentivizedProgrammaticDataInternal",exception);
		}
		
		return "";
	}
	
	// 9997: error code reported when the Provider does not support programmatic ads
	public void ShowProgrammaticBannerAd(String programmaticBannerData, String providerBannerHandle)
	{
		// The data argument is ignored and a show error is sent at once, with the provider handle
		// in the placement id slot and an empty ad id.
		OnBannerShowError(JavaUtils.Errors.ERROR_PROGRAMATIC_SHOW, providerBannerHandle, "");
	}
	
	public void ShowProgrammaticInterstitialAd(String programmaticInterstitialData, String providerInterstitialHandle)
	{
		// Same default for interstitials: the handle goes in the placement id slot.
		OnInterstitialShowError(JavaUtils.Errors.ERROR_PROGRAMATIC_SHOW, providerInterstitialHandle, "");
	}
	
	public void ShowProgrammaticIncentivizedAd(String programmaticIncentivizedData, String providerIncentivizedHandle)
	{
		OnIncentivizedShowError(JavaUtils.Errors.ERROR_PROGRAMATIC_SHOW, providerIncentivizedHandle, "");
	}
	
	/**
	 * Guards overrides that show programmatic banners; an exception is only logged, so this call
	 * then yields neither an on-screen nor a show error callback.
	 */
	public void ShowProgrammaticBannerAdInternal(String programmaticBannerData, String providerBannerHandle)
	{
		try {
			ShowProgrammaticBannerAd(programmaticBannerData, providerBannerHandle);
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[210]","ShowProgrammaticBannerAdInternal",exception);
		}
	}
	
	public void ShowProgrammaticInterstitialAdInternal(String programmaticInterstitialData, String providerInterstitialHandle)
	{
		try {
			ShowProgrammaticInterstitialAd(programmaticInterstitialData, providerInterstitialHandle);
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[233]","ShowProgrammaticInterstitialAdInternal",exception);
		}
	}
	
	/**
	 * Same logging-only handling for incentivized ads.
	 */
	public void ShowProgrammaticIncentivizedAdInternal(String programmaticIncentivizedData, String providerIncentivizedHandle)
	{
		try {			
			ShowProgrammaticIncentivizedAd(programmaticIncentivizedData, providerIncentivizedHandle);
		}
		catch(Exception exception) 
		{
			JavaUtils.LogException("D:/Projects/DH5/trunk_porting/code_workspace/lib/AdsManager/src/Modules/Common/Android/BaseAdsProvider.java[187]","ShowProgrammaticIncentivizedAdInternal",exception);
		}
	}
		
	// Native function declarations
		
	private native void NativeOnConfigurationSucceeded(long handle);
	/**
	 * These natives are private, so derived providers reach them only through the public On
	 * methods below, which add m_handleToNative as the first argument.
	 */
	private native void NativeOnConfigurationFailed(long handle);
	
	/**
	 * Audio pause and resume carry nothing but the handle.
	 */
	private native void NativeOnPauseGameAudio(long handle);
	private native void NativeOnResumeGameAudio(long handle);
	
	private native void NativeOnBannerAvailable(long handle, BaseBannerObject banner);
	/**
	 * The programmatic variants add handleToReady, a second long value passed through untouched
	 * from OnProgrammaticBannerAvailable.
	 */
	private native void NativeOnProgrammaticBannerAvailable(long handle, long handleToReady, BaseBannerObject banner);
	/**
	 * Load errors carry a code and message but no placement or ad id, unlike the show errors.
	 */
	private native void NativeOnBannerLoadError(long handle, int errorCode, String errorMessage);
	private native void NativeOnBannerOnScreen(long handle, String placementId, String adId);
	private native void NativeOnBannerShowError(long handle, int errorCode, String placementId, String adId);
	private native void NativeOnBannerRefreshed(long handle, String placementId, String adId);
	private native void NativeOnBannerClicked(long handle, String placementId, String adId);
	private native void NativeOnBannerClosed(long handle, String placementId, String adId);
	
	private native void NativeOnIncentivizedAvailable(long handle, BaseIncentivizedObject incentivized);
	private native void NativeOnProgrammaticIncentivizedAvailable(long handle, long handleToReady, BaseIncentivizedObject incentivized);
	private native void NativeOnIncentivizedLoadError(long handle, int errorCode, String errorMessage);
	private native void NativeOnIncentivizedOnScreen(long handle, String placementId, String adId);
	private native void NativeOnIncentivizedShowError(long handle, int errorCode, String placementId, String adId);
	private native void NativeOnIncentivizedClicked(long handle, String placementId, String adId);
	private native void NativeOnIncentivizedClosed(long handle, String placementId, String adId);
	/**
	 * The reward flag, currency and amount are passed as given; the amount is a String, so no
	 * number parsing happens on this side.
	 */
	private native void NativeOnIncentivizedReward(long handle, String placementId, boolean rewardStatus, String rewardCurrency, String rewardAmount);
	
	private native void NativeOnInterstitialAvailable(long handle, BaseInterstitialObject interstitial);
	private native void NativeOnProgrammaticInterstitialAvailable(long handle, long handleToReady, BaseInterstitialObject interstitial);
	private native void NativeOnInterstitialLoadError(long handle, int errorCode, String errorMessage);
	private native void NativeOnInterstitialOnScreen(long handle, String placementId, String adId);
	private native void NativeOnInterstitialShowError(long handle, int errorCode, String placementId, String adId);
	private native void NativeOnInterstitialClicked(long handle, String placementId, String adId);
	private native void NativeOnInterstitialClosed(long handle, String placementId, String adId);

	private native void NativeOnOfferWallAvailable(long handle, BaseOfferWallObject offerWall);
	private native void NativeOnOfferWallLoadError(long handle, int errorCode, String errorMessage);
	private native void NativeOnOfferWallOnScreen(long handle, String placementId, String adId);
	private native void NativeOnOfferWallShowError(long handle, int errorCode, String placementId, String adId);
	private native void NativeOnOfferWallClicked(long handle, String placementId, String adId);
	private native void NativeOnOfferWallClosed(long handle, String placementId, String adId);
	
	// API declarations for the derived classes
	
	public void OnConfigurationSucceeded() { NativeOnConfigurationSucceeded(m_handleToNative); }	
	/**
	 * Each On method is a one-line forwarder with no checks or state, so a null object or id
	 * reaches native code as is, and native code runs on whichever thread made the call.
	 */
	public void OnConfigurationFailed() { NativeOnConfigurationFailed(m_handleToNative); }

	/**
	 * Forwards requests to pause and later resume game audio; nothing here pairs the two calls.
	 */
	public void OnPauseGameAudio() { NativeOnPauseGameAudio(m_handleToNative); }	
	public void OnResumeGameAudio() { NativeOnResumeGameAudio(m_handleToNative); }
	
	public void OnBannerAvailable(BaseBannerObject banner) { NativeOnBannerAvailable(m_handleToNative, banner); }
	/**
	 * Same as OnBannerAvailable plus the handleToReady value, which is forwarded without being
	 * checked.
	 */
	public void OnProgrammaticBannerAvailable(long handleToReady, BaseBannerObject banner) { NativeOnProgrammaticBannerAvailable(m_handleToNative, handleToReady, banner); }
	/**
	 * RequestBannerInternal calls this with the exception error code when RequestBanner throws.
	 */
	public void OnBannerLoadError(int errorCode, String errorMessage) { NativeOnBannerLoadError(m_handleToNative, errorCode, errorMessage); }	
	public void OnBannerOnScreen(String placementId, String adId) { NativeOnBannerOnScreen(m_handleToNative, placementId, adId); }
	/**
	 * Also reached from the default ShowProgrammaticBannerAd, with the provider handle as
	 * placement id and an empty ad id.
	 */
	public void OnBannerShowError(int errorCode, String placementId, String adId) { NativeOnBannerShowError(m_handleToNative, errorCode, placementId, adId); }
	public void OnBannerRefreshed(String placementId, String adId) { NativeOnBannerRefreshed(m_handleToNative, placementId, adId); }	
	public void OnBannerClicked(String placementId, String adId) { NativeOnBannerClicked(m_handleToNative, placementId, adId); }	
	public void OnBannerClosed(String placementId, String adId) { NativeOnBannerClosed(m_handleToNative, placementId, adId); }
	
	public void OnInterstitialAvailable(BaseInterstitialObject interstitial) { NativeOnInterstitialAvailable(m_handleToNative, interstitial); }	
	public void OnProgrammaticInterstitialAvailable(long handleToReady, BaseInterstitialObject interstitial) { NativeOnProgrammaticInterstitialAvailable(m_handleToNative, handleToReady, interstitial); }	
	/**
	 * Reached from RequestInterstitialInternal when the request throws.
	 */
	public void OnInterstitialLoadError(int errorCode, String errorMessage) { NativeOnInterstitialLoadError(m_handleToNative,  errorCode,  errorMessage); }
	public void OnInterstitialOnScreen(String placementId, String adId) { NativeOnInterstitialOnScreen(m_handleToNative, placementId, adId); }	
	/**
	 * Reached from the default ShowProgrammaticInterstitialAd.
	 */
	public void OnInterstitialShowError(int errorCode, String placementId, String adId) { NativeOnInterstitialShowError(m_handleToNative, errorCode, placementId, adId); }	
	public void OnInterstitialClicked(String placementId, String adId) { NativeOnInterstitialClicked(m_handleToNative, placementId, adId); }	
	public void OnInterstitialClosed(String placementId, String adId) { NativeOnInterstitialClosed(m_handleToNative, placementId, adId); }
	
	public void OnIncentivizedAvailable(BaseIncentivizedObject incentivized) { NativeOnIncentivizedAvailable(m_handleToNative, incentivized); }	
	public void OnProgrammaticIncentivizedAvailable(long handleToReady, BaseIncentivizedObject incentivized) { NativeOnProgrammaticIncentivizedAvailable(m_handleToNative, handleToReady, incentivized); }	
	/**
	 * Reached from RequestIncentivizedInternal on an exception; OnIncentivizedShowError is
	 * likewise reached from the default programmatic show.
	 */
	public void OnIncentivizedLoadError(int errorCode, String errorMessage) { NativeOnIncentivizedLoadError(m_handleToNative, errorCode, errorMessage); }	
	public void OnIncentivizedOnScreen(String placementId, String adId) { NativeOnIncentivizedOnScreen(m_handleToNative, placementId, adId); }	
	public void OnIncentivizedShowError(int errorCode, String placementId, String adId) { NativeOnIncentivizedShowError(m_handleToNative, errorCode, placementId, adId); }	
	public void OnIncentivizedClicked(String placementId, String adId) { NativeOnIncentivizedClicked(m_handleToNative, placementId, adId); }	
	public void OnIncentivizedClosed(String placementId, String adId) { NativeOnIncentivizedClosed(m_handleToNative, placementId, adId); }
	/**
	 * Only incentivized ads have a reward callback; it reports the placement but no ad id.
	 */
	public void OnIncentivizedReward(String placementId, boolean rewardStatus, String rewardCurrency, String rewardAmount) { NativeOnIncentivizedReward(m_handleToNative, placementId, rewardStatus, rewardCurrency, rewardAmount); }

	/**
	 * Offer walls have no programmatic variant: no programmatic Available callback, data request
	 * or show method exists for them here.
	 */
	public void OnOfferWallAvailable(BaseOfferWallObject offerWall) { NativeOnOfferWallAvailable(m_handleToNative, offerWall); }	
	/**
	 * Reached from RequestOfferWallInternal when the request throws.
	 */
	public void OnOfferWallLoadError(int errorCode, String errorMessage) { NativeOnOfferWallLoadError(m_handleToNative, errorCode, errorMessage); }	
	public void OnOfferWallOnScreen(String placementId, String adId) { NativeOnOfferWallOnScreen(m_handleToNative, placementId, adId); }	
	public void OnOfferWallShowError(int errorCode, String placementId, String adId) { NativeOnOfferWallShowError(m_handleToNative, errorCode, placementId, adId); }	
	public void OnOfferWallClicked(String placementId, String adId) { NativeOnOfferWallClicked(m_handleToNative, placementId, adId); }	
	public void OnOfferWallClosed(String placementId, String adId) { NativeOnOfferWallClosed(m_handleToNative, placementId, adId); }	
}
