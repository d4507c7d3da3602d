// Stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds): no ad service. Initialisation records
// its arguments; no placement ever becomes ready, and a show reports an error and an ERROR finish
// to the listener given at initialisation.
package com.unity3d.ads;

import android.app.Activity;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }
    public enum UnityAdsError { SHOW_ERROR }
    public enum PlacementState { NOT_AVAILABLE }

    public static boolean debugMode;
    public static String gameId;
    public static boolean testMode;
    private static IUnityAdsExtendedListener listener;

    public static void setDebugMode(boolean enabled) { debugMode = enabled; }

    public static void initialize(Activity activity, String id, IUnityAdsExtendedListener l, boolean test) {
        gameId = id;
        listener = l;
        testMode = test;
    }

    public static boolean isReady(String placementId) { return false; }

    public static void show(Activity activity, String placementId) {
        if (listener != null) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            listener.onUnityAdsFinish(placementId, FinishState.ERROR);
        }
    }
}
