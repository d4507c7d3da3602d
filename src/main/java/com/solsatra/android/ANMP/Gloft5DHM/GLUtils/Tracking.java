package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

/**
 * Launch tracking, kept by the engine: an event number with optional query text ("&size=12"),
 * and flags that later events carry.
 */
public class Tracking {
    public static native void setFlag(int flag);

    public static void onLaunchGame(int event) {
        onLaunchGame(event, "");
    }

    public static native void onLaunchGame(int event, String extra);
}
