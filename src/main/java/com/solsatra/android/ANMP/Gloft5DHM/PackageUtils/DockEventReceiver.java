package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solsatra.android.ANMP.Gloft5DHM.MainActivity;

/**
 * Hands the dock state of each dock event to the running MainActivity.
 */
public class DockEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.instance != null)
            MainActivity.instance.setDongleType(intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
    }
}
