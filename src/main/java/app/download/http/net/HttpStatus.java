/*
 * Holds the numeric status code of a response, as HttpClient reads it from the status line.
 */
package app.download.http.net;

public class HttpStatus {

    private final int code;

    public HttpStatus(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
