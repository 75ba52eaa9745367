/*
 * Callbacks made from the thread running a DownloadTask as it connects, reads, finishes, fails or
 * is canceled.
 */
package com.fendenia.eblagh.net;

import java.io.File;

public interface OnDownloadListener {
    void onDownloadConnect(long contentLength);

    void onDownloadProgress(long downloaded, long contentSize);

    void onDownloadComplete(File file);

    void onDownloadFail(Throwable t);

    void onDownloadCancel();
}
