/*
 * Keeps the latest battery state in two static fields, which each ACTION_BATTERY_CHANGED broadcast
 * updates; getIntentFilter supplies the filter for registering the receiver.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows the battery level (percent) and whether the device is plugged in.
 */
public class UtilsBatteryStateReceiver extends BroadcastReceiver {
    /**
     * Stays -1 until a broadcast with a usable level arrives.
     */
    public static int batteryLevel = -1;
    public static boolean charging = false;

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts to a percentage, e.g. level 45 of scale 50 gives 90; when the level or scale is
        // missing, the old value stays.
        if (level >= 0 && scale > 0)
            batteryLevel = level * 100 / scale;
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
