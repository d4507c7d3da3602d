package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether Google Play services are on the device: the package com.google.android.gms is
 * installed and enabled.
 */
public class GooglePlayServicesUtils {
    private static GooglePlayServicesUtils instance;

    public static GooglePlayServicesUtils getInstance() {
        if (instance == null)
            instance = new GooglePlayServicesUtils();
        return instance;
    }

    public boolean isAvailable(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
