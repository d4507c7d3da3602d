// Stand-in for the IAS AVID SDK's ad session context (class "g" in the library the code imports):
// holds the partner version it is given.
package com.integralads.avid.library.solsatra.session;

public class g {
    public final String version;

    public g(String version) { this.version = version; }
}
