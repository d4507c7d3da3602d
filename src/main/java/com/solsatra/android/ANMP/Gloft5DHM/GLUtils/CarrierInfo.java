/*
 * Holds one proxy host and port that cannot be changed after construction.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

/**
 * The proxy of the carrier's network, if it has one.
 */
public class CarrierInfo {
    private final String proxyHost;
    private final int proxyPort;

    public CarrierInfo(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * A proxy counts only with a non-empty host and a positive port, so the -1 that Device passes
     * when no port is set means none.
     */
    public boolean hasProxy() {
        return proxyHost != null && proxyHost.length() > 0 && proxyPort > 0;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }
}
