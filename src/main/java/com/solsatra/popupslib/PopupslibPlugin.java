/*
 * Starts the pop-ups bridge when the host's plugin manager starts this plugin, handing it the
 * activity and the main layout; the pause, resume and activity-result callbacks take no action.
 */
package com.solsatra.popupslib;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

public class PopupslibPlugin implements PluginCallbacks {
	@Override
	public void onPluginStart(Activity activity, ViewGroup mainLayout)
    {
         // The main layout must be a RelativeLayout; any other ViewGroup makes this cast throw.
         PopUpsBridgeClass.InitBridgeLibrary(activity, (RelativeLayout) mainLayout);
    }

    @Override
    public void onPreNativePause()   { }
    @Override
    public void onPreNativeResume()  { }
    @Override
    public void onPostNativePause()  { }
    @Override
    public void onPostNativeResume() { }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false for every result.
        return false;
    }
}
