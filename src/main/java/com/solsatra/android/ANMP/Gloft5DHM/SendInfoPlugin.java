/*
 * Passes the starting activity to SendInfo as its context when the plugin starts. The native pause
 * and resume hooks do nothing, and the activity-result hook always returns false.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

public class SendInfoPlugin implements PluginCallbacks {
	@Override
	public void onPluginStart(Activity activity, ViewGroup viewGroup) {
		// The activity itself is handed over as the context, so each call to onPluginStart
		// replaces it with the activity passed in.
		SendInfo.setContext(activity);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		// False is returned whatever request code, result code or intent arrives.
		return false;
	}

	@Override
	public void onPreNativePause() {
	}

	@Override
	public void onPostNativePause() {
	}

	@Override
	public void onPreNativeResume() {
	}

	@Override
	public void onPostNativeResume() {
	}
}
