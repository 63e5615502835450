/*
 * Runs one download end to end under Robolectric and prints every DownloadCallback event to
 * standard output. The url, the target path and the resumable flag come from system properties. A
 * DownloadRequestBuilder turns the url into a GET request that follows redirects. DownloadTask
 * bundles that request with the output path, and a DownloadJob built over a fresh HttpClient runs
 * it with the printing callback.
 */
import app.download.http.DownloadJob;
import app.download.http.DownloadTask;
import app.download.http.net.client.HttpClient;

import com.transsion.core.CoreUtil;
import com.transsion.http2.DownloadRequestBuilder;
import com.transsion.http2.Request;
import com.transsion.http2.impl.DownloadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Downloads one url under Robolectric, the library's host, and prints each callback:
 * mvn -B -q test -Dtest=DownloadExample -Durl=URL -Dout=FILE -Ddownload.gateway=GATEWAY [-Dresumable=false]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() {
        // CoreUtil gets the Robolectric application as its context before any request or job is
        // built.
        CoreUtil.init(RuntimeEnvironment.getApplication());
        Request request = new DownloadRequestBuilder("GET", true).setUrl(System.getProperty("url")).build();
        // Only the exact string "false" turns resuming off; a missing property or any other value
        // leaves it on.
        boolean resumable = !"false".equals(System.getProperty("resumable"));
        // The last argument turns the task's log flag off.
        DownloadTask task = new DownloadTask(request, System.getProperty("out"), resumable, false);
        new DownloadJob(new HttpClient(), task, new DownloadCallback() {
            @Override
            public void onStart() {
                System.out.println("start");
            }

            @Override
            public void onLoading(int type, String url, long current, long total) {
                System.out.println("loading " + current + " / " + total);
            }

            @Override
            public void onSuccess(String url, File file) {
                // file.length() is the size on disk at the moment the callback runs.
                System.out.println("success " + file + " (" + file.length() + " bytes)");
            }

            @Override
            public void onFailure(String url, String message) {
                System.out.println("failure " + message);
            }

            @Override
            public void onPause() {
                System.out.println("pause");
            }

            @Override
            public void onCancel() {
                System.out.println("cancel");
            }
        }).run();
    }
}
