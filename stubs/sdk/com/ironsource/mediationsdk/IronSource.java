// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.IronSource): an ad network
// that has an ad. It records the settings; after init rewarded video and the offer wall are
// available, loads report ready and shows run their ad's callbacks to the listeners given. With
// adsAvailable off (a test's switch) there is no fill: loads and shows report "no ads to show".
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public static boolean adsAvailable = true;
    public static boolean adaptersDebug;
    public static IronSourceSegment segment;
    public static Boolean consent;
    public static String userId;
    public static String dynamicUserId;
    public static String appKey;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;

    public static void setAdaptersDebug(boolean enabled) { adaptersDebug = enabled; }
    public static void setSegment(IronSourceSegment s) { segment = s; }
    public static void setConsent(boolean c) { consent = c; }
    public static void setUserId(String id) { userId = id; }
    public static void setDynamicUserId(String id) { dynamicUserId = id; }
    public static void setInterstitialListener(InterstitialListener l) { interstitialListener = l; }
    public static void setRewardedVideoListener(RewardedVideoListener l) { rewardedVideoListener = l; }
    public static void setOfferwallListener(OfferwallListener l) { offerwallListener = l; }

    /**
     * This stub reports availability at once, inside this call, and only to listeners already set;
     * the real SDK reports it later and asynchronously.
     */
    public static void init(Activity activity, String key) {
        appKey = key;
        if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAvailabilityChanged(adsAvailable);
        if (offerwallListener != null) offerwallListener.onOfferwallAvailable(adsAvailable);
    }

    public static void loadInterstitial() {
        if (interstitialListener == null) return;
        if (adsAvailable) interstitialListener.onInterstitialAdReady();
        else interstitialListener.onInterstitialAdLoadFailed(IronSourceError.noAds());
    }

    /**
     * Unlike the real SDK, this stub needs no earlier load before a show, and opened, succeeded
     * and closed all fire at once within this call.
     */
    public static void showInterstitial(String placement) {
        if (interstitialListener == null) return;
        if (!adsAvailable) {
            interstitialListener.onInterstitialAdShowFailed(IronSourceError.noAds());
            return;
        }
        interstitialListener.onInterstitialAdOpened();
        interstitialListener.onInterstitialAdShowSucceeded();
        interstitialListener.onInterstitialAdClosed();
    }

    public static void showRewardedVideo(String placement) {
        if (rewardedVideoListener == null) return;
        if (!adsAvailable) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(IronSourceError.noAds());
            return;
        }
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdStarted();
        rewardedVideoListener.onRewardedVideoAdEnded();
        rewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placement));
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public static boolean isOfferwallAvailable() { return appKey != null && adsAvailable; }

    public static void showOfferwall(String placement) {
        if (offerwallListener == null) return;
        if (!adsAvailable) {
            offerwallListener.onOfferwallShowFailed(IronSourceError.noAds());
            return;
        }
        offerwallListener.onOfferwallOpened();
        offerwallListener.onOfferwallClosed();
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        if (banner.listener == null) return;
        if (adsAvailable) banner.listener.onBannerAdLoaded();
        else banner.listener.onBannerAdLoadFailed(IronSourceError.noAds());
    }

    /**
     * This stub only sets a flag, and the real SDK also tears down the banner's ad view.
     */
    public static void destroyBanner(IronSourceBannerLayout banner) { banner.destroyed = true; }
}
