package com.solsatra.android.ANMP.Gloft5DHM;

import android.content.Context;

/**
 * Data shared with the engine through the application context.
 */
public class DataSharing {
    private static Context context;

    /**
     * Takes the application context that FrameworkApplication holds.
     */
    public static void Init() {
        context = FrameworkApplication.getContext();
    }
}
