package com.transsion.http2;

import app.download.http.DownloadTask;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

/**
 * Builds a fresh Request, either from a task's request (same method, url and a copy of its
 * headers) or from a method and a url.
 */
public class DownloadRequestBuilder {

    private final String method;
    private final boolean followRedirect;
    private final HttpHeaders headers = new DefaultHttpHeaders();
    private String url;

    public DownloadRequestBuilder(String method, boolean followRedirect) {
        this.method = method;
        this.followRedirect = followRedirect;
    }

    public DownloadRequestBuilder(DownloadTask task) {
        this(task.request.method, task.request.followRedirect);
        url = task.request.getUrl();
        headers.add(task.request.getHeaders());
    }

    public DownloadRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public Request build() {
        return new Request(method, url, headers, followRedirect);
    }
}
