/*
 * Closes a resource, doing nothing for null and swallowing any IOException the close throws.
 */
package com.transsion.http2.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
