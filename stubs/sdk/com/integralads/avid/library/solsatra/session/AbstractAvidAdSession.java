// Stand-in for the IAS AVID SDK's AbstractAvidAdSession: records its context, its kind and the ad
// view registered with it.
package com.integralads.avid.library.solsatra.session;

import android.app.Activity;
import android.webkit.WebView;

public class AbstractAvidAdSession {
    public final ExternalAvidAdSessionContext sessionContext;
    public final boolean video;
    public WebView adView;

    AbstractAvidAdSession(ExternalAvidAdSessionContext sessionContext, boolean video) {
        this.sessionContext = sessionContext;
        this.video = video;
    }

    public void registerAdView(WebView view, Activity activity) { adView = view; }
}
