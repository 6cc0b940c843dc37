/*
 * Progress listener for FTP downloads that forwards the running byte count to the download task's
 * progress callback, limited to one report per 100,000 bytes.
 */
package com.cyrifen.client.video;

import org.apache.commons.net.io.CopyStreamAdapter;
import org.appcelerator.kroll.KrollDict;

class FtpProgressListener extends CopyStreamAdapter {
    final FtpDownloadTask downloadTask;
    /**
     * Counts bytes since the last report and is reset to 0 each time a report is sent.
     */
    private int bytesSinceReport = 0;

    FtpProgressListener(FtpDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void bytesTransferred(long total, int block, long streamSize) {
        // Only update the user after every 100 KB was downloaded so that we don't spam them with events.
        bytesSinceReport += block;
        // The threshold is strictly greater than 100,000. With 4096-byte blocks, 24 blocks total
        // 98,304 bytes and send nothing, while 25 blocks total 102,400 bytes and send a report.
        // Bytes left over below the threshold at the end of the file are never reported.
        if( bytesSinceReport > (100 * 1000) ) {
            bytesSinceReport = 0;
            KrollDict progressData = new KrollDict();
            progressData.put("currentSize", total);
            // Commons Net passes -1 here when the stream size is not known.
            progressData.put("totalSize", streamSize);
            this.downloadTask.proxy.sendResult(this.downloadTask.progressCallback, progressData);
        }
    }
}
