package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.Application;
import android.content.Context;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;

/**
 * The application: holds the application context and hands it to SUtils before any activity
 * starts.
 */
public class FrameworkApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        SUtils.setApplicationContext(this);
    }

    /**
     * Records the application context of ctx the first time, and returns the one recorded.
     */
    public static Context getContext(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            if (SUtils.getApplicationContext() == null)
                SUtils.setApplicationContext(context);
        }
        return context;
    }

    public static Context getContext() {
        return context;
    }
}
