/*
 * Streams an HTTP download body into the task's temp file while reporting progress and tracker
 * events. The status callback accepts only 200 or 206 and opens the output stream. The header
 * callback sets the expected total to the stored length plus Content-Length. Each body part is
 * written and counted toward progress, and the completion or failure callback closes the stream
 * and sets the job's stopped flag. The callbacks share bytesWritten, totalLength and the response
 * builder, so progress figures are only meaningful once headers have arrived.
 */
package app.download.http;

import android.util.Log;

import app.download.http.ResponseHandler.State;
import app.download.http.net.ByteBodyPart;
import app.download.http.net.HttpStatus;

import com.transsion.http2.util.IOUtil;
import com.transsion.http2.util.Utils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// 文件流响应回调
public class FileBodyListener extends DownloadJob.LogListener {

    /**
     * Stays null until an accepted status arrives, so body parts received before then are counted
     * but not written.
     */
    public BufferedOutputStream outputStream = null;
    /**
     * Collects the status and every header block across callbacks, and is built into the Response
     * by onCompleted.
     */
    public final Response.Builder responseHolder = new Response.Builder();
    // 已写入字节长度
    public long bytesWritten;
    // 文件总长度 = bytesWritten + contentLength
    public long totalLength;
    public final DownloadJob job;

    public FileBodyListener(DownloadJob job) {
        // LogListener is an inner class of DownloadJob, so it needs the job as its enclosing
        // instance.
        job.super();
        this.job = job;
    }

    @Override
    public State onStatusReceived(HttpStatus status) throws Exception {
        if (job.logEnabled) Utils.LOG.d("onStatusReceived " + status.code());
        // The event is tracked before the status is checked, so rejected codes are recorded too.
        job.tracker.track("18-data-status", job.task.request.getUrl(), "" + status.code());

        responseHolder.status = status;

        // Any other status, for example 404 or 416, fails the response with an IOException instead
        // of returning ABORT.
        if (status.code() == 200 || status.code() == 206) {
            State handlerResult = State.CONTINUE;
            try {
                // 已有下载数据时追加写入
                boolean append = job.task.downloadedLength > 0 && status.code() == 206;
                // Appending keeps earlier bytes for a resumed download that gets its range (206);
                // with nothing downloaded, or with a 200 that carries the whole file,
                // the file is truncated. The stream is opened once, even if a status arrives
                // again.
                if (outputStream == null) outputStream = new BufferedOutputStream(new FileOutputStream(new File(job.task.getTempPath()), append));
            } catch (Exception e) {
                if (job.logEnabled) Utils.LOG.e(Log.getStackTraceString(e));
                throw e;
            }
            // onStart fires only after the file has opened, never for a rejected status.
            if (job.callback != null) job.callback.onStart();
            return handlerResult;
        } else {
            throw new IOException("http status " + status.code());
        }
    }

    @Override
    public State onHeadersReceived(HttpHeaders headers) throws Exception {
        if (job.logEnabled) Utils.LOG.d("onHeadersReceived " + headers.toString());
        // Later header blocks are added onto the first, so repeated and trailing headers
        // accumulate in one object.
        responseHolder.headers = responseHolder.headers == null ? headers : responseHolder.headers.add(headers);

        State handlerResult = State.CONTINUE;
        try {
            // Progress for a resumed download starts from what is already stored. For example,
            // 4000 stored bytes and a Content-Length of 6000 give a totalLength of 10000.
            bytesWritten = job.task.downloadedLength;
            // content-length: 文件后续分段长度
            long contentLength = Long.parseLong(headers.get(HttpHeaderNames.CONTENT_LENGTH));
            // A missing or non-numeric header makes parseLong throw. That is only logged, so the
            // result stays CONTINUE and totalLength keeps its previous value.
            if (contentLength == -1) handlerResult = State.ABORT;
            totalLength = bytesWritten + contentLength;
        } catch (Exception e) {
            if (job.logEnabled) Utils.LOG.e(Log.getStackTraceString(e));
        }
        return handlerResult;
    }

    @Override
    public State onBodyPartReceived(DataChunk chunk) throws Exception {
        State handlerResult = State.CONTINUE;
        try {
            // Any chunk that is not a ByteBodyPart fails the cast, and the exception is logged and
            // rethrown.
            if (outputStream != null) outputStream.write(((ByteBodyPart) chunk).bytes);
            bytesWritten += ((ByteBodyPart) chunk).bytes.length;
            // Progress is clamped to totalLength, so a body longer than announced never reports
            // past the total.
            if (job.callback != null) job.callback.onLoading(0, job.task.request.getUrl(), Math.min(bytesWritten, totalLength), totalLength);
        } catch (Exception e) {
            if (job.logEnabled) Utils.LOG.e(Log.getStackTraceString(e));
            throw e;
        }
        return handlerResult;
    }

    @Override
    public State onTrailingHeadersReceived(HttpHeaders headers) {
        if (job.logEnabled) Utils.LOG.d("onTrailingHeadersReceived " + headers.toString());
        responseHolder.headers = responseHolder.headers == null ? headers : responseHolder.headers.add(headers);
        return State.CONTINUE;
    }

    @Override
    public void onThrowable(Throwable e) {
        if (job.logEnabled) Utils.LOG.d("onThrowable " + e.getMessage());
        job.tracker.track("19-data-fail", job.task.request.getUrl(), e.getMessage());

        // Closing flushes the buffered bytes to the temp file before the failure is handled.
        IOUtil.closeQuietly(outputStream);
        // Failure clears stopped while completion sets it.
        job.stopped.set(false);
    }

    @Override
    public Response onCompleted() throws Exception {
        if (job.logEnabled) Utils.LOG.d("onCompleted");
        job.tracker.track("20-data-end", job.task.request.getUrl(), "" + job.retryCount);

        IOUtil.closeQuietly(outputStream);
        job.stopped.set(true);
        // Only the status and headers go into the response; the body exists only in the temp file.
        return responseHolder.build();
    }
}
