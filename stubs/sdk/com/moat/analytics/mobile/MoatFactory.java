// Stand-in for the Moat analytics SDK's MoatFactory: makes web ad trackers that measure nothing.
package com.moat.analytics.mobile;

import android.app.Activity;
import android.webkit.WebView;

public class MoatFactory {
    public static MoatFactory create(Activity activity) { return new MoatFactory(); }

    public WebAdTracker createWebAdTracker(WebView webView) { return new WebAdTracker(webView); }
}
