/*
 * Collects every body part of a response into one in-memory buffer and, on completion, decodes the
 * bytes as UTF-8 text. Status, headers and trailers are accepted without inspection, and reading
 * never aborts. Subclasses still supply the connection-event methods of ResponseHandler.
 */
package app.download.http;

import app.download.http.net.ByteBodyPart;
import app.download.http.net.HttpStatus;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Gathers a small response body and completes with it as one UTF-8 String.
 */
public abstract class DownloadListener<T> implements ResponseHandler<T> {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Override
    public State onStatusReceived(HttpStatus status) {
        return State.CONTINUE;
    }

    @Override
    public State onHeadersReceived(HttpHeaders headers) {
        return State.CONTINUE;
    }

    @Override
    public State onBodyPartReceived(DataChunk bodyPart) {
        // The cast holds for parts from HttpClient, which wraps each one in a ByteBodyPart. The
        // buffer has no size limit.
        body.writeBytes(((ByteBodyPart) bodyPart).bytes);
        return State.CONTINUE;
    }

    @Override
    public State onTrailingHeadersReceived(HttpHeaders headers) {
        return State.CONTINUE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T onCompleted() {
        // The unchecked cast always hands back a String, whatever T is declared as.
        return (T) new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
