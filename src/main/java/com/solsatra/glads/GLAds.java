package com.solsatra.glads;

import android.content.Context;
import android.view.ViewGroup;

// The full-screen ad's side of the game: the view the plugin gives, the state of the ad on screen
// and what the engine is told.
public class GLAds {

  // 0: no ad, 1: an ad is on screen, 2: the ad on screen is closing
  static int fullScreenState = 0;

  private static ViewGroup parentView = null;

  public static void setParentView(ViewGroup view) {
    parentView = view;
  }

  public static ViewGroup getParentView() {
    return parentView;
  }

  static String getGameVersion() {
    try {
      Context context = parentView.getContext();
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "";
    }
  }

  // Closes the ad on screen. Its activity's teardown tracks the close and tells the engine
  // (GLAdFullScreen.DestroyThread); without an activity the engine is told at once.
  public static void cancelFullScreenAd(boolean completed, boolean skipped) {
    if (fullScreenState != 1)
      return;
    fullScreenState = 2;
    GLAdFullScreen.completed = completed;
    GLAdFullScreen.skipped = skipped;
    GLAdFullScreen.trackSkip();
    if (GLAdFullScreen.activity != null) {
      GLAdFullScreen.activity.finish();
    } else {
      GLAdFullScreen.notifyClosed();
    }
  }

  public static void onPreNativePause() {
    GLAdFullScreen.paused = true;
  }

  // An ad shown in the game's own view pauses and resumes with the game; one in its own activity
  // does so with that activity.
  public static void pause() {
    if (!GLAdFullScreen.activityCreated && GLAdFullScreen.webView != null) {
      GLAdFullScreen.onPauseAd();
    }
  }

  public static void resume() {
    GLAdFullScreen.paused = false;
    if (!GLAdFullScreen.activityCreated && GLAdFullScreen.webView != null) {
      GLAdFullScreen.onResumeAd();
    }
  }

  public static native void trackEvent(AdEvent adEvent);

  static native void onFullScreenShown();

  static native void onFullScreenClosed();
}
