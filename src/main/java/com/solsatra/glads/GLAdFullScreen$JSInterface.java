package com.solsatra.glads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

class GLAdFullScreen$JSInterface {

 
  Context context;

  ViewGroup container;

  private static String backCallback = null;

  GLAdFullScreen$JSInterface(Context context,
      ViewGroup container) {
    this.context = context;
    this.container = container;
  }

  public static  void handleBackKey() {
    if (GLAdFullScreen.videoPlaying) {
      GLAdFullScreen.videoPlaying = false;

      GLAdFullScreen.videoView.stopPlayback();
      GLAdFullScreen.videoView = null;
      GLAdFullScreen.videoContainer.removeAllViews();
      GLAdFullScreen.container.removeView(GLAdFullScreen.videoContainer);
      GLAdFullScreen.videoContainer = null;

      GLAdFullScreen.webView.loadUrl("javascript:" + backCallback
          + "()");
    }
  }

  @JavascriptInterface
  public void checkBackPressed(String ret) {
    if(ret != null && ret.equals("true")) {
      GLAdFullScreen.jsHandlesBack = true;
    } else {
      GLAdFullScreen.jsHandlesBack = false;
    }
  }
  
  @JavascriptInterface
  public void playVideo(final String videoPath, final String closeJSCallback,
      final String backJSCallback, String posterPath) {
    if (!GLAdFullScreen.videoPlaying) {
      GLAdFullScreen$JSInterface.backCallback = backJSCallback;
      final Bitmap b = GLAdFullScreen.decodeBitmap(posterPath);
      
      ((Activity)context).runOnUiThread(new PlayVideoRunnable(this, videoPath, backJSCallback, closeJSCallback, b));
      
    }
  }

}
