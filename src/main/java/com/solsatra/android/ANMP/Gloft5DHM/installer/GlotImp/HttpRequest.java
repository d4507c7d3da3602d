/*
 * Runs one HTTP request on a shared pool of five threads and reports the outcome to a
 * RequestCallback. execute submits the object to the pool. Its call() opens the connection,
 * through the carrier proxy when there is one, and sets timeouts, method and headers. It then
 * writes either a URL-encoded form or a raw body, connects, and notifies the callback with true,
 * or with false on an IOException. The caller reads the status through getResponseCode and then
 * calls close(), which disconnects on another thread and waits for it to finish. The public
 * constructor builds only POST requests with a raw body and no form fields.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.GlotImp;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.CarrierInfo;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.Device;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

/**
 * A class that executes an HTTP request and executes a callback.
 * 
 * @see RequestCallback
 */
public class HttpRequest implements Callable<Boolean>, Closeable {
    private static Device deviceInfo = new Device();
    /**
     * Shared by all instances, so at most five requests run at once and later submissions wait in
     * the queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    private RequestCallback callback;
    private Future<Boolean> future;
    private HttpURLConnection connection;
    /**
     * Set by the disconnect thread and polled by close(), so it is volatile to make the write
     * visible across threads.
     */
    private volatile boolean finished;
    /**
     * Milliseconds: 15 s to connect and 10 s per read.
     */
    private int connectTimeout = 15000, readTimeout = 10000;
    /**
     * Redirect responses are returned as they are instead of being followed.
     */
    private boolean followRedirects = false;

    public enum Type {
        POST("POST"), GET("GET");

        private final String value;

        Type(String method) {
            this.value = method;
        }
    }

    /**
     * Keys and values share one flat list, alternating key and value, so index 2n is a key and
     * 2n+1 is its value.
     */
    public static class Parameters {
        private final List<String> values;

        private Parameters(int size) {
            values = new ArrayList<String>(size);
        }

        private void addPairs(Object[] objects) {
            // Assumes an even length; create checks this before calling.
            for (int i = 0; i < objects.length; i += 2)
                add(objects[i], objects[i + 1]);
        }

        /**
         * Builds Parameters object with specified key-value pairs.
         * 
         * @param objects array of key-value pairs.
         * @return parameters objects, if arrays has incorrect structure returns
         *         null
         */
        public static Parameters create(Object... objects) {
            // An odd count cannot be split into pairs, so nothing is built; zero arguments give an
            // empty instance.
            if ((objects.length % 2) == 1)
                return null;
            Parameters params = new Parameters(objects.length);
            params.addPairs(objects);

            return params;
        }

        /**
         * Adds specified key and value to parameters array,
         * 
         * @param key
         * @param value
         */
        public void add(Object key, Object value) {
            // Skipping the whole pair when either side is null keeps the list even, which
            // toEntries and toString rely on.
            if (key != null && value != null) {
                values.add(String.valueOf(key));
                values.add(String.valueOf(value));
            }
        }

        public List<Entry<String, String>> toEntries() {
            List<Entry<String, String>> result = new ArrayList<Entry<String, String>>(values.size() / 2);
            for (int i = 0; i < values.size(); i += 2)
                result.add(new SimpleEntry<String, String>(values.get(i), values.get(i + 1)));
            return result;
        }

