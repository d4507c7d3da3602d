/*
 * Connects the ads code to the host's plugin lifecycle: start hands over the container and
 * activity, and native pause and resume are forwarded to GLAds.
 */
package com.solsatra.glads;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.PluginManager.PluginCallbacks;

public class GLAdsPlugin implements PluginCallbacks {
  public static Activity activity = null;

  @Override
  public void onPluginStart(Activity act, ViewGroup container) {
    // Must happen before any ad launches, since full-screen ads are dropped without a parent view.
    GLAds.setParentView(container);
    AndroidDevice.SetContainer(container);
    activity = act;
  }

  @Override
  public void onPreNativePause() {
    GLAds.onPreNativePause();
  }

  @Override
  public void onPostNativePause() {
    GLAds.pause();
  }

  @Override
  public void onPreNativeResume() {
    GLAds.resume();
  }

  @Override
  public void onPostNativeResume() {
  }

  @Override
  public boolean onActivityResult(int requestCode, int result, Intent data) {
    return false;
  }

}
