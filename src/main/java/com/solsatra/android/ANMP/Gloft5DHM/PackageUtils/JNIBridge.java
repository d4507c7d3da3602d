package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.view.Surface;

/**
 * The calls into the native engine (library "Android", loaded by MainActivity).
 */
public class JNIBridge {
    public static native void NativeInit();

    /** The main surface; (null, 0, 0) when it is destroyed. */
    public static native void NativeSurfaceChanged(Surface surface, int width, int height);

    public static native void NativeExtraSurfaceChanged(Surface surface);

    public static native void NativeExtraSurfaceDestroyed(Surface surface);

    public static native void NativeOnPresentationDisplayDismissed(Surface surface);

    /** The display rotation, or -1 while the app is spanned over two screens. */
    public static native void NativeOnDisplayRotation(int rotation);

    public static native void NotifyTrimMemory(int level);

    public static native void NativeOnThermalStatusChanged(int status);

    public static native void NativeUserMusicIsPlaying(boolean playing);

    public static native void NativeOnPause();

    public static native void NativeOnResume();
}
