/*
 * Wraps one Facebook native ad for one placement and shows it inside the shared template views
 * held by JavaUtils. The constructor posts creation of the NativeAd and its listener onto
 * AdsManager.hostView, and Load posts loadAd the same way. On success the listener hands this
 * object to the FAN parent through OnNativeAvailable, so the parent can later call Show. Show
 * applies the layout settings and ShowInternal builds the on-screen layout; Close and Destroy tear
 * it down and give the placement back to the parent's natives pool. The isOnScreen flag decides
 * whether an SDK error counts as a load error or a show error.
 */
package com.solsatra.adsmanager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.solsatra.adsmanager.Native.BaseNativeObject;

public class FANNative extends BaseNativeObject
{
	/**
	 * Assigned only inside the constructor's posted runnable, so it is null until that runs, and
	 * null again after InternalClose destroys it.
	 */
	private NativeAd nativeAd;
	private String sdkLocation;
	/**
	 * True from Show until Close or Destroy; onError reads it to choose between the parent's load
	 * error callback and OnShowError.
	 */
	private boolean isOnScreen;
	private FAN fanParent;

	/**
	 * Holds this instance for the anonymous listener and runnables below, where a plain this would
	 * mean the inner object.
	 */
	private FANNative localThis;

	/**
	 * Wrapper that holds the shared template and close button while the ad is shown; null before
	 * ShowInternal and after InternalClose.
	 */
	private RelativeLayout nativeAdLayout;

	/**
	 * The teardown is posted through JavaUtils.PostAndLogException on AdsManager.hostView. isOnScreen is
	 * cleared at once, so an SDK error that arrives later is reported as a load error, not a show
	 * error. Destroy passes notifyClosed as false, so no OnClosed is sent.
	 */
	void InternalClose(final boolean notifyClosed)
	{
		isOnScreen = false;
		JavaUtils.PostAndLogException(AdsManager.hostView, new Runnable()
		{
			@Override
			public void run() 
			{
				if (AdsManager.adLayout != null)
				{
					AdsManager.adLayout.removeView(nativeAdLayout);
				}

				if (nativeAdLayout != null)
				{
					// removeAllViews detaches the shared nativeAdView and close button, so a later
					// ShowInternal can add them to a new layout.
					nativeAdLayout.removeAllViews();
					nativeAdLayout = null;
				}

				if (nativeAd != null)
				{
					nativeAd.destroy();
					nativeAd = null;
				}

				if (notifyClosed)
				{
					localThis.OnClosed(sdkLocation);
				}
				// Runs on every close, with or without the OnClosed notification, handing
				// sdkLocation back to the parent's natives placement state.
				localThis.fanParent.natives.PushPlacement(sdkLocation);
			}
		});
	}
	
