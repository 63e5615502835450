/*
 * Abstract piece of a response body that exposes its bytes and their length.
 */
package app.download.http;

public abstract class DataChunk {

    public abstract int getLength();
    public abstract byte[] getData();

    public DataChunk(boolean server) {
    }
}
