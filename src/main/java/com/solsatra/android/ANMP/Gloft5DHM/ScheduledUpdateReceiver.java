package com.solsatra.android.ANMP.Gloft5DHM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The alarm set by InstallReceiver and SilentInstaller.Schedule: starts UpdateService, which runs
 * the silent installer while the game is closed.
 */
public class ScheduledUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, UpdateService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service);
        else
            context.startService(service);
    }
}
