package app.download.http;

import android.util.Log;

import app.download.http.ResponseHandler.HandlerResult;
import app.download.http.response.BodyChunk;
import app.download.http.response.HttpStatus;

import com.transsion.http2.util.IOUtil;
import com.transsion.http2.util.Utils;

import vendor.http.client.codec.headers.HeaderNames;
import vendor.http.client.codec.headers.Headers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

// 文件流响应回调
public class FileBodyListener extends DownloadJob.LogListener {

    public BufferedOutputStream outputStream = null;
    public final Response.ResponseHeaders responseHolder = new Response.ResponseHeaders();
    // 已写入字节长度
    public long bytesWritten;
    // 文件总长度 = bytesWritten + contentLength
    public long totalLength;
    public final DownloadJob task;

    public FileBodyListener(DownloadJob task) {
        // LogListener is an inner class of DownloadJob, so it needs the task as its enclosing
        // instance.
        task.super();
        this.task = task;
    }

    @Override
    public HandlerResult onStatusReceived(HttpStatus status) throws Exception {
        if (task.logEnabled) Utils.LOG.d("onStatusReceived " + status.getCode());
        task.tracker.track("18-data-status", task.task.info.getId(), "" + status.getCode());

        responseHolder.status = status;

        // Only 200 and 206 go on; any other status aborts before the file is opened or onStart is
        // called.
        if (status.getCode() == 200 || status.getCode() == 206) {
            HandlerResult handlerResult = HandlerResult.CONTINUE;
            try {
                // 已有下载数据时追加写入
                boolean append = task.task.downloadedBytes > 0;
                // Appending keeps earlier bytes for a resumed download; with nothing downloaded
                // the file is truncated. The stream is opened once, even if a status arrives
                // again.
                if (outputStream == null) outputStream = new BufferedOutputStream(new FileOutputStream(new File(task.task.getFilePath()), append));
            } catch (Exception e) {
                if (task.logEnabled) Utils.LOG.e(Log.getStackTraceString(e));
            }
            if (task.callback != null) task.callback.onStart();
            return handlerResult;
        } else {
            return HandlerResult.ABORT;
        }
    }

    @Override
    public HandlerResult onHeadersReceived(Headers headers) throws Exception {
        if (task.logEnabled) Utils.LOG.d("onHeadersReceived " + headers.toString());
        responseHolder.headers = responseHolder.headers == null ? headers : responseHolder.headers.add(headers);

        HandlerResult handlerResult = HandlerResult.CONTINUE;
        try {
            bytesWritten = task.task.downloadedBytes;
            // content-length: 文件后续分段长度
            long contentLength = Long.parseLong(headers.get(HeaderNames.CONTENT_LENGTH));
            if (contentLength == -1) handlerResult = HandlerResult.ABORT;
            // For example, 4000 bytes already downloaded plus a Content-Length of 6000 gives a
            // totalLength of 10000.
            totalLength = bytesWritten + contentLength;
        } catch (Exception e) {
            if (task.logEnabled) Utils.LOG.e(Log.getStackTraceString(e));
        }
        return handlerResult;
    }

    @Override
    public HandlerResult onDataReceived(DataChunk chunk) throws Exception {
        HandlerResult handlerResult = HandlerResult.CONTINUE;
        try {
            if (outputStream != null) outputStream.write(((BodyChunk) chunk).data);
            bytesWritten += ((BodyChunk) chunk).data.length;
            // Reported progress is capped at totalLength in case the body runs longer than
            // declared.
            if (task.callback != null) task.callback.onLoading(0, task.task.info.getId(), Math.min(bytesWritten, totalLength), totalLength);
        } catch (Exception e) {
            if (task.logEnabled) Utils.LOG.e(Log.getStackTraceString(e));
        }
        return handlerResult;
    }

    @Override
    public HandlerResult onTrailersReceived(Headers headers) {
        if (task.logEnabled) Utils.LOG.d("onTrailingHeadersReceived " + headers.toString());
        // Trailers are merged into the same headers as the response headers.
        responseHolder.headers = responseHolder.headers == null ? headers : responseHolder.headers.add(headers);
        return HandlerResult.CONTINUE;
    }

    @Override
    public void onThrowable(Throwable e) {
        if (task.logEnabled) Utils.LOG.d("onThrowable " + e.getMessage());
        task.tracker.track("19-data-fail", task.task.info.getId(), e.getMessage());

        IOUtil.closeQuietly(outputStream);
        // A failure sets stopped to false and completion sets it to true.
        task.stopped.set(false);
    }

    @Override
    public Object onCompleted() throws Exception {
        if (task.logEnabled) Utils.LOG.d("onCompleted");
        task.tracker.track("20-data-end", task.task.info.getId(), "" + task.retryCount);

        IOUtil.closeQuietly(outputStream);
        task.stopped.set(true);
        return responseHolder.build();
    }
}
