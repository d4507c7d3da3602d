// Stand-in for the IAS AVID SDK's AvidAdSessionManager: starts sessions that measure nothing.
package com.integralads.avid.library.solsatra.session;

import android.content.Context;

public class AvidAdSessionManager {
    public static AbstractAvidAdSession startAvidVideoAdSession(Context context, ExternalAvidAdSessionContext sessionContext) { return new AbstractAvidAdSession(sessionContext, true); }

    public static AbstractAvidAdSession startAvidDisplayAdSession(Context context, ExternalAvidAdSessionContext sessionContext) { return new AbstractAvidAdSession(sessionContext, false); }
}
