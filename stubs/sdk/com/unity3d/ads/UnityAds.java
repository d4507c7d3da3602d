// Stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds): an ad network that has an ad.
// Initialisation records its arguments; after it, the game's placements (those its caller names in
// placements, as the service's dashboard would) are reported ready on the main thread and isReady is
// true for them; a show reports start, then a finish with finishState (COMPLETED unless set). With
// adsAvailable off (a test's switch) there is no fill: nothing becomes ready, and a show reports an
// error and an ERROR finish to the listener given at initialisation.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.List;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }
    public enum UnityAdsError { SHOW_ERROR }
    public enum PlacementState { NOT_AVAILABLE }

    public static boolean adsAvailable = true;
    public static final List<String> placements = new ArrayList<>();
    public static FinishState finishState = FinishState.COMPLETED;
    public static boolean debugMode;
    public static String gameId;
    public static boolean testMode;
    private static IUnityAdsExtendedListener listener;

    public static void setDebugMode(boolean enabled) { debugMode = enabled; }

    public static void initialize(Activity activity, String id, final IUnityAdsExtendedListener l, boolean test) {
        gameId = id;
        listener = l;
        testMode = test;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String placementId : new ArrayList<>(placements))
                    if (isReady(placementId)) l.onUnityAdsReady(placementId);
            }
        });
    }

    public static boolean isReady(String placementId) { return gameId != null && adsAvailable && placements.contains(placementId); }

    public static void show(Activity activity, String placementId) {
        if (listener == null) return;
        if (!isReady(placementId)) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            listener.onUnityAdsFinish(placementId, FinishState.ERROR);
            return;
        }
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, finishState);
    }
}
