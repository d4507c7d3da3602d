/*
 * Holds the settings of an HTTP request (URL, method, body encoder, headers, caching and streaming
 * flags) as values copied out of a RequestBuilder when build is called. The builder starts with an
 * empty URL, POST, no encoder, no headers and both flags off, and each setter returns the builder
 * so calls can be chained.
 */
package net.rentarex;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Request represents the information for a http request, and it should be built via the
 * {@link RequestBuilder}.
 */
public final class Request {
  private String url;
  private String method;
  private boolean cacheable = false;
  private BodyEncoder encoder;
  private ArrayList<Pair<String, String>> headers;
  private boolean streaming;

  Request(RequestBuilder builder) {
    this.url = builder.url;
    this.streaming = builder.streaming;
    this.method = builder.method;
    this.encoder = builder.encoder;
    this.cacheable = builder.cacheable;
    if (builder.headers != null) {
      // Copies the list so headers added to the builder after build do not reach this request.
      this.headers = new ArrayList<>(builder.headers);
    }
  }

  public boolean isStreaming() {
    return streaming;
  }

  public String getUrl() {
    return url;
  }

  public BodyEncoder getEncoder() {
    return encoder;
  }

  public ArrayList<Pair<String, String>> getHeaders() {
    // Returns a copy, so callers cannot change the request's own list.
    return new ArrayList<>(headers);
  }

  public String getMethod() {
    return method;
  }

  public boolean isCacheable() {
    return cacheable;
  }

  public static class RequestBuilder {
    private String url = "";
    private boolean streaming = false;
    private String method = "POST";
    private BodyEncoder encoder;
    private boolean cacheable = false;
    private ArrayList<Pair<String, String>> headers = new ArrayList<>();

    public RequestBuilder(String url) {
      // A null or empty URL leaves the default empty string in place.
      if (null != url && !url.isEmpty()) {
        this.url = url;
      }
    }

    public RequestBuilder addHeaders(List<Pair<String, String>> headerItemList) {
      // Appends to any headers added earlier rather than replacing them.
      headers.addAll(headerItemList);
      return this;
    }

    public Request build() {
      return new Request(this);
    }

    public RequestBuilder setCacheable(boolean cacheable) {
      this.cacheable = cacheable;
      return this;
    }

    public RequestBuilder setStreaming(boolean enabled) {
      this.streaming = enabled;
      return this;
    }

    public RequestBuilder setEncoder(BodyEncoder encoder) {
      this.encoder = encoder;
      return this;
    }

    /**
     * Sets the request method to GET.
     */
    public RequestBuilder useGetMethod() {
      this.method = "GET";
      return this;
    }
  }
}
