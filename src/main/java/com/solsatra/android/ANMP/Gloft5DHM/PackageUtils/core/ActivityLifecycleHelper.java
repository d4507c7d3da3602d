/*
 * Creates a plugin manager, registers a fixed set of ten plugins and starts them, then forwards
 * the activity's pause, resume and result callbacks to them. The engine's native pause and resume
 * run between the plugins' pre and post hooks. init must run before any other method, because
 * pluginManager is null until then and every other method uses it.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.core;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.solsatra.adsmanager.AdsManagerPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.BackgroundDownloaderPlugIn;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AdBlockerPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtilsPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AudioListenerPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.ClipboardPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.JNIBridge;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager;
import com.solsatra.android.ANMP.Gloft5DHM.PushNotification.PushNotificationPlugin;
import com.solsatra.android.ANMP.Gloft5DHM.SendInfoPlugin;
import com.solsatra.glads.GLAdsPlugin;
import com.solsatra.popupslib.PopupslibPlugin;

/**
 * Drives the plugins through the activity's life, around the engine's own pause and resume.
 */
public class ActivityLifecycleHelper {
    private PluginManager pluginManager;

    public void init(Activity activity, RelativeLayout rootLayout) {
        // The activity is handed to SUtils before any plugin is built or started.
        SUtils.setActivity(activity);
        pluginManager = new PluginManager();
        pluginManager.register(new AndroidUtilsPlugin());
        pluginManager.register(new AdBlockerPlugin());
        pluginManager.register(new AudioListenerPlugin());
        pluginManager.register(new ClipboardPlugin());
        pluginManager.register(new SendInfoPlugin());
        pluginManager.register(new BackgroundDownloaderPlugIn());
        pluginManager.register(new PushNotificationPlugin());
        pluginManager.register(new PopupslibPlugin());
        pluginManager.register(new AdsManagerPlugin());
        pluginManager.register(new GLAdsPlugin());
        // Starts every plugin registered above with the activity and root layout, so it must come
        // after the last register call.
        pluginManager.onPluginStart(activity, rootLayout);
    }

    public void onPause() {
        // Pre hooks run while the engine is still running and post hooks after it has paused, so
        // this order decides which state each hook sees.
        pluginManager.onPreNativePause();
        JNIBridge.NativeOnPause();
        pluginManager.onPostNativePause();
    }

    public void onResume() {
        // Mirrors onPause: pre hooks see the engine still paused and post hooks see it running
        // again.
        pluginManager.onPreNativeResume();
        JNIBridge.NativeOnResume();
        pluginManager.onPostNativeResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        pluginManager.onActivityResult(requestCode, resultCode, data);
    }
}
