/*
 * Scan-completion listener for a recording that FtpDownloadTask has saved; it holds the task and
 * ignores the result.
 */
package com.cyrifen.client.video;

import android.media.MediaScannerConnection;
import android.net.Uri;

class DownloadScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final FtpDownloadTask downloadTask;

    DownloadScanListener(FtpDownloadTask task){
        this.downloadTask = task;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Do nothing.
    }
}
