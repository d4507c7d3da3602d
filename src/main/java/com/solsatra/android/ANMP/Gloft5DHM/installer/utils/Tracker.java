package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.Tracking;

/**
 * The installer's launch-tracking events. Each carries the network mode (0 Wi-Fi or mobile, 1
 * Wi-Fi only, 2 the third mode) and the connection in use.
 */
public class Tracker {
    public static void launchInstallerTracker(int networkMode, boolean wifi) {
        Tracking.onLaunchGame(6, "&net=" + networkMode + "&wifi=" + (wifi ? 1 : 0));
    }

    public static void downloadStartTracker(int networkMode, boolean mobile) {
        Tracking.onLaunchGame(7, "&net=" + networkMode + "&mobile=" + (mobile ? 1 : 0));
    }

    public static void downloadFinishTracker(int networkMode, boolean mobile) {
        Tracking.onLaunchGame(8, "&net=" + networkMode + "&mobile=" + (mobile ? 1 : 0));
    }
}
