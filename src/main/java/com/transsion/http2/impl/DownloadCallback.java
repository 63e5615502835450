package com.transsion.http2.impl;

import java.io.File;

/**
 * What a download reports to the caller. The calls come from the job's and the client's threads.
 */
public interface DownloadCallback {

    void onStart();

    void onLoading(int type, String url, long current, long total);

    void onSuccess(String url, File file);

    void onFailure(String url, String message);

    void onPause();

    void onCancel();
}
