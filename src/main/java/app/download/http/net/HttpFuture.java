package app.download.http.net;

import app.download.http.Future;

import org.asynchttpclient.ListenableFuture;

import java.util.concurrent.CompletableFuture;

/**
 * A request in flight. A cancel calls the handler's onThrowable with a CancellationException and
 * makes result.join() throw it.
 */
public class HttpFuture<T> implements Future<T> {

    public final CompletableFuture<T> result;
    private final ListenableFuture<T> future;

    public HttpFuture(ListenableFuture<T> future) {
        this.future = future;
        this.result = future.toCompletableFuture();
    }

    public boolean isDone() {
        return future.isDone();
    }

    public boolean cancel(boolean mayInterrupt) {
        return future.cancel(mayInterrupt);
    }
}
