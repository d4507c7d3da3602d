package com.solsatra.glads;

import android.content.Context;
import android.net.Uri;

import java.io.File;

class Utils {

  enum AdType { FullScreen }

  // The activity the ads plugin was started with.
  static Context getContext() {
    return GLAdsPlugin.activity;
  }

  // The copy of the page in the app's cache (cache/<ad type>/<file name>) if there is one, else
  // the page's own address.
  static String getCacheUri(AdType type, String uri) {
    File cached = new File(new File(getContext().getCacheDir(), type.name()), "" + Uri.parse(uri).getLastPathSegment());
    return cached.exists() ? Uri.fromFile(cached).toString() : uri;
  }
}
