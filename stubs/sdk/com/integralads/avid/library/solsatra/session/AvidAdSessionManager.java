// Stand-in for the IAS AVID SDK's AvidAdSessionManager: starts sessions that measure nothing.
package com.integralads.avid.library.solsatra.session;

import android.content.Context;

public class AvidAdSessionManager {
    public static a startAvidVideoAdSession(Context context, g sessionContext) { return new a(sessionContext, true); }

    public static a startAvidDisplayAdSession(Context context, g sessionContext) { return new a(sessionContext, false); }
}
