package app.download.http;

/**
 * A request in flight, as HttpClient.execute returns it.
 */
public interface Future<T> {
}
