package com.solsatra.android.ANMP.Gloft5DHM.PackageUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the default ProxySelector so that connections go direct while an HTTP proxy is configured
 * (the same "no proxy" that AdBlockerPlugin.setProxyForWebview gives a WebView). Connection
 * failures are still reported to the wrapped selector.
 */
public class ProxySelectorWrapper extends ProxySelector {
    private final ProxySelector wrapped;

    public ProxySelectorWrapper(ProxySelector wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public List<Proxy> select(URI uri) {
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        wrapped.connectFailed(uri, address, e);
    }
}
