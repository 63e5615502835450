package com.transsion.http2;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * An HTTP request to send: method, url, headers and whether redirects are followed.
 */
public class Request {

    public final String method;
    public final boolean followRedirect;
    private final String url;
    private final HttpHeaders headers;

    public Request(String method, String url, HttpHeaders headers, boolean followRedirect) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.followRedirect = followRedirect;
    }

    public String getUrl() {
        return url;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
