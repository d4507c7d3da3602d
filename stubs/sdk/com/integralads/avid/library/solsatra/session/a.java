// Stand-in for the IAS AVID SDK's ad session (class "a" in the library the code imports): records
// its context, its kind and the ad view registered with it.
package com.integralads.avid.library.solsatra.session;

import android.app.Activity;
import android.webkit.WebView;

public class a {
    public final g sessionContext;
    public final boolean video;
    public WebView adView;

    a(g sessionContext, boolean video) {
        this.sessionContext = sessionContext;
        this.video = video;
    }

    public void a(WebView view, Activity activity) { adView = view; }
}
