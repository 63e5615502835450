package app.download.http;

import app.download.http.net.HttpStatus;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * The status and headers of a finished response; the body went to the handler.
 */
public class Response {

    public final HttpStatus status;
    public final HttpHeaders headers;

    public Response(HttpStatus status, HttpHeaders headers) {
        this.status = status;
        this.headers = headers;
    }

    public static class Builder {
        public HttpStatus status;
        public HttpHeaders headers;

        public Response build() {
            return new Response(status, headers);
        }
    }
}
