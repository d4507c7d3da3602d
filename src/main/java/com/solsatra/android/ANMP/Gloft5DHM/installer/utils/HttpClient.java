package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET connection at a time. A missing file (404) throws FileNotFoundException and a
 * timeout SocketTimeoutException, as HttpURLConnection reports them.
 */
public class HttpClient {
    private HttpURLConnection connection;

    public InputStream getStream(String url) throws IOException {
        return openConnection(url, 10000, 20000);
    }

    public InputStream openConnection(String url, int connectMs, int readMs) throws IOException {
        disconnect();
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        return connection.getInputStream();
    }

    public void disconnect() {
        HttpURLConnection current = connection;
        connection = null;
        if (current != null)
            current.disconnect();
    }

    /**
     * A timed-out connection is dropped, so the next request opens a new one.
     */
    public void resetAfterTimeout() {
        disconnect();
    }
}
