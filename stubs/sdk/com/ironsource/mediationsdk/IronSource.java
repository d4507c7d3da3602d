// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.IronSource): no ad service.
// It records the settings, initialisation works, every load or show reports "no ads to show" to the
// listener given, and nothing is shown.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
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

    public static void init(Activity activity, String key) {
        appKey = key;
        if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
        if (offerwallListener != null) offerwallListener.onOfferwallAvailable(false);
    }

    public static void loadInterstitial() {
        if (interstitialListener != null) interstitialListener.onInterstitialAdLoadFailed(IronSourceError.noAds());
    }

    public static void showInterstitial(String placement) {
        if (interstitialListener != null) interstitialListener.onInterstitialAdShowFailed(IronSourceError.noAds());
    }

    public static void showRewardedVideo(String placement) {
        if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAdShowFailed(IronSourceError.noAds());
    }

    public static boolean isOfferwallAvailable() { return false; }

    public static void showOfferwall(String placement) {
        if (offerwallListener != null) offerwallListener.onOfferwallShowFailed(IronSourceError.noAds());
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        if (banner.listener != null) banner.listener.onBannerAdLoadFailed(IronSourceError.noAds());
    }

    public static void destroyBanner(IronSourceBannerLayout banner) { banner.destroyed = true; }
}
