// Stand-in for the Vungle SDK (com.vungle.warren.Vungle): no ad service. Initialisation records its
// arguments and reports success; loads report "no fill", no ad is ever playable, and a play reports
// an error to the callback given.
package com.vungle.warren;

import android.content.Context;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    public static Consent consent;
    public static String consentMessageVersion;
    public static String appId;
    public static String incentivizedUserId;

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }

    public static void init(String id, Context context, InitCallback callback) {
        appId = id;
        callback.onSuccess();
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        callback.onError(placementId, new Exception("No fill"));
    }

    public static boolean canPlayAd(String placementId) { return false; }

    public static void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close) {
        incentivizedUserId = userId;
    }

    public static void playAd(String placementId, Object settings, PlayAdCallback callback) {
        callback.onError(placementId, new Exception("Ad not available"));
    }
}
