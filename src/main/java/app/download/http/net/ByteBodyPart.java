package app.download.http.net;

import app.download.http.DataChunk;

/**
 * A part of a response body as it arrived.
 */
public class ByteBodyPart extends DataChunk {

    public final byte[] bytes;

    public ByteBodyPart(byte[] bytes) {
        super(false);
        this.bytes = bytes;
    }

    @Override
    public int getLength() {
        return bytes.length;
    }

    @Override
    public byte[] getData() {
        return bytes;
    }
}
