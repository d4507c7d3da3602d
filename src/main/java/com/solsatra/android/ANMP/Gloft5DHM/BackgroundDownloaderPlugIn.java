/*
 * Implements the plugin callbacks with empty bodies: starting, the pre- and post-native pause and
 * resume hooks all do nothing, and the activity-result hook always returns false.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

public class BackgroundDownloaderPlugIn implements PluginCallbacks {
	@Override
	public void onPluginStart(Activity activity, ViewGroup viewGroup) {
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

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The request code, result code and intent are all ignored, so every call gives the same
		// false result.
		return false;
	}
}
