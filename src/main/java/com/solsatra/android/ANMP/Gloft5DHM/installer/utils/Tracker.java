package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

/**
 * The installer's tracking events, kept by the engine. Each carries the network mode (0 Wi-Fi or
 * mobile, 1 Wi-Fi only, 2 the third mode) and the connection in use.
 */
public class Tracker {
    public static native void launchInstallerTracker(int networkMode, boolean wifi);

    public static native void downloadStartTracker(int networkMode, boolean mobile);

    public static native void downloadFinishTracker(int networkMode, boolean mobile);
}
