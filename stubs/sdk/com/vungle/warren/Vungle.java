// Stand-in for the Vungle SDK (com.vungle.warren.Vungle): an ad network that has an ad.
// Initialisation records its arguments and reports success; a load reports the ad loaded and makes
// the placement playable (the ad stays cached until it is played); a play reports start, then a
// completed end. With adsAvailable off (a test's switch) there is no fill: loads report "no fill"
// and a play reports an error to the callback given.
package com.vungle.warren;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    public static boolean adsAvailable = true;
    public static Consent consent;
    public static String consentMessageVersion;
    public static String appId;
    public static String incentivizedUserId;
    private static final Set<String> cached = new HashSet<>();

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }

    public static void init(String id, Context context, InitCallback callback) {
        appId = id;
        callback.onSuccess();
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        if (!adsAvailable) {
            callback.onError(placementId, new Exception("No fill"));
            return;
        }
        cached.add(placementId);
        callback.onAdLoad(placementId);
    }

    public static boolean canPlayAd(String placementId) { return cached.contains(placementId); }

    public static void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close) {
        incentivizedUserId = userId;
    }

    public static void playAd(String placementId, Object settings, PlayAdCallback callback) {
        if (!adsAvailable || !cached.remove(placementId)) {
            callback.onError(placementId, new Exception("Ad not available"));
            return;
        }
        callback.onAdStart(placementId);
        callback.onAdEnd(placementId, true, false);
    }
}
