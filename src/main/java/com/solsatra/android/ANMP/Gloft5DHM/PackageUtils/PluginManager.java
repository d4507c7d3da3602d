/*
 * Keeps plugins in a list and passes each call on to all of them in list order. The pause and
 * resume calls come in pre and post pairs around the native engine's own pause and resume, so a
 * plugin can act on either side of it. A plugin registered twice receives every event twice, and
 * this class has no way to remove one.
 */
package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin host: ActivityLifecycleHelper registers each plugin here, and every lifecycle event
 * reaches the plugins in the order they were registered.
 */
public class PluginManager {
    public interface PluginCallbacks {
        void onPluginStart(Activity activity, ViewGroup viewGroup);

        void onPreNativePause();

        void onPostNativePause();

        void onPreNativeResume();

        void onPostNativeResume();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Adding to this list while a dispatch loop runs over it, for example from inside a callback,
     * throws ConcurrentModificationException.
     */
    private final List<PluginCallbacks> plugins = new ArrayList<PluginCallbacks>();

    public void register(PluginCallbacks plugin) {
        plugins.add(plugin);
    }

    public void onPluginStart(Activity activity, ViewGroup viewGroup) {
        for (PluginCallbacks plugin : plugins)
            plugin.onPluginStart(activity, viewGroup);
    }

    public void onPreNativePause() {
        for (PluginCallbacks plugin : plugins)
            plugin.onPreNativePause();
    }

    public void onPostNativePause() {
        for (PluginCallbacks plugin : plugins)
            plugin.onPostNativePause();
    }

    public void onPreNativeResume() {
        for (PluginCallbacks plugin : plugins)
            plugin.onPreNativeResume();
    }

    public void onPostNativeResume() {
        for (PluginCallbacks plugin : plugins)
            plugin.onPostNativeResume();
    }

    /** Every plugin sees the result; true when any of them handled it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // Uses |= rather than ||, so a plugin that handles the result does not keep later plugins
        // from seeing it; for example, results false, true, false give true after all three have
        // run.
        for (PluginCallbacks plugin : plugins)
            handled |= plugin.onActivityResult(requestCode, resultCode, data);
        return handled;
    }
}
