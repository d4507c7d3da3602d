/*
 * Adapts the ads module to the plugin lifecycle: starting the plugin initializes AdsManager with
 * the activity and root view, while the pause, resume and activity-result callbacks do nothing.
 */
package com.solsatra.adsmanager;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

public class AdsManagerPlugin implements PluginCallbacks
{
	@Override
	public void onPluginStart(Activity mainActivity, ViewGroup mainView)
    {
		AdsManager.Init(mainActivity, mainView);
    }
	
	@Override
	public void onPreNativePause() { }
	
	@Override
	public void onPostNativePause() { }

	@Override
	public void onPreNativeResume() { }
	
	@Override
	public void onPostNativeResume() { }

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Returning false reports that this plugin did not handle the result.
		return false;
	}
}
