package com.solsatra.glads;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The ad page's client: a full-screen ad is shown once its page has loaded, and the links the page
// follows open outside the game.
class AdWebViewClient extends WebViewClient {

  private final AdUrls kind;

  private boolean shown = false;

  AdWebViewClient(AdUrls kind) {
    this.kind = kind;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (!shown && kind == AdUrls.fullScreen) {
      shown = true;
      GLAdFullScreen.notifyShown();
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    view.getContext().startActivity(intent);
    return true;
  }
}
