/*
 * Downloads one task's URL into a temporary file and, once the content checks out, renames it to
 * the final path, reporting progress, success, failure, pause or cancel through the callback. When
 * the task is resumable, `run` first loads or fetches a slice description with per-block lengths
 * and MD5 sums. It then schedules block range requests under a semaphore sized by `threadCount`;
 * the asynchronous block callbacks release a permit and mark their block completed or failed. When
 * every block verifies, `mergeSlices` joins the parts and `finishDownload` renames the result.
 * Without slice data, `run` instead streams the whole file with a ranged request, retrying up to
 * 16 times. `cancel` may be called from another thread: it sets `cancelState`, which every loop
 * and callback checks, and cancels in-flight futures.
 */
package app.download.http;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.CoreUtil;
import com.transsion.http2.DownloadRequestBuilder;
import com.transsion.http2.Request;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.util.FileUtils;
import com.transsion.http2.util.IOUtil;
import com.transsion.http2.util.Utils;

import app.download.http.net.ByteBodyPart;
import app.download.http.net.HttpFuture;
import app.download.http.net.HttpStatus;
import app.download.http.net.client.ChannelRequest;
import app.download.http.net.client.HttpClient;
import app.download.http.slice.SliceInfo;
import app.download.http.slice.SliceInfo.Block;
import app.download.http.track.DownloadTracker;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSession;

/**
 * Each instance runs one task once on the calling thread, blocking that thread until the
 * scheduling loop or the retry loop ends.
 */
public class DownloadJob implements Runnable {

    public final HttpClient client;
    public final DownloadTask task;
    public final DownloadCallback callback;
    public final DownloadTracker tracker;
    /**
     * Permits equal `threadCount`. A permit is taken before each block request and given back in
     * that request's `onCompleted` or `onThrowable`, so at most `threadCount` blocks are in flight
     * at once.
     */
    public final Semaphore slots;
    /**
     * Counts failed attempts in the full-download path only. It is reset at the start of that path
     * and caps the loop at 16 attempts.
     */
    public final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Second exit flag for the full-download loop, cleared before the loop starts. It is public
     * and separate from `cancelState`.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public volatile int cancelState = CancelState.NONE;
    public volatile int runState = RunState.NONE;

    /**
     * Per-block lengths, offsets and checksums. It is read from the saved slice file or fetched by
     * `fetchChecksum`, and it is kept on the instance, so a second `run` after a pause reuses it
     * and its block states.
     */
    public SliceInfo sliceInfo;
    public boolean logEnabled = false;
    /**
     * Future of the single full-download request, kept so `cancel` can abort it.
     */
    public Future<Response> future;
    /**
     * Also the semaphore's permit count, which the wait steps in `run` acquire all at once to know
     * that no block is in flight.
     */
    public int threadCount = 1;

    public DownloadJob(HttpClient client, DownloadTask task, DownloadCallback callback) {
        this.client = client;
        this.task = task;
        this.logEnabled = task.isLogEnabled();
        this.callback = callback;
        this.tracker = new DownloadTracker(task);
        // The network type's ordinal selects the parallelism: ordinal 1 gives 4 threads, and a
        // higher ordinal n gives n - 1, so ordinal 3 gives 2. Ordinal 0 keeps the default of 1.
        int connectType = Utils.getNetworkType(CoreUtil.getContext()).ordinal();
        if (connectType == 1) {
            threadCount = 4;
        } else if (connectType > 1) {
            threadCount = connectType - 1;
        }
        slots = new Semaphore(threadCount);
    }

