// Stand-in for the IAS AVID SDK's ExternalAvidAdSessionContext: holds the partner version it is
// given.
package com.integralads.avid.library.solsatra.session;

public class ExternalAvidAdSessionContext {
    public final String version;

    public ExternalAvidAdSessionContext(String version) { this.version = version; }
}