        public boolean isEmpty() {
            int size = values.size();
            // add always appends two items, so the size is even and this is effectively true only
            // for an empty list.
            return (size == 0) ? true : (size == 1);
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < values.size() - 1; ++i)
                result.append(values.get(i)).append(" : ").append(values.get(++i)).append("\n");
            return result.toString();
        }
    }

    private final String url;
    private final Type method;
    private final Parameters formParams;
    private final Parameters headers;
    private final String body;
    private final String contentType;

    /**
     * Constructs an http request with given parameters.
     * 
     * @param url
     * @param method
     * @param form
     * @param headers
     */
    private HttpRequest(String url, Type method, Parameters form, Parameters headers, String body, String contentType) {
        this.url = url;
        this.method = method;
        // A null form or headers argument becomes an empty Parameters, so later code can iterate
        // it without null checks.
        this.formParams = (form == null) ? Parameters.create() : form;
        this.headers = (headers == null) ? Parameters.create() : headers;
        this.body = body;
        this.contentType = contentType;
    }

    public HttpRequest(String url, String body, String contentType, Parameters headers) {
        // Always POST with no form fields, so call() sends body with contentType.
        this(url, Type.POST, null, headers, body, contentType);
    }

    private void applyHeaders() {
        if (headers == null || headers.isEmpty())
            return; // return if no parameters to add
        // Entries with empty values are skipped. addRequestProperty appends rather than replaces,
        // so repeated keys are all sent.
        for (Entry<String, String> header : headers.toEntries())
            if (!header.getValue().isEmpty())
                connection.addRequestProperty(header.getKey(), header.getValue());
    }

    private void disconnectAsync() {
        // finished is set even when there was no connection, which lets close() return.
        new Thread() {
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                }
                finished = true;
            }
        }.start();
    }

    /**
     * Returns builder for request parameters.
     * 
     * @return StringBuilder with request parameters or null if there is no
     *         parameters
     * @throws UnsupportedEncodingException
     */
    private StringBuilder buildFormBody() throws UnsupportedEncodingException {
        if (formParams == null || formParams.isEmpty())
            return null; // return if no parameters to add
        StringBuilder paramsBuilder = new StringBuilder();
        for (Entry<String, String> param : formParams.toEntries()) {
            // Pairs are joined with '&' and both sides are URL-encoded as UTF-8, so a="x y" and
            // b="1" give "a=x+y&b=1".
            if (paramsBuilder.length() != 0)
                paramsBuilder.append('&');
            paramsBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            paramsBuilder.append('=');
            paramsBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return paramsBuilder;
    }

    private Proxy createProxy() throws UnknownHostException {
        Proxy result = null;
        CarrierInfo info = Device.getCarrier();

        if (info.hasProxy()) {
            // Resolving the proxy host may need a DNS lookup. A failure throws
            // UnknownHostException, an IOException that call() reports as false.
            InetAddress address = InetAddress.getByName(info.getProxyHost());
            InetSocketAddress socketAddress = new InetSocketAddress(address, info.getProxyPort());
            result = new Proxy(Proxy.Type.HTTP, socketAddress);
        }
        // Null means no proxy, and openConnection then connects directly.
        return result;
    }

    private void notifyCallback(boolean completed) {
        if (callback != null)
            callback.onComplete(this, completed);
    }

    private void openConnection(String url) throws IOException {
        // Only spaces are escaped before parsing; every other character must already be URL-safe.
        URL baseUrl = new URL(url.replace(" ", "%20"));

        Proxy proxy = createProxy();

        // Any URL containing "https:" is cast to HttpsURLConnection, which URL.openConnection
        // returns for https URLs.
        if (url.contains("https:"))
        {
            connection = (HttpsURLConnection)((proxy != null) ? baseUrl.openConnection(proxy) : baseUrl.openConnection());
        } else
        {
            connection = (HttpURLConnection)((proxy != null) ? baseUrl.openConnection(proxy) : baseUrl.openConnection());
        }
    }

    /**
     * Calls http request and notifies callback about its end.
     * 
     * @return true if connection finished successfully.
     */
    @Override
    public Boolean call() {
        try {
            StringBuilder formBody = buildFormBody();
            String url = this.url;
            // Form fields go in the query string for GET and in the body for POST.
            if (method == Type.GET && formBody != null) {// set GET parameters
                                                         // as query parameters
                url += "?" + formBody.toString();
            }

            openConnection(url);
            // Timeouts, method, redirect policy and headers must all be set before the output
            // stream is opened. Writing the body starts the request, and the connection rejects
            // changes made after that.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method.value);
            connection.setInstanceFollowRedirects(followRedirects);
            applyHeaders();
            if (method == Type.POST && formBody != null) {

                // Content-Length counts UTF-8 bytes, not characters, so "é" counts as 2.
                byte[] postData = formBody.toString().getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                connection.setDoOutput(true);
                connection.getOutputStream().write(postData);
            } else if (body != null) {
                byte[] postData = body.getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                connection.setDoOutput(true);
                connection.getOutputStream().write(postData);
            }

            // Has no effect if writing the body already connected; for a request without a body it
            // opens the connection here.
            connection.connect();
            finished = false;

        } catch (IOException exception) {
            // Any IOException, including proxy resolution, connect and write failures, is reported
            // as false.
            notifyCallback(false);
            return false;
        }
        // True only means the request was sent; the status is read later through getResponseCode.
        notifyCallback(true);
        return true;
    }

    /**
     * Disconnect and free the underlying stream.
     */
    @Override
    public void close() {
        disconnectAsync();
        // Polls in 50 ms steps until the disconnect thread has run, so close() returns only after
        // the connection is released.
        while (!finished) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
        // After close, getResponseCode throws because the connection is null.
        connection = null;
    }

    /**
     * Returns http response code.
     * 
     * @return http response code
     * @throws IOException
     */
    public int getResponseCode() throws IOException {
        if (connection == null)
            throw new IOException("Connection is null");

        // HttpURLConnection blocks here until the response status line has been read.
        return connection.getResponseCode();
    }

    /**
     * Executes http request.
     * 
     * @param callback a notify object for http data states.
     */
    public void execute(RequestCallback callback) {
        // While a request is pending, it is not submitted again and keeps its first callback; once
        // it is done, the same object can be resubmitted.
        if (future == null || future.isDone()) {
            this.callback = callback;
            future = executor.submit(this);
        }
    }
}
