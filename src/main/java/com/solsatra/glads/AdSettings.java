package com.solsatra.glads;

import java.util.Date;

// How the full-screen ad's web view is set up, and when the ad was shown.
public class AdSettings {

  boolean adChromeClient = false;

  String userAgent = null;

  boolean useAdChromeClient() {
    return adChromeClient;
  }

  void onFullScreenCreated() {
    GLAdFullScreen.lastShowDate = new Date();
    if (GLAdFullScreen.firstShowDate == null) {
      GLAdFullScreen.firstShowDate = GLAdFullScreen.lastShowDate;
    }
  }
}
