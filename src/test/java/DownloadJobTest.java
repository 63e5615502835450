/*
 * Exercises DownloadJob end to end against a local HTTP server that serves a random file of five
 * 128 KiB parts plus 1000 bytes, with download.gateway pointing at that server. The tests cover a
 * sliced download, pause and resume, a finished temp file, single-stream resuming including a
 * server that ignores ranges, a missing checksum, cancel, several failure paths and the thread
 * count for each network type. Network type is faked through Robolectric's ConnectivityManager
 * shadow. A Recorder callback keeps the events so each test can assert on them or wait for an
 * asynchronous pause or cancel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.download.http.DownloadJob;
import app.download.http.DownloadTask;
import app.download.http.net.client.HttpClient;

import com.sun.net.httpserver.HttpServer;
import com.transsion.core.CoreUtil;
import com.transsion.http2.DownloadRequestBuilder;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each download job through DownloadJob, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    /**
     * 128 KiB, passed to DownloadServer.start and used by Recorder as the half-block threshold.
     */
    private static final int PART = 128 * 1024;
    /**
     * One client for all tests, so jobs in different tests share its connection pool.
     */
    private static final HttpClient CLIENT = new HttpClient();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private byte[] data;
    private File out;

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // 5 * 131072 + 1000 = 656360 bytes, so the file does not end on a part boundary.
        data = new byte[5 * PART + 1000];
        // The fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        File folder = tmp.newFolder("served");
        Files.write(new File(folder, "f.bin").toPath(), data);
        server = DownloadServer.start(folder, 0, PART);
        // The port is read back from the running server, so base always matches it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Tests repoint this property as needed, and tearDown clears it so it does not leak into
        // the next test.
        System.setProperty("download.gateway", base);
        // The out directory does not exist yet; tests that seed temp or slice files create it
        // first.
        out = new File(tmp.getRoot(), "out/f.bin");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("download.gateway");
    }

    @Test
    public void slicedDownloadVerifiesMergesAndLogsItsSteps() throws Exception {
        Recorder callback = new Recorder();
        DownloadJob job = new DownloadJob(CLIENT, task(base + "/f.bin", true), callback);
        job.run();

        // The WiFi network set in setUp gives four threads.
        assertEquals(4, job.threadCount);
        assertTrue(callback.events.contains("success " + out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertEquals(data.length, callback.loaded);
        assertEquals(data.length, callback.total);
        // Only the merged file remains; the slice description, temp and block files are all gone.
        assertEquals(List.of("f.bin"), List.of(out.getParentFile().list()));
        String log = logs();
        assertTrue(log, log.contains("Begin to connect") && log.contains("Send request " + base + "/f.bin\n"));
        assertTrue(log, log.contains("track 4-DlSum") && log.contains("track 22-total-sum true"));
    }

    @Test
    public void pausedJobKeepsItsFilesAndANewJobResumes() throws Exception {
        // EDGE gives one thread, so blocks download one at a time and the hook fires while the
        // first block is in flight.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        Recorder callback = new Recorder();
        DownloadTask task = task(base + "/f.bin", true);
        DownloadJob job = new DownloadJob(CLIENT, task, callback);
        // The hook cancels with canResume true, and the test then waits for a pause event.
        callback.halfBlockLoaded = () -> cancel(job, true);
        job.run();
        // The pause is reported asynchronously, so the test polls for it after run returns.
        callback.await("pause");

        // A pause leaves no merged output but keeps the slice description and the first block's
        // file.
        assertFalse(out.exists());
        assertTrue(new File(task.getSlicePath()).exists());
        assertTrue(new File(out.getPath() + ".tmp000").exists());
        // a wrong leftover of the last block fails its md5 once, while it is the only one in flight
        Files.write(new File(out.getPath() + ".tmp005").toPath(), new byte[500]);

        // A new job on the same task must still finish and produce the exact data despite the bad
        // leftover.
        Recorder resumed = run(task);
        assertTrue(resumed.events.contains("success " + out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void completeTempFileIsRenamedWithoutARequest() throws Exception {
        DownloadTask task = task(base + "/f.bin", true);
        out.getParentFile().mkdirs();
        // The temp file already holds the whole file, and the description gives its md5 as both
        // the total and the single block checksum.
        Files.write(new File(task.getTempPath()).toPath(), data);
        String md5 = FileUtils.getFileMD5String(new File(task.getTempPath()));
        FileUtils.write(task.getSlicePath(), description(md5, md5));
        // With the server stopped any request would fail, so success shows that none was made.
        server.stop(0);

        Recorder callback = run(task);
        // Exactly one event arrives: nothing else is reported before the success.
        assertEquals(List.of("success " + out.getPath()), callback.events);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void singleStreamGoesOnFromTheTempLength() throws Exception {
        // Not resumable, so the job takes the single-stream path.
        DownloadTask task = task(base + "/f.bin", false);
        out.getParentFile().mkdirs();
        // A 1000-byte temp file makes the job continue from byte 1000 rather than from zero.
        Files.write(new File(task.getTempPath()).toPath(), Arrays.copyOf(data, 1000));

        Recorder callback = run(task);
        assertTrue(callback.events.contains("success " + out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));

        // a server that ignores the range answers 200 with the whole file
        server.createContext("/whole.bin", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        // The same 1000-byte temp again; a 200 with the whole body must still give the exact file,
        // not one with 1000 extra bytes.
        Files.write(new File(task.getTempPath()).toPath(), Arrays.copyOf(data, 1000));
        assertTrue(run(task(base + "/whole.bin", false)).events.contains("success " + out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void withoutAChecksumAResumableTaskStreams() throws Exception {
        // A gateway path that serves no description makes the job give up slicing.
        System.setProperty("download.gateway", base + "/none");
        DownloadTask task = task(base + "/f.bin", true);

        Recorder callback = run(task);
        // The job clears the task's resumable flag when it falls back to streaming.
        assertFalse(task.resumable);
        assertTrue(callback.events.contains("success " + out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void cancelDeletesThePartialFiles() throws Exception {
        // One thread again, so the cancel arrives while the first block is in flight.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        Recorder callback = new Recorder();
        DownloadJob job = new DownloadJob(CLIENT, task(base + "/f.bin", true), callback);
        // canResume false makes this a full cancel, which is expected to remove the partial files.
        callback.halfBlockLoaded = () -> cancel(job, false);
        job.run();
        callback.await("cancel");

        assertFalse(out.exists());
        // Only block file names are checked; other files left in the directory are not.
        for (String name : out.getParentFile().list()) {
            assertFalse(name, name.contains(".tmp"));
        }
    }

    @Test
    public void failuresAreReportedAndLeaveNoFile() throws Exception {
        int refused;
        // Binding port 0 picks a free port; once the socket closes, nothing is likely to listen
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        String md5 = FileUtils.getFileMD5String(tmp.getRoot().toPath().resolve("served/f.bin").toFile());

        File blocker = tmp.newFile("blocker");
        // A regular file in place of the parent directory makes directory creation fail before any
        // request is made.
        Recorder noDir = run(task(base + "/f.bin", true, new File(blocker, "sub/f.bin")));
        assertEquals(List.of("failure can not create dir: " + new File(blocker, "sub").getAbsolutePath()), noDir.events);

        // A gateway that refuses connections still gives exactly one failure callback.
        System.setProperty("download.gateway", "http://127.0.0.1:" + refused);
        assertEquals(1, run(task(base + "/f.bin", true)).failures());
        System.setProperty("download.gateway", base);

        DownloadTask badBlock = task(base + "/f.bin", true);
        out.getParentFile().mkdirs();
        // A correct total md5 with a wrong block md5 gives the block-failure message.
        FileUtils.write(badBlock.getSlicePath(), description(md5, "0123"));
        assertEquals(List.of("failure file download failed"), run(badBlock).events);

        DownloadTask badTotal = task(base + "/f.bin", true);
        // A wrong total md5 fails after the merge, and the description and temp file are expected
        // to be deleted.
        FileUtils.write(badTotal.getSlicePath(), description("0123", md5));
        assertEquals(List.of("failure verify file checksum failed"), run(badTotal).events);
        assertFalse(new File(badTotal.getSlicePath()).exists());
        assertFalse(new File(badTotal.getTempPath()).exists());

        // A refused single stream fails once and leaves no output file.
        Recorder refusedStream = run(task("http://127.0.0.1:" + refused + "/f.bin", false));
        assertEquals(1, refusedStream.failures());
        assertFalse(out.exists());

        // a single stream that resumes a url the server doesn't have, then one on a full disk, then
        // one whose temp file can't be opened
        Path temp = Paths.get(task(base + "/f.bin", false).getTempPath());
        Files.write(temp, Arrays.copyOf(data, 1000));
        assertEquals(1, run(task(base + "/gone.bin", false)).failures());
        // Each round replaces the temp file with a symbolic link that the job's writes follow. On
        // Linux, /dev/full makes writes fail for lack of space.
        for (String target : new String[] {"/dev/full", tmp.getRoot() + "/missing/f.bin"}) {
            // Files.delete throws when the path is missing, so each round expects the temp path to
            // still be there.
            Files.delete(temp);
            Files.createSymbolicLink(temp, Paths.get(target));
            assertEquals(1, run(task(base + "/f.bin", false)).failures());
        }
    }

    @Test
    public void threadCountFollowsTheNetworkType() {
        // No active network at all still gives one thread.
        setNetwork(-1, 0);
        assertEquals(1, new DownloadJob(CLIENT, task(base + "/f.bin", true), null).threadCount);
        int[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0, 4},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 1},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, 2},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 3},
        };
        for (int[] c : cases) {
            setNetwork(c[0], c[1]);
            assertEquals(c[2], new DownloadJob(CLIENT, task(base + "/f.bin", true), null).threadCount);
        }
    }

    /** The job stores a block's future once its request is out, and data may come before that. */
    private static void cancel(DownloadJob job, boolean canResume) {
        try {
            // Polls at most 100 times 5 ms, about half a second, for the first block's future,
            // then cancels either way.
            for (int i = 0; i < 100 && job.sliceInfo.blocks.get(0).future == null; i++) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        job.cancel(canResume, true);
    }

    private DownloadTask task(String url, boolean resumable) {
        return task(url, resumable, out);
    }

    private static DownloadTask task(String url, boolean resumable, File file) {
        // Every test task uses GET, follows redirects and has logging turned on.
        return new DownloadTask(new DownloadRequestBuilder("GET", true).setUrl(url).build(), file.getPath(), resumable, true);
    }

    private static Recorder run(DownloadTask task) {
        Recorder callback = new Recorder();
        new DownloadJob(CLIENT, task, callback).run();
        return callback;
    }

    /** A slice description of the whole file as one block. */
    private byte[] description(String totalMd5, String blockMd5) {
        // For the 656360-byte data this gives one shard with segmentTo 656360, which SliceInfo
        // reads as a single block from 0 to 656360.
        return ("{\"name\":\"f.bin\",\"checksum\":\"" + totalMd5 + "\",\"shards\":[{\"checksum\":\"" + blockMd5
                + "\",\"segmentTo\":" + data.length + "}]}").getBytes(StandardCharsets.UTF_8);
    }

    /** type -1: no active network. */
    private static void setNetwork(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; otherwise a connected NetworkInfo with that
        // type and subtype is installed.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private static String logs() {
        StringBuilder all = new StringBuilder();
        // Only messages logged under "download" are gathered, one per line, so a message can be
        // matched together with its trailing newline.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("download")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    /** Records the callbacks but for start and progress, whose last values it keeps. */
    private static class Recorder implements DownloadCallback {
        /**
         * Copy-on-write, because callbacks come from the job's and the client's threads while the
         * test thread reads the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile long loaded;
        volatile long total;
        /** Runs once, when half a block has come. */
        volatile Runnable halfBlockLoaded;

        @Override
        public void onStart() {
        }

        @Override
        public void onLoading(int type, String url, long current, long total) {
            Runnable action = halfBlockLoaded;
            // The field is cleared before the action runs, so later progress on the same thread
            // does not run it again.
            if (action != null && current >= PART / 2) {
                halfBlockLoaded = null;
                action.run();
            }
            // Only the latest values are kept; after a full download both must equal the file
            // length.
            loaded = current;
            this.total = total;
        }

        @Override
        public void onSuccess(String url, File file) {
            events.add("success " + file.getPath());
        }

        @Override
        public void onFailure(String url, String message) {
            events.add("failure " + message);
        }

        @Override
        public void onPause() {
            events.add("pause");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        int failures() {
            // Counts every event that starts with "failure", whatever its message.
            return (int) events.stream().filter(e -> e.startsWith("failure")).count();
        }

        void await(String event) throws InterruptedException {
            // Waits at most 500 times 10 ms, about five seconds, then asserts with the event list
            // as the message.
            for (int i = 0; i < 500 && !events.contains(event); i++) {
                Thread.sleep(10);
            }
            assertTrue(events.toString(), events.contains(event));
        }
    }
}
