/*
 * Logs download milestones at info level through the shared download logger. Each line is "track",
 * then the event name, its values joined by commas and the task's url. The specific track methods
 * fix the event names and convert numbers and booleans to text before calling track.
 */
package app.download.http.track;

import app.download.http.DownloadTask;

import com.transsion.http2.util.Utils;

/**
 * Writes the steps of a download to the log, one line an event, with the task's url.
 */
public class DownloadTracker {

    private final DownloadTask task;

    public DownloadTracker(DownloadTask task) {
        this.task = task;
    }

    public void track(String event, String... values) {
        // With no values the join gives an empty string, so the line reads "track download_begin
        // url=" with two spaces before url. Values are joined unescaped, so a value containing a
        // comma reads like two values.
        Utils.LOG.i("track " + event + " " + String.join(",", values) + " url=" + task.request.getUrl());
    }

    public void trackDownloadBegin() {
        track("download_begin");
    }

    public void trackConnectStart() {
        track("connect_start");
    }

    public void trackConnectResult(String result) {
        track("connect_result", result);
    }

    public void trackBlockStart(String fileName, long offset, boolean resumed) {
        track("block_start", fileName, "" + offset, "" + resumed);
    }

    public void trackBlockCheck(String fileName, long expectedLength, String result) {
        track("block_check", fileName, "" + expectedLength, result);
    }

    public void trackMerge(long length, String result) {
        track("merge", "" + length, result);
    }

    public void trackDownloadFail(String reason) {
        track("download_fail", reason);
    }
}
