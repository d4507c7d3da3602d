/*
 * Hooks the popups bridge library into the plugin lifecycle: starting the plugin initializes the
 * bridge with the activity and container, while results and pause or resume callbacks are ignored.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;
import com.solsatra.popupslib.PopUpsBridgeClass;

public class PopupslibPlugin implements PluginCallbacks {

    @Override
    public void onPluginStart(Activity activity, ViewGroup viewGroup) {
        // The container must be a RelativeLayout, or this cast throws ClassCastException.
        PopUpsBridgeClass.InitBridgeLibrary(activity, (RelativeLayout) viewGroup);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false reports that this plugin never handles activity results.
        return false;
    }

    @Override
    public void onPostNativePause() {
    }

    @Override
    public void onPreNativePause() {
    }

    @Override
    public void onPostNativeResume() {
    }

    @Override
    public void onPreNativeResume() {
    }

}
