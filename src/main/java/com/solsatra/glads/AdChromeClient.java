/*
 * Answers the ad page's requests for new windows with a WebView that is never shown. Its only job
 * is to pass each address it would load to AdWebViewClient, on behalf of the original view.
 */
package com.solsatra.glads;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Lets the ad page open windows: the address a new window would load goes to the page's client.
class AdChromeClient extends WebChromeClient {

  private final AdWebViewClient client;

  private final WebView webView;

  AdChromeClient(AdWebViewClient client, WebView webView) {
    this.client = client;
    this.webView = webView;
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    WebView window = new WebView(webView.getContext());
    window.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView w, String url) {
        // The ad's own webView is passed instead of the new window w, so the client handles the
        // address as if the ad page had loaded it.
        return client.shouldOverrideUrlLoading(webView, url);
      }
    });
    ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
    resultMsg.sendToTarget();
    // Returning true tells WebView that the window was supplied through resultMsg.
    return true;
  }
}
