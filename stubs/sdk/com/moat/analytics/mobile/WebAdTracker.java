// Stand-in for the Moat analytics SDK's WebAdTracker: records the web view and whether it is tracked.
package com.moat.analytics.mobile;

import android.webkit.WebView;

public class WebAdTracker {
    public final WebView webView;
    public boolean tracking;

    WebAdTracker(WebView webView) { this.webView = webView; }

    public void track() { tracking = true; }

    public void stopTracking() { tracking = false; }
}