    @Override
    public void run() {
        if (logEnabled) {
            Utils.LOG.d("download job start");
        }
        if (isStopped()) {
            Utils.LOG.d("download job cancel");
            return;
        }
        // Marks the job as running so `cancel` also aborts live requests, not just sets the flag.
        runState = RunState.RUNNING;
        tracker.trackDownloadBegin();
        boolean needDownload = false;
        // All data is first written to the temp path; only `finishDownload` moves it to
        // `task.filePath`.
        File file = new File(task.getTempPath());
        if (!file.exists()) {
            try {
                File dir = file.getParentFile();
                // If the folder cannot be created, needDownload stays false and the job ends after
                // the failure callback.
                if (!dir.exists() && !dir.mkdirs()) {
                    // 临时文件目录无法创建并且文件不存在，放弃下载直接进入失败流程
                    if (callback != null) {
                        callback.onFailure(task.request.getUrl(), "can not create dir: " + dir.getAbsolutePath());
                        tracker.track("1-CreaDirErr", dir.getAbsolutePath());
                    }
                } else {
                    needDownload = true;
                }
            } catch (Exception e) {
                if (logEnabled) {
                    Utils.LOG.e(Log.getStackTraceString(e));
                }
            }
        } else {
            needDownload = true;
        }
        if (needDownload) {
            // Records whether this task goes down the sliced path or the single-stream path.
            tracker.track("2-Slice", task.resumable ? "true" : "false");
        }
        if (needDownload && task.resumable) {
            try {
                if (sliceInfo == null) {
                    // A slice record saved by an earlier run is reused, so a restarted download
                    // keeps its block layout without asking the server again.
                    String content = FileUtils.read(task.getSlicePath());
                    if (!TextUtils.isEmpty(content)) {
                        sliceInfo = new SliceInfo(content);
                        tracker.track("3-ReuseSum", task.getSlicePath());
                    }
                    // `fetchChecksum` returns false only when the checksum request itself failed;
                    // it has already sent `onFailure`, so the job stops here.
                    if (sliceInfo == null && !fetchChecksum()) {
                        needDownload = false;
                    }
                } else if (logEnabled) {
                    Utils.LOG.d("pause -> resume " + sliceInfo.url);
                }

                if (needDownload) {
                    if (sliceInfo == null) {
                        // No usable checksum data, for example an empty reply, so the job falls
                        // back to the single-stream download below.
                        task.resumable = false;
                    } else {
                        // If a complete temp file already matches the expected total length and
                        // MD5, nothing is downloaded and it goes straight to the rename.
                        boolean isOk = (sliceInfo.totalLength == file.length()
                                && TextUtils.equals(sliceInfo.md5, FileUtils.getFileMD5String(file)));
                        if (isOk) {
                            finishDownload();
                            needDownload = false;
                        }
                    }
                }
            } catch (Exception e) {
                if (logEnabled) {
                    Utils.LOG.e(Log.getStackTraceString(e));
                }
                // needDownload keeps its value here, so the download still proceeds after cleanup.
                boolean deleteFlag = FileUtils.deleteFiles(task.filePath);
                if (logEnabled) {
                    Utils.LOG.d(deleteFlag ? "clean cache file success" : "clean cache file fail");
                }
            }
        }

        if (needDownload) {
            if (task.resumable && sliceInfo != null) {
                String savePath = task.filePath;
                long downloadedBytes = 0;
                for (Block b : sliceInfo.blocks) {
                    // The block file path is the save path string with the block name appended.
                    // For example, save path "/d/a.bin" and name ".0" give "/d/a.bin.0".
                    File subFile = new File(savePath + b.fileName);
                    // Block names come from slice data, so each resolved path must stay inside the
                    // save folder before it is used.
                    if (!isInSaveFolder(subFile, savePath)) {
                        if (logEnabled) {
                            Utils.LOG.e("invalid slice file name " + b.fileName);
                        }
                        // A fail count of 16 makes the block never eligible in the loop below.
                        // Because it is never marked completed, the final check reports "file
                        // download failed".
                        b.failCount.set(16);
                        continue;
                    }
                    // An existing part is kept. If its length and MD5 both match, it is marked
                    // done; otherwise `downloadSlice` resumes it from its current length.
                    if (subFile.exists()) {
                        boolean isPartOk = (b.expectedLength == subFile.length()
                                && TextUtils.equals(b.md5, FileUtils.getFileMD5String(subFile)));
                        if (isPartOk) {
                            if (logEnabled) {
                                Utils.LOG.d("checksum is same " + subFile.getName());
                            }
                            b.completed.set(true);
                        }
                        // Partial files count toward progress too, so the first `onLoading` value
                        // starts from bytes already on disk.
                        downloadedBytes += subFile.length();
                    }
                    // Fail counts from an earlier run are cleared, so each block gets a fresh 16
                    // attempts.
                    b.failCount.set(0);
                    b.filePath = subFile.getPath();
                }
                sliceInfo.downloadedBytes = downloadedBytes;
                tracker.track("10-dl_begin", task.request.getUrl(), "" + threadCount);
                boolean hasNext = true;
                // Scheduling loop. A block is picked while it is not in flight, not verified and
                // has failed fewer than 16 times. Blocks still in flight are not eligible, so the
                // loop waits for them when none is picked, then looks again, as a failed one is
                // eligible again.
                while (hasNext) {
                    hasNext = false;
                    boolean inFlight = false;
                    for (Block b : sliceInfo.blocks) {
                        inFlight |= b.downloading.get();
                        if (!b.downloading.get() && !b.completed.get() && b.failCount.get() < 16) {
                            hasNext = true;
                            try {
                                // Blocks here while `threadCount` requests are running.
                                // `downloadSlice` only issues the request and returns at once; the
                                // permit comes back in its callback.
                                slots.acquire();
                                // Checked after acquiring because `cancel` may have run during the
                                // wait. The permit is returned since no request will release it.
                                if (isStopped()) {
                                    // 已取消，归还刚获取的名额
                                    try {
                                        slots.release();
                                    } catch (Exception e1) {
                                        if (logEnabled) {
                                            Utils.LOG.e(e1.getMessage());
                                        }
                                    }
                                    hasNext = false;
                                    break;
                                }
                                downloadSlice(b);
                            } catch (Exception e) {
                                if (logEnabled) {
                                    Utils.LOG.e(Log.getStackTraceString(e));
                                }
                                // An interrupted acquire or a failed request start only ends the
                                // loop when the job was cancelled. Otherwise the scan continues
                                // with the next block.
                                if (isStopped()) {
                                    hasNext = false;
                                    break;
                                }
                            }
                        }
                    }
                    // Nothing was eligible but requests are still running. Taking all permits
                    // waits until every in-flight block has called back; with 4 permits and 3
                    // blocks running, this waits for all 3. The permits are then returned and the
                    // blocks are scanned again, since failed ones may be eligible once more.
                    if (!hasNext && inFlight && !isStopped()) {
                        slots.acquireUninterruptibly(threadCount);
                        slots.release(threadCount);
                        hasNext = true;
                    }
                }
                if (!isStopped()) {
                    try {
                        // Taking every permit guarantees that no block callback is still changing
                        // `completed` while the results are checked. The finally block gives them
                        // back.
                        slots.acquire(threadCount);
                        boolean allPartsDownloadSuccess = true;
                        for (Block b : sliceInfo.blocks) {
                            if (!b.completed.get()) {
                                allPartsDownloadSuccess = false;
                                break;
                            }
                        }
                        // The merge and the full-file check must both pass before the rename.
                        // `mergeSlices` reports its own failures.
                        if (allPartsDownloadSuccess) {
                            if (mergeSlices()) {
                                // 将temp文件改名
                                finishDownload();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(task.request.getUrl(), "file download failed");
                            }
                        }
                    } catch (Exception e) {
                        if (logEnabled) {
                            Utils.LOG.e(Log.getStackTraceString(e));
                        }
                    } finally {
                        slots.release(threadCount);
                    }
                }
            } else {
                retryCount.set(0);
                stopped.set(false);
                // Each pass resumes from the current temp file length. The loop ends after 16
                // counted failures, when `stopped` is set, or when the job is cancelled.
                while (retryCount.get() < 16
                        && !stopped.get()
                        && !isStopped()) {
                    // "0" is recorded as the thread count because this path uses a single request.
                    tracker.track("10-dl_begin", task.request.getUrl(), "0");
                    Utils.LOG.i("begin to full download");
                    try {
                        File tempFile = new File(task.getTempPath());
                        task.downloadedLength = tempFile.length();
                    } catch (Exception e) {
                        if (logEnabled) {
                            Utils.LOG.e(e.getMessage());
                        }
                    }

                    Request request = new DownloadRequestBuilder(task).build();
                    HttpHeaders headers = request.getHeaders();
                    // The builder's headers are dropped so that only the Range header is sent.
                    // With 5000 bytes already in the temp file, it asks for "bytes=5000-".
                    headers.clear();
                    headers.set("RANGE", "bytes=" + task.downloadedLength + "-");

                    future = client.execute(request, new FileBodyListener(this), null);
                    try {
                        // Blocks this thread until the request finishes. A non-null response means
                        // the body was fully written through `FileBodyListener`, so the temp file
                        // is renamed.
                        Response response = (Response) ((HttpFuture) future).result.join();
                        if (response != null) {
                            finishDownload();
                        }
                    } catch (Exception e) {
                        // A cancellation is not counted as a retry. Only a full cancel deletes the
                        // partial temp file; a pause keeps it for a later resume. The loop then
                        // exits because `isStopped` is now true.
                        if (e instanceof CancellationException) {
                            if (cancelState == CancelState.ALL_DELETE) {
                                boolean deleteFlag = FileUtils.deleteFile(task.getTempPath());
                                if (logEnabled) {
                                    Utils.LOG.d(deleteFlag ? "clean cache file success" : "clean cache file failed");
                                }
                            }
                        } else {
                            if (retryCount.get() < 16) {
                                retryCount.incrementAndGet();
                            }
                            // On the 16th failure `onFailure` is sent once, and the loop condition
                            // then ends the loop.
                            if (retryCount.get() == 16) {
                                if (callback != null) {
                                    callback.onFailure(task.request.getUrl(), e.getMessage());
                                }
                            } else {
                                if (logEnabled) {
                                    Utils.LOG.d(retryCount.get() + "th time download failed, " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }
        if (logEnabled) {
            Utils.LOG.d("download job finish");
        }
    }

    /**
     * True as soon as `cancel` has been called, whether as a pause or a full cancel.
     */
    public boolean isStopped() {
        return cancelState != CancelState.NONE;
    }

    /**
     * Resolves both paths canonically, which removes "..", so a name like "/../../x" resolving
     * outside the parent folder of `savePath` is rejected. The trailing separator stops "/d/ab"
     * from matching the base "/d/a". Any I/O error while resolving counts as outside.
     */
    private static boolean isInSaveFolder(File subFile, String savePath) {
        try {
            File saveFile = new File(savePath).getAbsoluteFile();
            File folder = saveFile.getParentFile() != null ? saveFile.getParentFile() : saveFile;
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return subFile.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * `canResume` chooses between keeping files (pause) and deleting them. `isNotify` only
     * controls whether `onPause` or `onCancel` is called.
     */
    public void cancel(boolean canResume, boolean isNotify) {
        if (logEnabled) {
            Utils.LOG.d("cancel resumable = " + canResume);
        }
        // Set before cancelling futures so that the callbacks triggered by the cancellation
        // already see which cleanup to do.
        cancelState = (canResume ? CancelState.ONLY_CANCEL : CancelState.ALL_DELETE);
        // Before `run` has started there is nothing to abort. The flag alone makes `run` return at
        // its first check.
        if (runState == RunState.RUNNING) {
            if (task.resumable && sliceInfo != null) {
                for (Block b : sliceInfo.blocks) {
                    if (b.future != null && !((HttpFuture) b.future).isDone()) {
                        ((HttpFuture) b.future).cancel(true);
                    }
                }
            } else {
                if (future != null) {
                    if (!((HttpFuture) future).isDone()) {
                        ((HttpFuture) future).cancel(true);
                    }
                }
            }
        }
        if (callback != null && isNotify) {
            if (canResume) {
                callback.onPause();
            } else {
                callback.onCancel();
            }
        }
    }

    /**
     * Sends one ranged request for block `b` and returns without waiting. Results arrive in the
     * listener below, which writes the part file, updates shared progress, verifies the block and
     * releases the semaphore permit taken by `run`.
     */
    public final void downloadSlice(final Block b) {
        Utils.LOG.i("begin to slice download " + b.fileName);

        try {
            File subFile = new File(b.filePath);
            // Resumes from the part file's current length. With start 1000 and 200 bytes on disk,
            // the offset is 1200. If reading the file fails, the previous offset is kept.
            b.offset = b.start + subFile.length();
        } catch (Exception e) {
            if (logEnabled) {
                Utils.LOG.e(e.getMessage());
            }
        }

        tracker.trackBlockStart(b.fileName, b.offset, b.offset > b.start);

        Request request = new DownloadRequestBuilder(task).build();
        HttpHeaders headers = request.getHeaders();
        headers.clear();
        // The block end is exclusive, hence end - 1. A block [1000, 2000) resumed at 1200 asks for
        // "bytes=1200-1999".
        headers.set("RANGE", "bytes=" + b.offset + "-" + (b.end - 1));
        if (logEnabled) {
            Utils.LOG.d("sendRequest " + b.fileName + " [" + b.offset + "-" + b.end + "]");
        }
        // Set before the request is issued so the scheduling loop cannot pick the same block
        // twice.
        b.downloading.set(true);
        b.future = client.execute(request, new LogListener() {
            public BufferedOutputStream outputStream = null;
            public final Response.Builder builder = new Response.Builder();

            @Override
            public ResponseHandler.State onStatusReceived(HttpStatus status) throws Exception {
                if (logEnabled) {
                    Utils.LOG.d("onStatusReceived " + status.code() + "," + b.fileName);
                }
                tracker.track("18-data-status", b.fileName, "" + status.code());
                builder.status = status;
                // Any status other than 200 or 206 aborts the block; the failure then arrives
                // through `onThrowable`.
                if (status.code() != 200 && status.code() != 206) {
                    return ResponseHandler.State.ABORT;
                }
                ResponseHandler.State state = ResponseHandler.State.CONTINUE;
                try {
                    // The part file is appended to only when earlier bytes exist on disk; a fresh
                    // block overwrites it. The stream is opened once per request, with a 64 KiB
                    // buffer.
                    boolean append = b.offset > b.start;
                    if (outputStream == null) {
                        int bufferSize = 64 * 1024;
                        outputStream = new BufferedOutputStream(new FileOutputStream(new File(b.filePath), append), bufferSize);
                    }
                } catch (Exception e1) {
                    if (logEnabled) {
                        Utils.LOG.e(Log.getStackTraceString(e1));
                    }
                }
                return state;
            }

            @Override
            public ResponseHandler.State onHeadersReceived(HttpHeaders headers) throws Exception {
                if (logEnabled) {
                    Utils.LOG.d("onHeadersReceived " + headers.toString());
                }
                // Header blocks are merged, so the built response carries all of them.
                builder.headers = builder.headers == null ? headers : builder.headers.add(headers);
                ResponseHandler.State state = ResponseHandler.State.CONTINUE;
                try {
                    // A declared length of -1 aborts. A missing header makes `parseLong` throw on
                    // null; that is caught and the transfer continues.
                    if (Long.parseLong(headers.get(HttpHeaderNames.CONTENT_LENGTH)) == -1L) {
                        state = ResponseHandler.State.ABORT;
                    }
                } catch (Exception e1) {
                    if (logEnabled) {
                        Utils.LOG.e(Log.getStackTraceString(e1));
                    }
                }
                return state;
            }

            @Override
            public ResponseHandler.State onBodyPartReceived(DataChunk bodyPart) throws Exception {
                ResponseHandler.State state = ResponseHandler.State.CONTINUE;
                try {
                    if (outputStream != null) {
                        outputStream.write(((ByteBodyPart) bodyPart).bytes);
                    }
                    // Several block requests add to the same counter from different threads, so
                    // updates are serialized on `sliceInfo`.
                    synchronized (sliceInfo) {
                        sliceInfo.downloadedBytes += ((ByteBodyPart) bodyPart).bytes.length;
                    }
                    if (callback != null) {
                        // The reported value is clamped so it never exceeds the total: 1,050
                        // counted bytes against a total of 1,000 report 1,000.
                        callback.onLoading(0, task.request.getUrl(),
                                Math.min(sliceInfo.downloadedBytes, sliceInfo.totalLength), sliceInfo.totalLength);
                    }
                } catch (Exception e1) {
                    if (logEnabled) {
                        Utils.LOG.e(Log.getStackTraceString(e1));
                    }
                }
                return state;
            }

            @Override
            public ResponseHandler.State onTrailingHeadersReceived(HttpHeaders headers) {
                if (logEnabled) {
                    Utils.LOG.d("onTrailingHeadersReceived " + headers.toString());
                }
                if (builder.headers != null) {
                    headers = builder.headers.add(headers);
                }
                builder.headers = headers;
                return ResponseHandler.State.CONTINUE;
            }

            @Override
            public void onThrowable(Throwable throwable) {
                if (logEnabled) {
                    Utils.LOG.d("onThrowable " + throwable.getMessage() + "," + b.fileName);
                }
                tracker.track("19-data-fail", b.fileName, throwable.getMessage());
                tracker.trackBlockCheck(b.fileName, b.expectedLength, throwable.getMessage());
                // Closing flushes what was buffered, so a later retry can append from the part
                // file's real length.
                IOUtil.closeQuietly(outputStream);
                b.downloading.set(false);
                // Cancellations do not use up the block's 16 attempts. Only a full cancel removes
                // the part file.
                if (throwable instanceof CancellationException) {
                    if (cancelState == CancelState.ALL_DELETE) {
                        FileUtils.deleteFile(b.filePath);
                    }
                } else {
                    b.failCount.incrementAndGet();
                }
                try {
                    // Every finished request gives back exactly one permit, matching the one `run`
                    // acquired for it.
                    slots.release();
                } catch (Exception e1) {
                    if (logEnabled) {
                        Utils.LOG.e(e1.getMessage());
                    }
                }
            }

            @Override
            public Response onCompleted() throws Exception {
                if (logEnabled) {
                    Utils.LOG.d("onCompleted " + Thread.currentThread().getName() + "," + b.fileName);
                }
                tracker.track("20-data-end", b.fileName, "" + b.failCount);
                tracker.trackBlockCheck(b.fileName, b.expectedLength, "success");
                IOUtil.closeQuietly(outputStream);
                b.downloading.set(false);
                // A block counts as done only when its length and MD5 match the slice data. A
                // mismatch deletes the file, so the next attempt starts again from the block
                // start.
                try {
                    File subFile = new File(b.filePath);
                    boolean isPartOk = (b.expectedLength == subFile.length()
                            && TextUtils.equals(b.md5, FileUtils.getFileMD5String(subFile)));
                    tracker.track("21-sum_result", isPartOk ? "true" : "false");
                    if (isPartOk) {
                        b.completed.set(true);
                    } else {
                        FileUtils.deleteFile(b.filePath);
                        b.failCount.incrementAndGet();
                    }
                } catch (Exception e) {
                    if (logEnabled) {
                        Utils.LOG.e(Log.getStackTraceString(e));
                    }
                }
                try {
                    slots.release();
                } catch (Exception e) {
                    if (logEnabled) {
                        Utils.LOG.e(e.getMessage());
                    }
                }
                return builder.build();
            }
        }, null);
    }

    /**
     * Paths are joined in block list order into the temp file, then the whole file is checked
     * against the total length and MD5. It returns true only if both the merge and the check
     * succeed.
     */
    public final boolean mergeSlices() {
        String[] paths = new String[sliceInfo.blocks.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = sliceInfo.blocks.get(i).filePath;
        }
        boolean success = FileUtils.mergeFiles(paths, task.getTempPath());
        if (logEnabled) {
            Utils.LOG.d(success ? "merge slice file success" : "merge slice file failed");
        }
        boolean result = success;
        if (success) {
            File file = new File(task.getTempPath());
            boolean isOk = (sliceInfo.totalLength == file.length()
                    && TextUtils.equals(sliceInfo.md5, FileUtils.getFileMD5String(file)));
            if (logEnabled) {
                Utils.LOG.d(isOk ? "verify file checksum success" : "file checksum failed");
            }
            tracker.track("22-total-sum", isOk ? "true" : "false");
            tracker.trackMerge(file.length(), isOk ? "true" : "false");
            // After a failed check, both the slice record and the merged file are removed, so the
            // next run fetches fresh checksum data and starts again.
            if (!isOk) {
                // 校验失败时删除分片信息和临时文件
                try {
                    FileUtils.deleteFile(task.getSlicePath());
                    FileUtils.deleteFile(task.getTempPath());
                } catch (Exception e) {
                    if (logEnabled) {
                        Utils.LOG.e(Log.getStackTraceString(e));
                    }
                }
                if (callback != null) {
                    callback.onFailure(task.request.getUrl(), "verify file checksum failed");
                }
            } else {
                if (callback != null) {
                    callback.onLoading(0, task.request.getUrl(),
                            sliceInfo.totalLength, sliceInfo.totalLength);
                }
            }
            result = isOk;
        }
        return result;
    }

    public final boolean fetchChecksum() {
        // Used as is only when the task URL cannot be parsed. Otherwise the URL path is appended
        // to the gateway base, which can be overridden with the "download.gateway" system
        // property.
        String checksumUrl = task.request.getUrl() + ".checksum.json";

        try {
            URL rUrl = new URL(task.request.getUrl());
            checksumUrl = System.getProperty("download.gateway", "https://download-gateway.example/aha") + rUrl.getFile() + ".checksum.json";
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        Request request = new DownloadRequestBuilder("GET", false).setUrl(checksumUrl).build();
        tracker.track("4-DlSum", checksumUrl);
        Future<String> future = client.execute(request, new DownloadListener<String>() {
            @Override
            public void onThrowable(Throwable t) {
                if (logEnabled) {
                    Utils.LOG.d("onThrowable " + t.getMessage());
                }
                tracker.track("5-DlSumResult", t.getMessage());
                tracker.trackDownloadFail(t.getMessage());
            }

            /**  下面是 DownloadListener 的打点 **/
            @Override
            public void onResolveHost(String host) {
                Utils.LOG.i("Begin to resolve host " + host);
                tracker.track("11-Host2IP", host);
            }

            @Override
            public void onResolveHostSuccess(String host, List<InetSocketAddress> addrs) {
                Utils.LOG.i(host + " is resolved to  " + addrs);
                tracker.track("12-Host2IP-S", host, addrs.toString());
            }

            @Override
            public void onResolveHostFailure(String host, Throwable throwable) {
                Utils.LOG.e(host + " is resolved failed, reason is " + throwable.getMessage());
                tracker.track("13-Host2IP-F", host, throwable.getMessage());
            }

            @Override
            public void onConnecting(InetSocketAddress address) {
                Utils.LOG.i("Begin to connect, address is " + address);
                tracker.track("14-Connect", address.toString());
                tracker.trackConnectStart();
            }

            @Override
            public void onConnectSuccess(InetSocketAddress address, Channel channel) {
                Utils.LOG.i("Connect is successful, address is " + address);
                tracker.track("15-Connect-S", address.toString());
                tracker.trackConnectResult("success");
            }

            @Override
            public void onConnectFailure(InetSocketAddress address, Throwable throwable) {
                Utils.LOG.e("Connect is failed, address is " + address + ", reason is" + throwable.getMessage());
                tracker.track("16-Connect-F", address.toString(), throwable.getMessage());
                tracker.trackConnectResult(throwable.getMessage());
            }

            @Override
            public void onSslSession(SSLSession session) {

            }

            @Override
            public void onAcquireChannel() {
                Utils.LOG.i("Attempt to get channel from pool");
            }

            @Override
            public void onSendWithChannel(Channel channel) {
                Utils.LOG.i("Send request with open channel " + channel);
            }

            @Override
            public void onOfferChannel(Channel channel) {
                Utils.LOG.i("Offer channel to pool " + channel);
            }

            @Override
            public void onSendRequest(ChannelRequest channelRequest) {
                Utils.LOG.i("Send request " + channelRequest.request.getUrl());
                tracker.track("17-req-send", channelRequest.request.getUrl());
            }

            @Override
            public void onSessionStart() {

            }

            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onRetry() {
                Utils.LOG.w("retry!!");
            }
        }, null);

        try {
            // Blocks until the checksum request ends. A failed request reaches the outer catch and
            // returns false.
            String result = (String) ((HttpFuture) future).result.join();
            // An empty reply returns true with `sliceInfo` left null, so `run` switches to the
            // single-stream download.
            if (TextUtils.isEmpty(result)) {
                return true;
            }
            if (logEnabled) {
                Utils.LOG.d("checksum.json " + result);
            }
            try {
                // The JSON is saved only after it parses, so a later run can reuse it. A parse
                // error is only tracked and still returns true, leaving the download on the
                // single-stream path.
                sliceInfo = new SliceInfo(result);
                FileUtils.write(task.getSlicePath(), result.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                if (logEnabled) {
                    Utils.LOG.e(Log.getStackTraceString(e));
                }
                tracker.track("6-SumErr", e.getMessage());
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(task.request.getUrl(), e.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * 下载的日志输出
     */
    public abstract class LogListener implements ResponseHandler<Response> {

        /**
         * Outer job whose tracker records every connection step. Subclasses supply the status,
         * header, body and completion handling.
         */
        public final DownloadJob owner;

        public LogListener() {
            owner = DownloadJob.this;
        }

        @Override
        public void onResolveHost(String host) {
            Utils.LOG.i("Begin to resolve host " + host);
            owner.tracker.track("11-Host2IP", host);
        }

        @Override
        public void onResolveHostSuccess(String host, List<InetSocketAddress> addrs) {
            Utils.LOG.i(host + " is resolved to  " + addrs);
            owner.tracker.track("12-Host2IP-S", host, addrs.toString());
        }

        @Override
        public void onResolveHostFailure(String host, Throwable throwable) {
            Utils.LOG.e(host + " is resolved failed, reason is " + throwable.getMessage());
            owner.tracker.track("13-Host2IP-F", host, throwable.getMessage());
        }

        @Override
        public void onConnecting(InetSocketAddress address) {
            Utils.LOG.i("Begin to connect, address is " + address);
            owner.tracker.track("14-Connect", address.toString());
            owner.tracker.trackConnectStart();
        }

        @Override
        public void onConnectSuccess(InetSocketAddress address, Channel channel) {
            Utils.LOG.i("Connect is successful, address is " + address);
            owner.tracker.track("15-Connect-S", address.toString());
            owner.tracker.trackConnectResult("success");
        }

        @Override
        public void onConnectFailure(InetSocketAddress address, Throwable throwable) {
            Utils.LOG.e("Connect is failed, address is " + address + ", reason is" + throwable.getMessage());
            owner.tracker.track("16-Connect-F", address.toString(), throwable.getMessage());
            owner.tracker.trackConnectResult(throwable.getMessage());
        }

        @Override
        public void onAcquireChannel() {
            Utils.LOG.i("Attempt to get channel from pool");
        }

        @Override
        public void onSendWithChannel(Channel channel) {
            Utils.LOG.i("Send request with open channel " + channel);
        }

        @Override
        public void onOfferChannel(Channel channel) {
            Utils.LOG.i("Offer channel to pool " + channel);
        }

        @Override
        public void onSendRequest(ChannelRequest channelRequest) {
            Utils.LOG.i("Send request " + channelRequest.request.getUrl());
            owner.tracker.track("17-req-send", channelRequest.request.getUrl());
        }

        @Override
        public void onRetry() {
            Utils.LOG.w("retry!!");
        }

        @Override
        public void onFailure(Throwable throwable) {
        }

        @Override
        public void onSessionStart() {
        }

        @Override
        public void onSslSession(SSLSession session) {
        }
    }

    /**
     * Replaces any existing file at the destination with the temp file and reports the outcome.
     * The slice record is then removed whether the rename worked or not.
     */
    public final void finishDownload() {
        try {
            File tmpFile = new File(task.getTempPath());
            File dstFile = new File(task.filePath);
            // If an existing destination cannot be deleted, the rename is not tried and the
            // failure callback is sent.
            if ((!dstFile.exists() || dstFile.delete()) && tmpFile.renameTo(dstFile)) {
                if (callback != null) {
                    callback.onSuccess(task.request.getUrl(), dstFile);
                }
            } else {
                if (callback != null) {
                    callback.onFailure(task.request.getUrl(), "file rename failed");
                }
            }
            FileUtils.deleteFile(task.getSlicePath());
        } catch (Exception e) {
            if (logEnabled) {
                Utils.LOG.e(Log.getStackTraceString(e));
            }
            if (callback != null) {
                callback.onFailure(task.request.getUrl(), e.getMessage());
            }
        }
    }

    /**
     * Only NONE and RUNNING are used; `run` sets RUNNING and nothing here sets it back.
     */
    private @interface RunState {
        int NONE = 0;
        int RUNNING = 1;
    }

    /**
     * ONLY_CANCEL keeps downloaded files for a resume, and ALL_DELETE also deletes them. Any value
     * other than NONE makes `isStopped` true.
     */
    private @interface CancelState {
        int NONE = 0;
        int ONLY_CANCEL = 1;
        int ALL_DELETE = 2;
    }

}