	public FANNative(FAN parent, final String sdkLoc)
	{
		super(parent);
		sdkLocation = sdkLoc;
		fanParent = parent;
		localThis = this;
		isOnScreen = false;
		
		JavaUtils.PostAndLogException(AdsManager.hostView, new Runnable() 
        {
            public void run()
            {
            	// Runs on the host view's thread; Load posts loadAd the same way and expects
            	// nativeAd to exist by then.
            	nativeAd = new NativeAd(AdsManager.activity, sdkLoc);
    			nativeAd.setAdListener(new NativeAdListener() 
    			{
    				@Override
    				public void onError(Ad ad, AdError error) 
    				{
	                    int errorCode = -1;
	                    errorCode = error != null ? error.getErrorCode() : -1;
	                    // Example: a failure while loading, with isOnScreen false, goes to
	                    // fanParent.OnNativeLoadError. The same failure after Show has set
	                    // isOnScreen goes to this object's OnShowError. Both get the SDK's code,
	                    // or -1 when error is null.
	                    if (!isOnScreen)
	                    {
	                    	localThis.fanParent.OnNativeLoadError(errorCode, sdkLoc);
						}
	                    else
	                    {
	                    	OnShowError(errorCode, sdkLoc);
						}
    				}

    				@Override
    				public void onAdLoaded(Ad ad) 
    				{
    					// Passes this whole object, not just the placement, so the parent can
    					// later call Show on it.
    					localThis.fanParent.OnNativeAvailable(localThis);
    				}
    				
    				@Override
    				public void onAdClicked(Ad ad) 
    				{
    					OnClick(sdkLoc);
    				}

					@Override
					public void onLoggingImpression(Ad ad) {

					}

					@Override
					public void onMediaDownloaded(Ad ad) {

					}
				});
			}
        },
        new Runnable()
        {
            public void run()
            {
            	// This second runnable reports ERROR_EXCEPTION_RAISED as a load error for this
            	// placement, just as Load does below.
            	localThis.fanParent.OnNativeLoadError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, sdkLoc);
            }
        });
	}
	
	public void Load()
	{
		JavaUtils.PostAndLogException(AdsManager.hostView, new Runnable() 
        {
            public void run()
            {
            	nativeAd.loadAd();
            }
        },
        new Runnable()
        {
            public void run()
            {
            	fanParent.OnNativeLoadError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, sdkLocation);
            }
        });
	}

	@Override
	public void Show(String sdkLoc, final int corner, final int padding, final int extraVerticalPixels, final int animation, final int closeAdButtonShowDelay, final int closeAdButtonVisibleTime, final String adPlacement, final String adPosition, String format) 
	{
		// Set before posting, so an SDK error that arrives while the settings are being applied is
		// already treated as a show error.
		isOnScreen = true;
		JavaUtils.PostAndLogException(AdsManager.hostView, new Runnable() 
        {
            public void run()
            {
            	// The placement name gets a _fan suffix before it reaches SetNativeSettings; for
            	// example, placement menu is passed as menu_fan. When it returns false, nothing is
            	// shown and OnShowError reports -1.
            	if (JavaUtils.SetNativeSettings(extraVerticalPixels, animation, corner, padding, adPlacement + "_fan", adPosition))
				{
					ShowInternal();
				}
            	else
            	{
            		JavaUtils.AdsManagerLogError("F:/Projects/DH5/trunk_android2/code_workspace/lib/AdsManager/src/Modules/FAN/Android/FANNative.java[134]", "Show", "could not set native settings");
					OnShowError(-1, sdkLocation);
            	}
            }
        },
        new Runnable()
        {
            public void run()
            {
            	OnShowError(JavaUtils.Errors.ERROR_EXCEPTION_RAISED, sdkLocation);
            }
        });
	}

	@Override
	public void Close() 
	{
		// Sends OnClosed after the teardown; Destroy takes the same path without it.
		InternalClose(true);
	}

	@Override
	public void ChangeBounds(final int corner, final int padding, final int extraVerticalPixels, int width, int height, int buffer) 
	{
		// Nothing happens when AdsManager.hostView is null or when the ad is not currently laid out.
		if(AdsManager.hostView != null)
		{
			JavaUtils.PostAndLogException(AdsManager.hostView, new Runnable() {

				@Override
				public void run() {
					if(nativeAdLayout != null)
					{
						// ChangeNativePosition updates the shared JavaUtils.nativeLayoutParams,
						// which is then set on the layout again so the move takes effect.
						JavaUtils.ChangeNativePosition(corner, padding);
						nativeAdLayout.setLayoutParams(JavaUtils.nativeLayoutParams);
					}
				}
			});
		}

	}

	@Override
	public void Destroy() 
	{
		isOnScreen = false;
		InternalClose(false);
	}

	@Override
	public boolean IsValid() 
	{
		// Reports valid whether or not nativeAd has loaded or has been destroyed.
		return true;
	}
	
	/**
	 * Wraps the shared JavaUtils.nativeAdView in a new RelativeLayout, fills the shared template
	 * views from this ad, then adds the layout to AdsManager.adLayout. When nativeAd is null nothing is
	 * added and OnDisplay is not sent.
	 */
	public void ShowInternal()
	{
		JavaUtils.AdsManagerLogInfo("NativeFAN.java", "ShowNative", "");
		if (nativeAd != null)
		{
			nativeAdLayout = new RelativeLayout(AdsManager.activity);
			nativeAdLayout.setLayoutParams(JavaUtils.nativeLayoutParams);
			nativeAdLayout.addView(JavaUtils.nativeAdView);
			if (JavaUtils.hasCloseButton)
			{
				JavaUtils.AdsManagerLogInfo("NativeFAN.java", "ShowNative", "hasCloseButton");
				ViewGroup.LayoutParams originalParams = JavaUtils.closeAdButton.getLayoutParams();
				// The copy constructor that takes ViewGroup.LayoutParams keeps only width and
				// height, so the margins are copied separately below when the source has them.
				RelativeLayout.LayoutParams closeAdButtonLayoutParams = new RelativeLayout.LayoutParams(originalParams);
				closeAdButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				closeAdButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if (originalParams instanceof ViewGroup.MarginLayoutParams)
				{
					ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)originalParams;
					closeAdButtonLayoutParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin);
				}
				// A View can have only one parent, so the shared button is detached from its
				// previous layout first; addView would otherwise throw.
				JavaUtils.RemoveViewFromParent(JavaUtils.closeAdButton);
				nativeAdLayout.addView(JavaUtils.closeAdButton, closeAdButtonLayoutParams);
				JavaUtils.closeAdButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) 
					{
						JavaUtils.AdsManagerLogInfo("NativeFAN.java", "ShowNative", "Click closeAdButton(FAN) native");
						// Goes through Close, so a tap sends OnClosed and returns the placement
						// just like a close from code.
						Close();
					}
				});
			}
			// Each template field is filled only when both the ad value and the shared view exist;
			// if not, that shared view keeps whatever it already held.
			if (nativeAd.getAdCallToAction() != null)
			{
				if (JavaUtils.nativeAdCallToAction != null)
				{
					JavaUtils.nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
				}
	        }
	        if (nativeAd.getAdHeadline() != null)
	        {
	        	if (JavaUtils.nativeAdTitle != null)
	        	{
	        		JavaUtils.nativeAdTitle.setText(nativeAd.getAdHeadline());
				}
			}
	        if (nativeAd.getAdBodyText() != null)
	        {
	        	if (JavaUtils.nativeAdBody != null)
	        	{
	        		JavaUtils.nativeAdBody.setText(nativeAd.getAdBodyText());
				}
			}
	        if (nativeAd.getAdCoverImage() != null)
	        {
	        	if (JavaUtils.nativeMediaView != null)
	        	{
	        		MediaView nativeMediaView = (MediaView)JavaUtils.nativeMediaView;
	        		nativeAd.registerViewForInteraction(JavaUtils.nativeAdView, nativeMediaView);
				}
			}
	        if (nativeAd.getAdSocialContext() != null)
	        {
	        	if (JavaUtils.nativeAdSocialContext != null)
	        	{
	        		JavaUtils.nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
				}
			}
	        // When both a cover image and an icon exist, registerViewForInteraction runs twice,
	        // and the second call also passes nativeAdIcon. With an icon but no media view,
	        // nothing is registered here.
	        if (nativeAd.getAdIcon() != null)
	        {
	        	if (JavaUtils.nativeAdIcon != null)
	        	{
	        		if (JavaUtils.nativeMediaView != null)
	        		{
		        		MediaView nativeMediaView = (MediaView)JavaUtils.nativeMediaView;
		        		nativeAd.registerViewForInteraction(JavaUtils.nativeAdView, nativeMediaView, JavaUtils.nativeAdIcon);
	        		}
				}
			}
	           
	        if (JavaUtils.nativeAdFavIcon != null)
	        {
	        	// Cleared first because the container is shared between shows, so each show holds
	        	// a single AdChoicesView at index 0.
	        	JavaUtils.nativeAdFavIcon.removeAllViews();
	        	AdChoicesView adChoicesView = new AdChoicesView(AdsManager.activity, nativeAd, true);
	        	JavaUtils.nativeAdFavIcon.addView(adChoicesView, 0);
			}

			// OnDisplay is sent only once the layout is attached to AdsManager.adLayout.
			AdsManager.adLayout.addView(nativeAdLayout);
			OnDisplay(sdkLocation);
		
		}
	}
}
