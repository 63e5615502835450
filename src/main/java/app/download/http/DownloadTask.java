package app.download.http;

import com.transsion.http2.Request;

/**
 * One file to download: the request, the target path, and whether it may download in slices.
 */
public class DownloadTask {

    public final Request request;
    public final String filePath;
    public boolean resumable;
    public long downloadedLength;
    private final boolean logEnabled;

    public DownloadTask(Request request, String filePath, boolean resumable, boolean logEnabled) {
        this.request = request;
        this.filePath = filePath;
        this.resumable = resumable;
        this.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public String getTempPath() {
        return filePath + ".temp";
    }

    public String getSlicePath() {
        return filePath + ".slice";
    }
}
